/*
 * Declares marking, unmarking and resetting of task item completion per scheme and dimension or
 * org, answering with JSONObject results whose flag tells success and whose errorMsg gives the
 * reason.
 */
package kd.imsc.imic.deliveryinitial;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 标记服务：标记、取消标记任务项的完成状态
 */
public interface InitMarkService {

    JSONObject resetAction(long schemeId, String dimensionId);

    Map<Long, JSONObject> batchMarkComplete(long schemeId, List<Long> initItemIds, boolean enableOrg, List<Long> orgIdList, long userId, Date completeTime);

    Map<Long, JSONObject> batchMarkUnComplete(long schemeId, List<Long> initItemIds, List<Long> orgIdList);

    /**
     * SUCCESS and FAIL build a new object on each call, so callers can add fields without touching
     * other results.
     */
    static JSONObject SUCCESS() {
        JSONObject result = new JSONObject();
        result.put("flag", true);
        return result;
    }

    static JSONObject FAIL(String errorMsg) {
        JSONObject result = new JSONObject();
        result.put("flag", false);
        result.put("errorMsg", errorMsg);
        return result;
    }
}
