/*
 * Declares progress lookup for one scheme as a JSONObject or for several schemes and dimensions as
 * a JSONArray, with mustSet narrowing the counted items.
 */
package kd.imsc.imic.deliveryinitial;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Set;

/**
 * 进度查询服务
 */
public interface InitProgressQueryService {

    JSONObject querySingleSchemeProgress(long schemeId, String dimension, boolean mustSet);

    JSONArray batchQuerySchemeProgress(Set<Long> schemeIds, Set<String> dimension, boolean mustSet);
}
