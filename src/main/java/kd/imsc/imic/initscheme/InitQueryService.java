/*
 * Declares scheme and progress queries by app or scheme id, answered as maps of success, message
 * and data.
 */
package kd.imsc.imic.initscheme;

import java.util.Map;

/**
 * 初始化方案查询服务
 */
public interface InitQueryService {

    Map<String, Object> queryBizAppProgress(String appId, String dimensionId);

    Map<String, Object> querySingleSchemeProgress(long schemeId, String dimension);

    Map<String, Object> querySchemesByBizAppId(String bizAppId);
}
