/*
 * Save-operation plugin for initial schemes. For each scheme already in the database, it compares
 * the submitted task entries with the stored ones. Entries that were removed, or switched from
 * enabled to disabled, lose their progress records, and the scheme's progress is recalculated.
 * Each new scheme that is enabled and not split by dimension disables the other enabled schemes of
 * its application. Last, the edited schemes are loaded again, and any whose dimension settings
 * changed lose all their progress and assignment records.
 */
package kd.imsc.imic.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imsc.imbd.opplugin.AbstractImbdOp;
import kd.imsc.imic.common.InitIalSchemeHelper;
import kd.imsc.imic.opplugin.validate.InitialSchemeEnableValidator;

public class InitialSchemeSaveOp extends AbstractImbdOp {


    private static final String BIZ_APP = "bizapp";
    private static final String ENABLE = "enable";
    private static final String USE_DIMENSION = "usedimension";
    private static final String DIMENSION_TYPE = "dimensiontype";


    /**
     * 属性预处理事件
     * @param e 字段属性事件参数
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add(BIZ_APP);
        e.getFieldKeys().add("itemgroup");
        e.getFieldKeys().add(ENABLE);
        e.getFieldKeys().add("imic_initentry_items");
        e.getFieldKeys().add(USE_DIMENSION);
        e.getFieldKeys().add(DIMENSION_TYPE);
    }


    /**
     * 添加校验器事件
     * @param e 添加校验器事件参数
     */
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new InitialSchemeEnableValidator());
    }

    /**
     * Works through the schemes in array order. A failed disable returns at once, so the remaining
     * schemes and the dimension-change cleanup at the end are skipped.
     */
    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 应用有启用的方案插件实现
        final DynamicObject[] schemes = e.getDataEntities();
        // 查询本业务单据修改界面数据，即数据库数据
        final List<Object> modifiedSchemeIds = new ArrayList<>();
        final List<DynamicObject> modifiedSchemes = new ArrayList<>();
        for (final DynamicObject scheme : schemes) {
            // 保存时修改标识
            final boolean isModify = scheme.getDataEntityState().getFromDatabase();
            // The fromDatabase flag tells an edit from a new scheme. New schemes are never
            // compared with stored data and never have records deleted here.
            final boolean useDimension = scheme.getBoolean(USE_DIMENSION);
            // 修改时才需要判定任务禁用
            if (isModify){
                // Only edited schemes are collected, so the dimension comparison after the loop
                // runs for edits alone.
                modifiedSchemeIds.add(scheme.getPkValue());
                modifiedSchemes.add(scheme);
                // These are the entry ids in the submitted scheme, compared with the stored copy
                // loaded by primary key. For example, stored {1,2,3} and submitted {2,3,4} give
                // deleted {1}.
                final Set<Object> taskEntryIds = getTaskEntryIds(scheme);
                // 查询数据库中初始化方案信息
                final DynamicObject oldScheme = BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), EntityMetadataCache.getDataEntityType("imic_initialscheme"));
                // 查询数据库中的任务分录id
                final Set<Object> oldSchemeTaskEntryIds = getTaskEntryIds(oldScheme);
                // 被删除的数据就是，原来有，他不包含在修改后的集合里边
                final Set<Object> deletedTaskEntryIds = oldSchemeTaskEntryIds.stream().filter(element -> !(taskEntryIds.contains(element))).collect(Collectors.toSet());
                // 查找出被停用的任务
                findDisEnableItems(oldScheme, scheme, deletedTaskEntryIds);
                // 如果被删除的任务数不为空，则将其全部删除
                if (!deletedTaskEntryIds.isEmpty()){
                    // Progress units are matched by initialschemeentryid, so both removed items
                    // and newly disabled items lose their progress rows. The recalculation runs
                    // only when at least one id was found.
                    DeleteServiceHelper.delete("imic_progressunit", new QFilter("initialschemeentryid", "in", deletedTaskEntryIds).toArray());
                    // 重新计算当前方案下学校进度
                    InitIalSchemeHelper.reCalculateSchemeProgress(scheme.getLong("id"));
                }
            }
            // A new, enabled, non-dimension scheme takes over its application: the other enabled
            // schemes with the same bizapp are disabled. An edit never triggers this, even when
            // enable changes.
            final boolean isEnable = scheme.getBoolean("enable");
            // 仅不按维度区分的初始化方案需要启用或禁用
            if (!useDimension && isEnable && !isModify) {
                final DynamicObject bizApp = scheme.getDynamicObject(BIZ_APP);
                // 过滤条件：应用与本单相同，启用字段为true，且主键不等于本单的主键
                final QFilter qFilter = new QFilter(BIZ_APP, "=", bizApp.getPkValue()).and(new QFilter(ENABLE, "=", Boolean.TRUE)).and("id", "!=", scheme.getPkValue());
                // The scheme's own id is excluded from the query, so the disable never targets the
                // scheme being saved.
                final List<Object> otherSchemeIds = QueryServiceHelper.queryPrimaryKeys("imic_initialscheme", qFilter.toArray(), null, -1);
                // 获取不到，说明是第一次启用，跳过
                if (otherSchemeIds.isEmpty()) {
                    // Nothing else for this scheme follows in the loop, so skipping ahead loses no
                    // work.
                    continue;
                }
                // 否则，通过禁用方法禁用该应用下已启用的初始化方案
                final OperationResult disableResult = OperationServiceHelper.executeOperate("disable", "imic_initialscheme", otherSchemeIds.toArray(),
                        OperateOption.create());
                // 校验结果
                if (!disableResult.isSuccess()) {
                    // Returning here does not cancel the operation. The message joins the disable
                    // message with its error and validation details, and later schemes are left
                    // unprocessed.
                    operationResult.setSuccess(false);
                    getOperationResult().setMessage(disableResult.getMessage() + disableResult.getAllErrorOrValidateInfo());
                    // 禁用失败，结束处理
                    return;
                }
            }
        }
        if (!modifiedSchemes.isEmpty()){
            // The stored versions are loaded again in one batch and used as the state before this
            // save in the dimension comparison.
            final DynamicObject[] oldSchemes = BusinessDataServiceHelper.load(modifiedSchemeIds.toArray(), EntityMetadataCache.getDataEntityType("imic_initialscheme"));
            final Set<Object> modifiedDmsnSchemePks = getDmsnChangedSchemePks(modifiedSchemes, oldSchemes);
            if (!modifiedDmsnSchemePks.isEmpty()){
                // Progress units and assignment records are deleted by scheme, not by entry, so
                // every record of a scheme whose dimension settings changed is removed.
                final QFilter qFilter = new QFilter("initialscheme", "in", modifiedDmsnSchemePks);
                // 删除学校进度列表的数据
                DeleteServiceHelper.delete("imic_progressunit", qFilter.toArray());
                // 删除学校分配记录的数据
                DeleteServiceHelper.delete("imic_assignrecord", qFilter.toArray());
            }
        }
    }

    /**
     * 找出禁用的任务
     * @param oldScheme 数据库中的方案
     * @param newScheme 当前方案
     * @param deleteRecordItemsId 需删除记录的任务Id，被禁用的任务Id会加入其中
     */
    private void findDisEnableItems(DynamicObject oldScheme, DynamicObject newScheme, Set<Object> deleteRecordItemsId) {
        // Both maps are keyed by item id. Items only in the old scheme are already in the deleted
        // set, and new items have no old state, so only ids present in both maps are compared.
        final Map<Long, DynamicObject> oldMapping = getSchemeItemsMapping(oldScheme);
        final Map<Long, DynamicObject> newMapping = getSchemeItemsMapping(newScheme);
        for (Map.Entry<Long, DynamicObject> entry : oldMapping.entrySet()) {
            final Long id = entry.getKey();
            final DynamicObject oldItem = entry.getValue();
            final DynamicObject newItem = newMapping.get(id);
            if (newItem != null) {
                final boolean oldEnabled = oldItem.getBoolean("itemenabled");
                final boolean newEnabled = newItem.getBoolean("itemenabled");
                // Only a change from enabled to disabled counts. For example, item 101 stored true
                // and submitted false is added, while a change from false to true is ignored.
                if (oldEnabled && !newEnabled) {
                    deleteRecordItemsId.add(id);
                }
            }
        }
    }

    /**
     * 获取方案下的工作项映射
     * @param scheme 方案
     * @return 工作项Id与工作项的映射
     */
    private Map<Long, DynamicObject> getSchemeItemsMapping(DynamicObject scheme){
        // Items sit two levels deep: each itemgroup row holds an imic_initentry_items collection.
        // The map flattens them, and when an id repeats, the last item seen is kept.
        final DynamicObjectCollection steps = scheme.getDynamicObjectCollection("itemgroup");
        final Map<Long, DynamicObject> schemeItemsMapping = new HashMap<>(8);
        for (DynamicObject step : steps) {
            final DynamicObjectCollection items = step.getDynamicObjectCollection("imic_initentry_items");
            items.forEach(l -> {
                schemeItemsMapping.put(l.getLong("id"), l);
            });
        }
        return schemeItemsMapping;
    }

    /**
     * 获取任务分录Id
     * @param schemes 方案
     * @return 任务分录Id
     */
    private Set<Object> getTaskEntryIds(DynamicObject[] schemes){
        // 获取方案的分录数据
        final Set<Object> schemeTaskEntryIds = new HashSet<>(8);
        for (DynamicObject oldScheme : schemes) {
            final DynamicObjectCollection steps = oldScheme.getDynamicObjectCollection("itemgroup");
            // Flattens the entries of every step of every scheme into one set, so repeated ids
            // collapse. A scheme with no itemgroup rows adds nothing.
            for (DynamicObject step : steps) {
                final DynamicObjectCollection taskEntrys = step.getDynamicObjectCollection("imic_initentry_items");
                taskEntrys.forEach(task -> {
                    schemeTaskEntryIds.add(task.getPkValue());
                });
            }
        }
        return schemeTaskEntryIds;
    }

    /**
     * 获取任务分录Id
     * @param scheme 方案
     * @return 任务分录Id
     */
    private Set<Object> getTaskEntryIds(DynamicObject scheme){
        // Wraps the single scheme in an array so that one flattening routine serves both the
        // submitted scheme and its stored copy.
        return getTaskEntryIds(new DynamicObject[]{scheme});
    }

    /**
     * 获取维度字段发生变更的方案Id
     * @param currSchemes 当前方案
     * @param oldSchemes 历史方案
     * @return 修改维度的方案Id
     */
    private Set<Object> getDmsnChangedSchemePks(List<DynamicObject> currSchemes, DynamicObject[] oldSchemes){
        final Set<Object> modifiedDmsnSchemePks = new HashSet<>(8);
        for (DynamicObject currScheme : currSchemes){
            final Object currSchemeId = currScheme.getPkValue();
            // Finds the stored version with the same primary key by a linear scan. A current
            // scheme with no stored match is never reported.
            for (DynamicObject oldScheme : oldSchemes){
                final Object oldSchemeId = oldScheme.getPkValue();
                if (Objects.equals(currSchemeId, oldSchemeId)){
                    // 1.是否按维度区分
                    final boolean useDimension = currScheme.getBoolean(USE_DIMENSION);
                    // 2.维度类型
                    final DynamicObject dimensionType = currScheme.getDynamicObject(DIMENSION_TYPE);
                    // 3.适用全部学校
                    final boolean isAllUse = currScheme.getBoolean("isalluse");
                    // 判断是否维度字段变更的条件，依次是是否按维度区分、维度类型、适用全部学校
                    boolean changeUse = useDimension != oldScheme.getBoolean(USE_DIMENSION);
                    boolean changeDimension = false;
                    boolean changeAllUse = isAllUse != oldScheme.getBoolean("isalluse");
                    // The type is compared only when the current scheme uses a dimension and has a
                    // type. For example, stored type A and current type B give true, a stored null
                    // gives true, and a current null leaves the value false.
                    if (useDimension && dimensionType != null){
                        DynamicObject typeDb = (DynamicObject) oldScheme.get(DIMENSION_TYPE);
                        changeDimension = typeDb == null || !dimensionType.getPkValue().equals(typeDb.getPkValue());
                    }
                    // 合并各字段是否变更的结果
                    boolean isDmsnChanged = changeUse || changeDimension || changeAllUse;
                    if (isDmsnChanged){
                        modifiedDmsnSchemePks.add(currSchemeId);
                        // Once this scheme's id is recorded, scanning the rest of the stored
                        // schemes would add nothing.
                        break;
                    }
                }
            }
        }
        return modifiedDmsnSchemePks;
    }

}
