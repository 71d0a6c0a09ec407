/*
 * Turns task items in an initialization scheme on or off, either by item ids or by step-group ids,
 * and all four public entry points delegate to one private routine. It loads the scheme that owns
 * the given rows, works out the affected item ids, sets their flag in memory, and refuses the
 * change if no item would stay enabled. When disabling, it deletes those items' progress-unit rows
 * and recalculates scheme progress before saving, all in one transaction. Callers get back a map
 * holding a boolean "flag" and an "errorMessage" string.
 */
package kd.imsc.imic.business.initscheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.imic.common.CommonUtil;
import kd.imsc.imic.common.InitIalSchemeHelper;
import kd.imsc.imic.initscheme.InitSchemeEnabledService;

public class InitSchemeEnableServiceImpl implements InitSchemeEnabledService {

    private static final Log logger = LogFactory.getLog(InitSchemeEnableServiceImpl.class);

    @Override
    public Map<Object, Object> itemsEnable(List<Long> itemsPks) {
        // Item mode: the ids are item entry-row ids nested under itemgroup.
        return itemsEnabled(true,false,itemsPks);
    }

    @Override
    public Map<Object, Object> itemsDisEnable(List<Long> itemsPks) {
        return itemsEnabled(false,false,itemsPks);
    }

    @Override
    public Map<Object, Object> stepsEnable(List<Long> stepPks) {
        // Step mode: the ids are itemgroup row ids, and every item under those groups gets the new
        // flag.
        return itemsEnabled(true,true,stepPks);
    }

    @Override
    public Map<Object, Object> stepsDisEnable(List<Long> stepPks) {
        return itemsEnabled(false,true,stepPks);
    }

    /**
     * On success "flag" is true and "errorMessage" is empty; otherwise the message text from each
     * failed check is appended.
     */
    private Map<Object, Object> itemsEnabled(boolean isEnable,boolean isSteps,List<Long> pks) {
        Map<Object, Object> result = new HashMap<>(2);
        boolean flag =true;
        StringBuilder errorMessage = new StringBuilder();
        MainEntityType initSchemeDt = MetadataServiceHelper.getDataEntityType("imic_initialscheme");
        QFilter qFilter;
        if(isSteps){
            qFilter = new QFilter("itemgroup.id", QCP.in,pks);
        }else{
            qFilter = new QFilter("itemgroup.imic_initentry_items.id",QCP.in, pks);
        }
        // The filter matches child rows, but the whole scheme is loaded with all its groups and
        // items, so the count below sees every item and not only the targeted ones.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle("imic_initialscheme",qFilter.toArray());
        // When no scheme matches the ids, the routine fails without writing anything and logs the
        // ids.
        if(Objects.isNull(scheme)){
            flag=false;
            errorMessage.append(ResManager.loadKDString("通过参数ids未找到对应的初始化方案，请确认参数是否正确",
                            "InitSchemeEnableServiceImpl_0", "imsc-imic-platform", new Object[0]));
            logger.info("imic启用禁用任务项微服务，参数ids: {}", pks);
        }else {
            DynamicObjectCollection stepGroups = scheme.getDynamicObjectCollection("itemgroup");
            List<Object> modifyItemsIds = new ArrayList<>(10);
            // Step ids are expanded into their items' row ids, so the matching and the progress
            // delete below work on item ids in both modes.
            if(isSteps) {
                //记录前端实际要修改的任务项
                for (DynamicObject stepGroup:stepGroups){
                    if(pks.contains(stepGroup.getLong("id"))){
                        DynamicObjectCollection itemsEntryRows = stepGroup.getDynamicObjectCollection("imic_initentry_items");
                        itemsEntryRows.forEach(entryRow -> modifyItemsIds.add(entryRow.getPkValue()));
                    }
                }
            }else{
                modifyItemsIds.addAll(pks);
            }
            //至少要开启一个任务项目否则会校验失败
            int itemsCount = 0;
            int disEnableCount = 0;
            // Counts are taken after the new flag is applied. For example, with 3 items of which 2
            // are already disabled, disabling the third gives disEnableCount 3 >= itemsCount 3, so
            // the change is rejected.
            for(DynamicObject stepGroup:stepGroups){
                DynamicObjectCollection itemsEntryRows = stepGroup.getDynamicObjectCollection("imic_initentry_items");
                for(DynamicObject itemRow:itemsEntryRows){
                    itemsCount++;
                    Object pkValue = itemRow.getPkValue();
                    if(modifyItemsIds.contains(pkValue)){
                        itemRow.set("itemenabled",isEnable);
                    }
                    if(!itemRow.getBoolean("itemenabled")){
                        disEnableCount++;
                    }
                }
            }
            // This check also runs when enabling, and a scheme with no items gives 0 >= 0, so it
            // is rejected too.
            if(disEnableCount >= itemsCount){
                flag =false;
                errorMessage.append(ResManager.loadKDString("禁用失败，所有任务均已被禁用，请至少开启一个任务项",
                        "InitSchemeEnableServiceImpl_1", "imsc-imic-platform", new Object[0]));
            }
            // When any check fails, the in-memory flag changes are never saved.
            if(flag){
                // The progress delete, the recalculation and the scheme save happen in one
                // transaction, so they commit or roll back together.
                try (TXHandle txHandle = TX.required()) {
                    try {
                        //任务项禁用时，同步删除这些任务项的进度数据并重新计算方案进度
                        if(!isEnable){
                            // Progress rows for the disabled items are removed before the
                            // recalculation, so the new scheme progress no longer counts them.
                            DeleteServiceHelper.delete("imic_progressunit",new QFilter("initialschemeentryid",QCP.in,modifyItemsIds).toArray());
                            InitIalSchemeHelper.reCalculateSchemeProgress(scheme.getLong("id"));
                        }
                        SaveServiceHelper.save(initSchemeDt, new DynamicObject[] {scheme});
                    } catch (Exception e) {
                        logger.error("调用初始化任务项启用禁用微服务接口失败", e);
                        flag = false;
                        errorMessage.append(CommonUtil.getExceptionDetailInfo(e));
                        // Exceptions are not rethrown; the error detail goes back in the result,
                        // and the transaction is marked for rollback.
                        txHandle.markRollback();
                    }
                }
            }
        }
        result.put("flag", flag);
        result.put("errorMessage", errorMessage.toString());
        return result;
    }
}
