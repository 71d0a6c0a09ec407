/*
 * Records which initialization items of a delivery scheme are marked complete for one dimension
 * value (an org id in the batch calls), stored as progress-unit rows. Every public entry point
 * funnels into markAction, which takes a distributed lock keyed on scheme and dimension and then
 * deletes all rows, adds rows or deletes some rows. After a mark or unmark, when any rows remain,
 * the last row written carries lastCompleted true and the running total in completedItems, while
 * the other rows hold false and 0. The batch variants call markAction once per org id and collect
 * each JSON result under that org id.
 */
package kd.imsc.imic.business.deliveryinitial;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.imic.common.DynamicObjectUtils;
import kd.imsc.imic.common.InitIalSchemeHelper;
import kd.imsc.imic.common.deliveryinitial.ImicProgressunitConstant;
import kd.imsc.imic.deliveryinitial.InitMarkService;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 标记实现类
 *
 */
public class InitMarkServiceImpl implements InitMarkService {

	@Override
	public JSONObject resetAction(long schemeId, String dimensionId) {
		// Reset passes null as the mode, which markAction treats as deleting every row for the
		// scheme and dimension, so no item ids or user are needed.
		return markAction(null, schemeId, null, false, dimensionId, null, null, false);
	}
	
	public JSONObject markComplete(long schemeId, List<Long> initItemIds, Boolean isOrgId, String dimensionId, long userId,Date completeTime) {
		// A null isOrgId is treated as false, which leaves the org column unset. In non-batch
		// mode, any requested item that is already marked makes the whole call fail.
		return markAction(Boolean.TRUE, schemeId, initItemIds, isOrgId == null ? false : isOrgId, dimensionId, userId,completeTime,false);
	}
	
	public JSONObject markUnComplete(long schemeId, List<Long> initItemIds, String dimensionId) {
		// Unmarking never writes the org column. In non-batch mode, the call fails if any
		// requested item is not currently marked.
		return markAction(Boolean.FALSE, schemeId, initItemIds, false, dimensionId, null,null,false);
	}

	@Override
	public Map<Long, JSONObject> batchMarkComplete(long schemeId, List<Long> initItemIds, boolean enableOrg,List<Long> orgIdList, long userId, Date completeTime) {
		// A null or empty org list returns an empty map without taking any lock or touching data.
		if(orgIdList == null || orgIdList.isEmpty()) {
			return new HashMap<>(0);
		}

		Map<Long, JSONObject> resultMap = new HashMap<>(16);
		// Each org runs under its own lock and in batch mode, so items already marked for that org
		// are skipped instead of failing. A lock failure for one org is stored as that org's FAIL
		// result, and the loop goes on. If an org id appears twice, it is processed twice and the
		// map keeps the later result.
		for(Long orgId : orgIdList){
			JSONObject result = markAction(Boolean.TRUE, schemeId, initItemIds, enableOrg, orgId.toString(), userId, completeTime,true);
			resultMap.put(orgId,result);
		}
		return resultMap;
	}

	@Override
	public Map<Long, JSONObject> batchMarkUnComplete(long schemeId, List<Long> initItemIds, List<Long> orgIdList) {
		if(orgIdList == null || orgIdList.isEmpty()) {
			return new HashMap<>(0);
		}
		Map<Long, JSONObject> resultMap = new HashMap<>(16);
		for(Long orgId : orgIdList){
			// Batch unmark deletes only the requested items that have rows for that org and
			// silently ignores items that were never marked.
			JSONObject result = markAction(Boolean.FALSE, schemeId, initItemIds, false, orgId.toString(), null,null,true);
			resultMap.put(orgId,result);
		}
		return resultMap;
	}

	/**
	 * 返回锁的key
	 * @param schemeId    交付初始化方案
	 * @param dimensionId 维度
	 * @return            锁的key
	 */
	private String getLockId(Object schemeId, String dimensionId) {
		final StringBuilder result = new StringBuilder();
		// Example: scheme 100 and dimension "200" give
		// "kd.imsc.imic.business.deliveryinitial.InitMarkServiceImpl#100$200", so calls on the
		// same scheme and dimension exclude each other while other dimensions can proceed in
		// parallel.
		result.append(InitMarkServiceImpl.class.getName()).append('#').append(schemeId).append('$').append(dimensionId);
		return result.toString();
	}

	/**
	 * 获取进度单元表的过滤条件
	 * @param schemeId    交付初始化方案
	 * @param dimensionId 维度
	 * @return            过滤条件
	 */
	private QFilter[] getProgressUnitFilter(Long schemeId, String dimensionId) {
		// Both conditions must match, which selects the progress units of exactly one scheme and
		// one dimension. Reset uses this filter to delete them.
		return new QFilter[] {
				new QFilter(ImicProgressunitConstant.dimensiontId, "=", dimensionId),
				new QFilter(ImicProgressunitConstant.schemeId, "=", schemeId)
		};
	}


	/**
	 *lastCompleted属性值的更新
	 * @param markCompleted      操作模式。true-标记已完成；false-取消标记；null-重置标记。
	 * @param schemeId           方案
	 * @param initItemIds         事项id
	 * @param isOrgID	             true-连带更新组织明细；
	 * @param dimensionId   	         维度(orgid)
	 * @param userId    	             操作人id
	 * @param completeTime    	         完成时间
	 * @param isBatch    	         是否为批量标记
	 * @return
	 */
	private JSONObject markAction(Boolean markCompleted, long schemeId, List<Long> initItemIds, boolean isOrgID, String dimensionId, Long userId, Date completeTime, boolean isBatch) {
		final String lockId = getLockId(schemeId, dimensionId);
		final DLock lock = DLock.create(lockId);
		// The scheme is loaded before the lock is tried, and it is only read later to turn item
		// ids into names for the failure messages.
		DynamicObject initialScheme = BusinessDataServiceHelper.loadSingle(Long.valueOf(schemeId), "imic_initialscheme");
		// tryLock does not wait: if another caller holds the same key, all work is skipped and
		// control falls through to the lock-failure result at the end.
		if (lock.tryLock()) {
			// 重置时不传事项id
			List<Long> initItemIdList = initItemIds == null ? new ArrayList<>(0) : new ArrayList<>(initItemIds);
			// The finally block releases the lock on every return path and on exceptions. It is
			// entered only after the lock was acquired.
			try {
				if (markCompleted == null) { // 重置：全数删除
					DeleteServiceHelper.delete(//
							ImicProgressunitConstant.formId, //
							getProgressUnitFilter(schemeId, dimensionId));
					return InitMarkService.SUCCESS();
				}
				List<DynamicObject> progressesInDB = InitIalSchemeHelper.getProgressUnits(schemeId, dimensionId);
				// 存在的勾选事项
				final List<Long> toBeRemovePUId = new ArrayList<Long>(10);

				// 进度单元表的全部事项id
				final List<Long> entryDetailList = new ArrayList<Long>(10);

				//获取进度单元表中事项id（实际是对调用方选中事项id的“存在性”校验，若值已存在，则判定为“已经被标记”）
				for (DynamicObject progress : progressesInDB) {
					// toBeRemovePUId collects the row ids (not item ids) of requested items that
					// already have rows, while entryDetailList collects the item ids of all rows.
					final long schemeEntryDetailId = DynamicObjectUtils.getPkValue(progress.getDynamicObject(ImicProgressunitConstant.schemeEntryDetailId));
					if (initItemIdList.contains(schemeEntryDetailId)) {
						toBeRemovePUId.add(progress.getLong("id")); // 如果标记完成，则跳过不重建，如果取消标记，则删除
					}
					entryDetailList.add(schemeEntryDetailId);
				}
				final MainEntityType progressUnitDt = MetadataServiceHelper.getDataEntityType(ImicProgressunitConstant.formId);
				// markCompleted cannot be null here because the null case returned above, so
				// unboxing it cannot throw.
				if (markCompleted) { // 标记完成
					// 如果存在需要标记的事项
					final Collection<Long> existsList = CollectionUtils.intersection(initItemIdList, entryDetailList);
					if (!isBatch && !existsList.isEmpty()) {
						final String name = getEntryTaskName(existsList,initialScheme);
						return InitMarkService.FAIL(String.format(
								ResManager.loadKDString("%1$s任务已经被标记，",
										"InitMarkServiceImpl_0", "imsc-imic-platform", new Object[0]),
								name));
					}

					// 批量标记时，跳过已标记的事项
					if (isBatch){
						// Continuing the example, batch mode removes 2 and leaves only item 3 to
						// be created.
						initItemIdList.removeAll(existsList);
					}
					// If every requested item was already marked, or no item was given, nothing is
					// written.
					if (initItemIdList.isEmpty()) {
						return InitMarkService.SUCCESS();
					}

					// 之前所有进度清空
					progressesInDB.forEach(p -> {
						p.set(ImicProgressunitConstant.lastCompleted, false);
						p.set(ImicProgressunitConstant.completedItems, 0);
					});
					SaveServiceHelper.save(progressesInDB.toArray(new DynamicObject[0]));

					// Example: with 3 existing rows and 2 new items, the first new row gets 0 and
					// false, and the second gets 3+2=5 and true.
					final int completedItems = progressesInDB.size();
					final List<DynamicObject> progressList = new ArrayList<>(10);
					for (int i = 0; i < initItemIdList.size(); i++) {
						final DynamicObject progress = new DynamicObject(progressUnitDt);
						progress.set(ImicProgressunitConstant.schemeId, schemeId);
						progress.set(ImicProgressunitConstant.schemeEntryDetailId, initItemIdList.get(i));
						progress.set(ImicProgressunitConstant.dimensiontId, dimensionId);
						// 按组织维度标记时，同时写入组织
						if (isOrgID) {
							// Here dimensionId must parse as a long, otherwise Long.valueOf throws
							// NumberFormatException.
							progress.set(ImicProgressunitConstant.orgId, Long.valueOf(dimensionId));
						}
						progress.set(ImicProgressunitConstant.completeUser, userId);
						progress.set(ImicProgressunitConstant.completeTime, completeTime);
						if (i == initItemIdList.size() - 1) {
							progress.set(ImicProgressunitConstant.completedItems, completedItems + initItemIdList.size());
							progress.set(ImicProgressunitConstant.lastCompleted, true);
						} else {
							progress.set(ImicProgressunitConstant.completedItems, 0);
							progress.set(ImicProgressunitConstant.lastCompleted, false);
						}
						progressList.add(progress);
					}
					SaveServiceHelper.save(progressList.toArray(new DynamicObject[0]));
					return InitMarkService.SUCCESS();
				} else { // 取消标记
					// The union minus the existing items leaves the requested items that have no
					// row. Example: rows {1,2} and request {2,3} give {3}, meaning item 3 is not
					// marked.
					final Collection<Long> beenRemovedList = CollectionUtils.subtract(CollectionUtils.union(entryDetailList,initItemIdList),entryDetailList);// 已经取消标记的事项
					if(!isBatch && !beenRemovedList.isEmpty()){
						final String name = getEntryTaskName(beenRemovedList,initialScheme);
						return InitMarkService.FAIL(String.format(
								ResManager.loadKDString("%1$s任务已经被取消标记，",
										"InitMarkServiceImpl_1", "imsc-imic-platform", new Object[0]),
								name));
					}

					// 删除选中事项的进度
					DeleteServiceHelper.delete(//
							progressUnitDt, //
							toBeRemovePUId.toArray());
					// 处理lastCompleted属性值
					progressesInDB = InitIalSchemeHelper.getProgressUnits(schemeId, dimensionId); // 删除后重新查询
					// The re-read rows are renumbered in the same way as when marking. For
					// example, if 4 rows are left, the last one holds 4 and true and the rest hold
					// 0 and false.
					for (int i = 0; i< progressesInDB.size(); i++) {
						DynamicObject progress = progressesInDB.get(i);
						if (i == progressesInDB.size() -1) {
							progress.set(ImicProgressunitConstant.completedItems, progressesInDB.size());
							progress.set(ImicProgressunitConstant.lastCompleted, true);
						} else {
							progress.set(ImicProgressunitConstant.completedItems, 0);
							progress.set(ImicProgressunitConstant.lastCompleted, false);
						}
					}
					SaveServiceHelper.save(progressesInDB.toArray(new DynamicObject[0]));
					return InitMarkService.SUCCESS();
				}
			} finally {
				lock.unlock();
			}
		}
		// This is reached only when tryLock fails. The message includes the lock key, so the
		// contended scheme and dimension can be seen.
		return InitMarkService.FAIL(String.format(ResManager.loadKDString("锁申请失败：%1$s。", "InitMarkServiceImpl_2", "imsc-imic-platform", new Object[0]), lockId));
	}

	/**
	 * 根据事项ID查找事项名称
	 * @param ids           事项ID
	 * @param initialScheme 交付初始化方案
	 * @return 事项名称
	 */
	private String getEntryTaskName(Collection<Long> ids,DynamicObject initialScheme){
		// Builds a bracketed, comma-separated list: for example, ids {11,12} that match items "A"
		// and "B" give "[A,B]" once the trailing comma is dropped.
		final StringBuilder name = new StringBuilder("[");
		DynamicObjectCollection itemGroupEntries = initialScheme.getDynamicObjectCollection("itemgroup"); // 存放的是各个分录组，里面是实体明细
		for (DynamicObject itemGroup : itemGroupEntries) {
			// 事项明细
			DynamicObjectCollection initEntries = (DynamicObjectCollection) itemGroup.get("imic_initentry_items");
			for (DynamicObject initEntry : initEntries) {
				if(ids.contains(initEntry.getLong("id"))){
					name.append(initEntry.getString("itemname")).append(',');
				}
			}
		}
		name.deleteCharAt(name.length() - 1);
		name.append(']');
		return name.toString();
	}
}
