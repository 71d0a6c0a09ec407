/*
 * Keeps per-user workbench settings as a read-through cache over the imic_workbenchrecord entity.
 * Reads try the distributed cache first, then query the user's record row and cache what they
 * find. Writes save the row first and then refresh the cache. Entries are grouped under a type
 * string built from the current account and the user id, and each field name is a key.
 */
package kd.imsc.imic.business.workbench;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.imic.common.StringUtils;

/**
 * 获取给定范围在用户下的分布式缓存数据
 */
public class ImicWorkBenchCache {
    private static final String CACHE_DIST_KEY = "imic_workbench";
    /**
     * One static cache is shared by all users; entries are kept apart only by the type string from
     * buildCacheType.
     */
    private static DistributeSessionlessCache cache =  CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACHE_DIST_KEY,
            new DistributeCacheHAPolicy());

    public static String queryRecord(String key, long userId) {
        String value = getDistributeCache(userId, key);
        // A cached empty string counts as a hit, so a user with no record is not queried again on
        // every call.
        if (value != null) {
            return value;
        }
        value = "";
        QFilter filter = new QFilter("user", QCP.equals,userId);
        // The key is both the selected field and the value read back, so it must be a field name
        // of the record entity.
        DynamicObject workBenchRecord = QueryServiceHelper.queryOne("imic_workbenchrecord", key, filter.toArray());
        if (workBenchRecord != null) {
           value = workBenchRecord.getString(key);
        }
        putDistributeCache(userId, key, value);
        return value;
    }

    public static void updateRecord(String key, Object value, long userId) {
        // An empty key or a null value is silently ignored: nothing is saved or cached.
        if(StringUtils.isEmpty(key)||value==null){
            return;
        }
        QFilter filter = new QFilter("user", QCP.equals,userId);
        DynamicObject workBenchRecord = BusinessDataServiceHelper.loadSingle("imic_workbenchrecord", filter.toArray());
        // The user's record row is created on the first write.
        if(workBenchRecord==null){
            workBenchRecord = BusinessDataServiceHelper.newDynamicObject("imic_workbenchrecord");
            workBenchRecord.set("user", userId);
        }
        workBenchRecord.set(key, value);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("imic_workbenchrecord");
        BusinessDataWriter.save(dataEntityType, new DynamicObject[] {workBenchRecord});
        // The cache is refreshed only after the save and stores the text form, so a Long 5 is
        // later read back as "5".
        putDistributeCache(userId, key, String.valueOf(value));
    }

    /**
     * 分布式缓存读操作
     */
    private static String getDistributeCache(long userId, String key) {
        return (String) cache.get(buildCacheType(userId), key);
    }

    /**
     * 分布式缓存写操作
     */
    private static void putDistributeCache(long userId, String key, String value) {
        if(value==null){
            return ;
        }
        cache.put(buildCacheType(userId), key, value);
    }

    private static String buildCacheType(long userId) {
        // For example, account "a1" and user 42 give "imicworkbench.a1.42"; this needs a current
        // RequestContext.
        return String.format("%s.%s.%s", "imicworkbench", RequestContext.get().getAccountId(), userId);
    }
}
