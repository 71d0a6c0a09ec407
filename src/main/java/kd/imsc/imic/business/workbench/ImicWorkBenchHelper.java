/*
 * Builds, per user, the list of initialization schemes they may see and the progress figures shown
 * for them on a workbench. getSchemeNumList picks enabled schemes that fit the login org, either
 * by dimension flags or by assignment records. It keeps those whose function centers overlap the
 * org's, or that list none, and that pass a permission check. The result is merged with a per-user
 * order cached under "schemeorders" in ImicWorkBenchCache; when there is no cache, the order comes
 * from the user's portal apps via getMyApps and getFilterApps. getAllSchemeInfos takes a list of
 * scheme numbers, such as the one getSchemeNumList returns, and prepareSchemeModels turns the
 * loaded schemes and their progress records into step and scheme percentages.
 */
package kd.imsc.imic.business.workbench;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.model.AppSchemeType;
import kd.bos.portal.util.PortalUsableFuncUtil;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imsc.imic.business.workbench.model.InitSchemeModel;
import kd.imsc.imic.business.workbench.model.InitStepModel;
import kd.imsc.imic.common.CommonUtil;
import kd.imsc.imic.common.StringUtils;
import kd.imsc.imic.common.pagemodel.ImicInitialscheme;
import kd.imsc.imic.common.workbench.WorkBenchConst;

public class ImicWorkBenchHelper {

    /**
     * Handed to PortalUsableFuncUtil in getMyApps, so portal lookups log under this class.
     */
    private static Log logger =LogFactory.getLog(ImicWorkBenchHelper.class);

    /**
     * Schemes whose bizapp id equals this value get their permission checked against
     * IMIC_INITGUIDE under IMIC_APPID. In prepareSchemeModels they also take their display name
     * from the app's bizcloud.
     */
    private static final String SRM_APPID = "181/2AWNX/C6";

    private static final String IMIC_APPID = "1KBEY0C69Q92";

    /**
     * Fallback guide form for schemes with a blank initguide or with the SRM_APPID app; it is the
     * form the permission check runs against.
     */
    private static final String IMIC_INITGUIDE = "imic_initguide";

    /**
     * 根据登录用户的io组织获取初始化方案列表
     * @param orgId 登录用户的io组织
     * @param currUserId 当前登录用户id
     * @return 初始化方案列表
     */
    public static List<String> getSchemeNumList(long orgId, long currUserId) {
        // The cached value is a JSON list of scheme numbers in the user's saved order. An empty
        // value leaves cacheSchemeNums empty, which later sends control to the app-order branch.
        String cacheSchemeStr = ImicWorkBenchCache.queryRecord("schemeorders", currUserId);
        List<String> cacheSchemeNums = new ArrayList<>(16);
        if(StringUtils.isNotEmpty(cacheSchemeStr)) {
            //缓存不为空，则取缓存中的初始化方案编码列表信息
            cacheSchemeNums = SerializationUtils.fromJsonString(cacheSchemeStr, List.class);
        }
        QFilter dimenFilter;
        // An orgId of 0 is treated as "no org", so only schemes that do not use a dimension are
        // candidates.
        if(orgId == 0L) {
            //用户没有io组织，只取不使用维度的数据
            dimenFilter = new QFilter("usedimension", "=","0");
        } else {
            //用户有io组织，则取满足如下条件的方案：
            //1.使用维度，且全范围下发
            dimenFilter = new QFilter("usedimension", "=","1")
                    .and("isalluse", "=", "1");
            // The or-condition is added to dimenFilter in place, so the filter reads
            // (usedimension=1 and isalluse=1) or usedimension=0 before assigned schemes are added.
            dimenFilter.or("usedimension", "=", "0");
            //2.使用维度，且下发范围中包含主体视图组织等于当前组织
            QFilter assignFilter = new QFilter("initialscheme.usedimension", "=", "1")
                    .and("initialscheme.dimensiontype.number", "=", "bos_org")
                    .and("dimension", "=", String.valueOf(orgId));
            // Only assignments whose scheme uses the bos_org dimension and whose dimension value
            // is this org's id are counted.
            DynamicObjectCollection assignRecords = QueryServiceHelper
                    .query("imic_assignrecord", "initialscheme.number", assignFilter.toArray(), null);
            if(!assignRecords.isEmpty()) {
                List<String> assignSchemeNums = assignRecords.stream()
                        .map(assignRecord -> assignRecord.getString("initialscheme.number")).collect(Collectors.toList());
                // Assigned schemes are OR-ed in, so they qualify even when isalluse is not set.
                dimenFilter.or("number","in",assignSchemeNums);
            }
        }
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // The enable filter and the dimension filter are both applied, so a disabled scheme is
        // dropped even when it is assigned.
        DynamicObject[] initialSchemes = BusinessDataServiceHelper.load("imic_initialscheme",
                "number,usedimension,initguide,bizapp.id,mulorgviewtype",
                new QFilter[] { enableFilter, dimenFilter });
        QFilter orgFilter = new QFilter("id", "=", orgId);
        // When no org row matches, for example with orgId 0, orgFuncSet stays empty. Then only
        // schemes with no mulorgviewtype entries pass the check below.
        DynamicObject orgDym = BusinessDataServiceHelper.loadSingle("bos_org", "view", orgFilter.toArray());
        Set<String> orgFuncSet = new HashSet<>(16);
        if(orgDym != null){
            DynamicObjectCollection structures = orgDym.getDynamicObjectCollection("structure");
            //当前io组织的功能中心集合
            orgFuncSet = structures.stream()
                    .filter(structure->structure.getDynamicObject("view") != null)
                    .map(structure->structure.getDynamicObject("view").getString("treetype")).collect(Collectors.toSet());
        }
        List<String> schemeNums = new ArrayList<>(16);
        Map<String, List<String>> appSchemeMap = new HashMap<>(16);
        for (DynamicObject initialScheme : initialSchemes) {
            DynamicObjectCollection mulOrgViewTypes = initialScheme.getDynamicObjectCollection("mulorgviewtype");
            String bizAppId = initialScheme.getString(ImicInitialscheme.EF_bizapp_id);
            String schemeNum = initialScheme.getString("number");
            String initGuideForm = initialScheme.getString("initguide").trim();
            String useDimension = initialScheme.getString("usedimension");
            // A blank guide form or the SRM_APPID app redirects both the form and the app id. The
            // permission check and the app grouping below then use IMIC_INITGUIDE and IMIC_APPID.
            if(StringUtils.isEmpty(initGuideForm) || SRM_APPID.equals(bizAppId)) {
                //现有的是存量数据，SRM的没有初始化指引界面标识，需要默认导向统一配置界面
                initGuideForm = IMIC_INITGUIDE;
                bizAppId = IMIC_APPID;
            }
            Set<String> schemeOrgFuncs = mulOrgViewTypes.stream().filter(orgViewType->orgViewType.getDynamicObject("fbasedataid") != null)
                    .map(orgViewType->orgViewType.getDynamicObject("fbasedataid").getString("fnumber")).collect(Collectors.toSet());
            // Intersection of the org's view tree types with the scheme's view type numbers; a
            // single shared value is enough.
            Set<String> sameFuncs = orgFuncSet.stream().filter(schemeOrgFuncs::contains).collect(Collectors.toSet());
            //下列方案需要进一步校验权限：1.功能中心与当前组织有交集。2.方案没有使用维度之主体视图组织
            if(!sameFuncs.isEmpty() || mulOrgViewTypes.isEmpty()) {
                int result = 0;
                // usedimension is compared with the strings "true" and "false". Any other value
                // leaves result at 0, so the scheme is left out.
                if(String.valueOf(true).equals(useDimension)) {
                    //使用维度是true，按维度校验权限
                    result = PermissionServiceHelper.checkPermission(currUserId, orgId,
                            bizAppId, initGuideForm, WorkBenchConst.QUERY_PERMISSIONITEM);
                } else if(String.valueOf(false).equals(useDimension)) {
                    //使用维度是false，不按维度校验权限
                    boolean booleanResult = PermissionServiceHelper.checkPermission(currUserId,
                            bizAppId, initGuideForm, WorkBenchConst.QUERY_PERMISSIONITEM);
                    result = booleanResult ? 1 : 0;
                }
                if(result != 0) {
                    // Schemes are grouped by the effective app id so they can be ordered by app
                    // when no cache exists. schemeNums keeps load order for the cache merge.
                    appSchemeMap.putIfAbsent(bizAppId, new ArrayList<>(16));
                    appSchemeMap.get(bizAppId).add(schemeNum);
                    schemeNums.add(schemeNum);
                }
            }
        }
        // Example: cache [A,B,C] and visible [B,D,C]. tempSchemeList becomes [A], the cache
        // becomes [B,C], schemeNums becomes [D], and the result is [B,C,D]. Saved order is kept,
        // lost schemes are dropped and new ones are appended.
        if(!cacheSchemeNums.isEmpty()) {
            //有缓存处理逻辑
            List<String> tempSchemeList = new ArrayList<>(cacheSchemeNums);
            tempSchemeList.removeAll(schemeNums);
            //缓存中的方案有一部分应用移除了权限或被删除了方案，从缓存中移除
            cacheSchemeNums.removeAll(tempSchemeList);
            //剩下新增应用的方案
            schemeNums.removeAll(cacheSchemeNums);
            //将新增应用的方案加入现有的缓存中
            cacheSchemeNums.addAll(schemeNums);
        } else {
            //无缓存处理逻辑
            //获取常用应用排序信息
            List<String> appOrderList = getMyApps();
            //根据排序从appSchemeMap中按顺序拿数据
            final List<String> cacheSchemeNums1 = cacheSchemeNums;
            // Each matched app's schemes are removed from the map while being appended. Whatever
            // is left afterwards belongs to apps missing from the portal order.
            appOrderList.stream().filter(appSchemeMap::containsKey).forEach(appId->{
                cacheSchemeNums1.addAll(appSchemeMap.remove(appId));
            });
            // Leftover apps are appended in HashMap iteration order, so their relative order is
            // not tied to any app ranking.
            if(!appSchemeMap.isEmpty()) {
                //仍然有余数据，追加到已有的方案编码集合中
                appSchemeMap.forEach((key,value)->{
                    cacheSchemeNums1.addAll(value);
                });
            }
        }
        //更新缓存中的方案列表
        ImicWorkBenchCache.updateRecord("schemeorders", SerializationUtils.toJsonString(cacheSchemeNums), currUserId);
        return cacheSchemeNums;
    }

    /**
     * 获取应用中心常用应用的排序
     * @return 常用应用排序信息
     */
    private static List<String> getMyApps() {
        // Returns app ids in the order of the user's portal scheme. An empty list makes
        // getSchemeNumList fall back entirely to map iteration order.
        List<String> appOrderList = new ArrayList<>(16);
        PortalUsableFuncUtil portalUtil = new PortalUsableFuncUtil(logger);
        JSONArray allApps = portalUtil.getAllAppsInSystem();
        if(allApps.isEmpty()) {
            return appOrderList;
        }
        JSONArray filterBySchemeApps =
                portalUtil.getFilterBySchemeApps(allApps, RequestContext.get().getCurrUserId(),
                        AppSchemeType.USERSCHEME);
        JSONArray hasPerApps = portalUtil.getAppsAfterFilter(allApps, RequestContext.get().getCurrUserId());
        JSONArray finalFilterApps = getFilterApps(filterBySchemeApps, hasPerApps);
        // Every element of each inner array, cloud entries included, adds its id. Only ids that
        // match an app key in appSchemeMap affect ordering.
        for (Object schemeApps : finalFilterApps) {
            JSONArray appArray = (JSONArray) schemeApps;
            for (Object schemeApp : appArray) {
                JSONObject appObject = (JSONObject) schemeApp;
                String appId = appObject.getString("id");
                appOrderList.add(appId);
            }
        }
        return appOrderList;
    }

    /**
     * Trims the user's scheme app groups down to apps the user has permission for, working in
     * place on filterBySchemeApps and returning it. Either input being empty yields an empty
     * array.
     */
    private static JSONArray getFilterApps(JSONArray filterBySchemeApps, JSONArray hasPerApps) {
        if (filterBySchemeApps.isEmpty() || hasPerApps.isEmpty()) {
            return new JSONArray();
        }
        Map<String, String> appsMap = new HashMap<>();
        // Collects id to opentype for permitted entries; entries with an iscloud value are skipped
        // as non-apps.
        for (Object hasPerAppObj : hasPerApps) {
            JSONArray cloudAndApp = (JSONArray)hasPerAppObj;
            for (Object cloudAppObj : cloudAndApp) {
                JSONObject cloudOrApp = (JSONObject)cloudAppObj;
                if (cloudOrApp.get("iscloud") == null) {
                    String id = cloudOrApp.getString("id");
                    if (StringUtils.isNotBlank(id)) {
                        String openType = cloudOrApp.getString("opentype");
                        appsMap.put(id, openType);
                    }
                }
            }
        }
        Iterator<Object> iterator = filterBySchemeApps.iterator();
        while (iterator.hasNext()) {
            JSONArray cloudAndApp = (JSONArray)iterator.next();
            Iterator<Object> cloudAppIterator = cloudAndApp.iterator();
            while (cloudAppIterator.hasNext()) {
                JSONObject cloudOrApp = (JSONObject)cloudAppIterator.next();
                if (cloudOrApp.get("iscloud") == null) {
                    String id = cloudOrApp.getString("id");
                    // An app absent from the permitted map is removed through the iterator, which
                    // avoids a concurrent modification error on the JSON array.
                    if (StringUtils.isNotBlank(id) && !appsMap.containsKey(id)) {
                        cloudAppIterator.remove();
                    } else {
                        String openType = cloudOrApp.getString("opentype");
                        // A missing opentype is filled in from the permitted app data.
                        if (kd.bos.dataentity.utils.StringUtils.isEmpty(openType)) {
                            cloudOrApp.put("opentype", appsMap.get(id));
                        }
                    }
                }
            }
            // A group left with exactly one element after pruning is removed as a whole.
            if (cloudAndApp.size() == 1) {
                iterator.remove();
            }
        }
        return filterBySchemeApps;
    }

    /**
     * Loads the listed schemes with their item groups and entries, then collects which entries
     * have progress records for this org. Both are passed to prepareSchemeModels.
     */
    public static List<InitSchemeModel> getAllSchemeInfos(List<String> schemeNums, long orgId) {
        String selectProperties = String.join(",", "id", "name", "number", "usedimension", "defaultcaliber", "bizapp",
                ImicInitialscheme.EF_itemgroup_seq,
                ImicInitialscheme.EF_itemgroup_stepname,
                ImicInitialscheme.EF_entry_initconfigmustset,
                ImicInitialscheme.EF_entry_itemenabled);
        QFilter schemeFilter = new QFilter("number", "in", schemeNums);
        DynamicObject[] initSchemes = BusinessDataServiceHelper.load("imic_initialscheme",
                selectProperties,
                schemeFilter.toArray());
        // 按传入的方案编码顺序排序
        List<DynamicObject> initSchemeList = Arrays.stream(initSchemes).sorted((first ,second)->{
                String schemeNum1 = first.getString("number");
                        String schemeNum2 = second.getString("number");
                        int schemeIndex1 = schemeNums.indexOf(schemeNum1);
                        int schemeIndex2 = schemeNums.indexOf(schemeNum2);
                        return schemeIndex1 - schemeIndex2;
                        }).collect(Collectors.toList());
        List<Long> dimSchemeIds = new ArrayList<>(16);
        List<Long> noDimSchemeIds = new ArrayList<>(16);
        // The unsorted array is enough here because only the id split by dimension use matters.
        for (DynamicObject initScheme : initSchemes) {
            long schemeId = initScheme.getLong("id");
            boolean useDimension = initScheme.getBoolean("usedimension");
            if(useDimension){
                dimSchemeIds.add(schemeId);
            } else {
                noDimSchemeIds.add(schemeId);
            }
        }
        // Progress for dimension schemes must belong to orgId, while progress for non-dimension
        // schemes counts from any org.
        QFilter dimenFilter = new QFilter("initialscheme", "in", dimSchemeIds)
                .and("org","=",orgId);
        QFilter noDimenFilter = new QFilter("initialscheme", "in", noDimSchemeIds);
        // 通过数据初始化进度表来计入完成进度
        DynamicObjectCollection progressColl = QueryServiceHelper.query("imic_progressunit", "initialschemeentryid",
                new QFilter[]{ dimenFilter.or(noDimenFilter)});
        Set<Long> initEntryIdSet = new HashSet<>(16);
        // With no progress rows the set stays empty and every step reports 0 completed.
        if(!CommonUtil.isNull(progressColl)) {
            initEntryIdSet = progressColl.stream().map(progress->progress.getLong("initialschemeentryid")).collect(Collectors.toSet());
        }
        return prepareSchemeModels(initSchemeList, initEntryIdSet);
    }

    /**
     * Turns each scheme into an InitSchemeModel with one InitStepModel per item group that has
     * enabled items. An entry counts as complete when its id appears in initEntryIdSet.
     */
    private static List<InitSchemeModel> prepareSchemeModels(List<DynamicObject> initSchemeList,
                                                             Set<Long> initEntryIdSet) {
        List<InitSchemeModel> initSchemeModels = new ArrayList<>(16);
        for (DynamicObject initScheme : initSchemeList) {
            long schemeId = initScheme.getLong("id");
            String schemeNum = initScheme.getString("number");
            DynamicObject bizApp = initScheme.getDynamicObject("bizapp");
            String bizAppId = bizApp.getString("id");
            // The scheme name shown is the app's name, not the scheme's own name.
            String schemeName = bizApp.getString("name");
            String defaultCaliber = initScheme.getString("defaultcaliber");
            // Caliber "B" counts only must-set items, in both totals and completions; any other
            // caliber counts all enabled items.
            boolean showMustItems = "B".equals(defaultCaliber);
            if(SRM_APPID.equals(bizAppId)) {
                //现有的是存量数据，SRM应用名称采用所属云的名称
                DynamicObject bizCloud = bizApp.getDynamicObject("bizcloud");
                schemeName = bizCloud.getString("name");
            }
            int schemeCompleteItemSize = 0;
            int schemeAllItemSize = 0;
            DynamicObjectCollection itemGroups = initScheme.getDynamicObjectCollection("itemgroup");
            List<InitStepModel> initStepModels = new ArrayList<>(itemGroups.size());
            int seq = 0;
            for (DynamicObject itemGroup : itemGroups) {
                InitStepModel initStepModel = new InitStepModel();
                String stepName = itemGroup.getString("stepname");
                DynamicObjectCollection items = itemGroup.getDynamicObjectCollection("imic_initentry_items");
                List<DynamicObject> enableItems = items.stream().filter(item -> item.getBoolean("itemenabled")).collect(Collectors.toList());
                // Groups with no enabled items are skipped before seq is incremented, so step
                // numbers stay consecutive over the shown steps.
                if (enableItems.isEmpty()) {
                    continue;
                }
                List<DynamicObject> allMustItems = enableItems.stream().filter(item -> item.getBoolean("initconfigmustset")).collect(Collectors.toList());
                List<Long> stepCompleteItems = new ArrayList<>(16);
                List<Long> stepMustCompleteItems = new ArrayList<>(16);
                for (DynamicObject item : enableItems) {
                    long itemId = item.getLong("id");
                    boolean mustSet = item.getBoolean("initconfigmustset");
                    if(initEntryIdSet.contains(itemId)) {
                        if(mustSet) {
                            stepMustCompleteItems.add(itemId);
                        }
                        stepCompleteItems.add(itemId);
                    }
                }
                seq++;
                int stepAllItemSize = showMustItems ? allMustItems.size() : enableItems.size();
                int stepCompleteItemSize = showMustItems ? stepMustCompleteItems.size() : stepCompleteItems.size();
                schemeAllItemSize += stepAllItemSize;
                schemeCompleteItemSize += stepCompleteItemSize;
                BigDecimal total = new BigDecimal(stepAllItemSize);
                BigDecimal complete = new BigDecimal(stepCompleteItemSize);
                // Divides to two decimals with HALF_UP before scaling. Example: 3 of 7 gives 0.43,
                // which becomes 43.00 and then 43. A zero total gives 0.
                BigDecimal stepInitProgress = total.compareTo(BigDecimal.ZERO) == 0 ?
                        BigDecimal.ZERO : complete.divide(total, 2, RoundingMode.HALF_UP)
                        .multiply(BigDecimal.valueOf(100L));
                int stepProgress = stepInitProgress.intValue();
                // Under caliber "B" a step with enabled items but no must-set ones would compute
                // 0/0, so it is forced to 100.
                if (allMustItems.size() == 0 && showMustItems) {
                    //当前有可用的项目，但没有一个是必配项目，则100%
                    stepProgress = 100;
                }
                // Status follows the whole-number percent: 0 is wait, 100 is finish, anything
                // between is process.
                String stepStatus = "process";
                if(stepProgress == 0) {
                    stepStatus = "wait";
                } else if(stepProgress == 100) {
                    stepStatus = "finish";
                }
                initStepModel.setSeq(seq);
                initStepModel.setStepName(stepName);
                initStepModel.setStepAllItemSize(stepAllItemSize);
                initStepModel.setStepCompleteItemSize(stepCompleteItemSize);
                initStepModel.setStepInitProgress(stepProgress);
                initStepModel.setStepStatus(stepStatus);
                initStepModels.add(initStepModel);
            }
            // The scheme percent uses the summed counts rather than an average of step percents.
            // Example: steps at 1/2 and 3/3 give 4/5, so 0.80 and 80.
            BigDecimal total = new BigDecimal(schemeAllItemSize);
            BigDecimal complete = new BigDecimal(schemeCompleteItemSize);
            BigDecimal schemeInitProgress = total.compareTo(BigDecimal.ZERO) == 0 ?
                    BigDecimal.ZERO : complete.divide(total, 2, RoundingMode.HALF_UP)
                    .multiply(BigDecimal.valueOf(100L));
            int schemeInitPValue = schemeInitProgress.intValue();
            // Under caliber "B" a scheme with nothing to count reports 100. Under other calibers a
            // zero total stays at 0.
            if (schemeAllItemSize == 0 && showMustItems) {
                //当前方案没有需统计的项目，则100%
                schemeInitPValue = 100;
            }
            InitSchemeModel initSchemeModel = new InitSchemeModel();
            initSchemeModel.setSchemeId(schemeId);
            initSchemeModel.setSchemeName(schemeName);
            initSchemeModel.setSchemeNum(schemeNum);
            initSchemeModel.setInitProgress(schemeInitPValue);
            initSchemeModel.setInitStepModels(initStepModels);
            initSchemeModels.add(initSchemeModel);
        }
        return initSchemeModels;
    }
}
