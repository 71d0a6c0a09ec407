/*
 * Declares enabling and disabling of task items or steps by key, each answering with a map of flag
 * and errorMessage.
 */
package kd.imsc.imic.initscheme;

import java.util.List;
import java.util.Map;

/**
 * 初始化方案启用、禁用服务
 */
public interface InitSchemeEnabledService {

    Map<Object, Object> itemsEnable(List<Long> itemsPks);

    Map<Object, Object> itemsDisEnable(List<Long> itemsPks);

    Map<Object, Object> stepsEnable(List<Long> stepPks);

    Map<Object, Object> stepsDisEnable(List<Long> stepPks);
}
