/*
 * Edits the page parameters of one entry in a dialog and hands the result back to the view that
 * opened it. The custom params "modeltype", "formnumber" and "entrypageparams" set it up:
 * afterCreateNewData parses the incoming JSON into the header fields and one "params" row per key.
 * Then afterBindData fills the parameter-type combo for the model type and restores the saved
 * filter condition. While editing, propertyChanged keeps parameter names unique across rows.
 * Pressing btnok builds a JSON object with the same keys setFormValue and afterBindData read,
 * returns it to the parent and closes the dialog.
 */
package kd.imsc.imic.formplugin.initialscheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;
import kd.imsc.imic.common.FilterGridUtil;
import kd.imsc.imic.common.StringUtils;

/**
 * 页面参数编辑
 */
public class PageParamsPlugin extends ImbdDymicTplEditPlugin {
	/**
	 * Key of the parameter entry grid, followed by the two column keys read from and written to
	 * each of its rows.
	 */
	private static final String PARAMS = "params";
	private static final String NAME = "name";
	private static final String VALUE = "value";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration click is never called for these buttons; only btnok has a
		// branch in click.
		addClickListeners("btnok", "btncancel");

	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String modelType = (String) parameter.getCustomParam("modeltype");
		String formNumber = (String) parameter.getCustomParam("formnumber");

		// Only base-data and bill models with a non-empty form number pass that number to
		// FilterGridUtil. Any other model type, such as DynamicFormModel, or an empty form number
		// passes null instead.
		boolean isEntity = StringUtils.equals(modelType, "BaseFormModel") || StringUtils.equals(modelType, "BillFormModel");
		FilterGrid filterGrid = this.getView().getControl("filtergridap");
		if (isEntity && !StringUtils.isEmpty(formNumber)) {
			FilterGridUtil.setFilterControl(formNumber, filterGrid);
		} else {
			FilterGridUtil.setFilterControl(null, filterGrid);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String operateKey = control.getKey();
		if (StringUtils.equals(operateKey, "btnok")) {
			// Each header value that is null is stored as a single space " " rather than left out,
			// so every one of these keys is always present in the returned JSON.
			JSONObject jsonParamList = new JSONObject();
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("params");
			JSONObject entryEntityJson = this.getEntryDataJson(entryEntity);
			// The rows travel as a nested JSON string, not a nested object. For example, rows
			// (a,1) and (b,2) give the string {"a":"1","b":"2"}, and an empty grid gives " ".
			String param = entryEntityJson.isEmpty() ? " " : entryEntityJson.toJSONString();
			jsonParamList.put("paramsentry", param);
			String appId = (String) this.getModel().getValue("appid");
			param = appId == null ? " " : appId;
			jsonParamList.put("appid", param);
			String openType = (String) this.getModel().getValue("opentype");
			param = openType == null ? " " : openType;
			jsonParamList.put("opentype", param);
			String paramParameterType = (String) this.getModel().getValue("parametertype");
			param = paramParameterType == null ? " " : paramParameterType;
			jsonParamList.put("parametertype", param);
			OrmLocaleValue caption = (OrmLocaleValue) this.getModel().getValue("caption");
			// Only the text for the current locale is returned, not every translation of the
			// caption.
			param = caption == null ? " " : caption.getLocaleValue();
			jsonParamList.put("caption", param);
			// 过滤条件
			FilterGrid filterGrid = this.getView().getControl("filtergridap");
			FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
			FilterCondition condition = filterGridState.getFilterCondition();
			// The key is added only when the grid has at least one filter row; when it is absent,
			// afterBindData resets the grid to an empty condition on the next opening.
			if (condition != null && !condition.getFilterRow().isEmpty()) {
				jsonParamList.put("filtercondition", SerializationUtils.toJsonString(condition));
			}
			// The data must be returned before close, or the parent never receives it.
			this.getView().returnDataToParent(jsonParamList);
			this.getView().close();
		}
	}

	/**
	 * 获取入参参数组成的json对象
	 */
	private JSONObject getEntryDataJson(DynamicObjectCollection entryEntity) {
		JSONObject result = new JSONObject();
		// Row order is not kept in the result, and a repeated name would overwrite the earlier
		// row's value; the uniqueness check in propertyChanged keeps names distinct.
		for (DynamicObject lineData : entryEntity) {
			String name = lineData.getString(NAME);
			String value = lineData.getString(VALUE);
			result.put(name, value);
		}

		return result;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Only the first change of the set is examined, so this handles one edited cell at a time.
		ChangeData changeData = e.getChangeSet()[0];
		Object newValue = changeData.getNewValue();
		Object oldValue = changeData.getOldValue();
		int index = changeData.getRowIndex();
		if (StringUtils.equals(NAME, key)) {
			if (newValue != null) {
				// 方法名称设置不能重复
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(PARAMS);
				// Every other row is compared with the new name. On a match the user is warned and
				// the edited row goes back to its old name, so two rows never share a key in
				// getEntryDataJson.
				for (int i = 0; i < entryEntity.size(); i++) {
					if (i != index) {
						DynamicObject entryRow = entryEntity.get(i);
						String currentLineValue = entryRow.getString(NAME);
						boolean equals = currentLineValue.equals(newValue);
						if (equals) {
							this.getView().showTipNotification(ResManager.loadKDString("方法名称不允许重复", "PageParamsPlugin_0", "imsc-imic-platform"));
							this.getModel().setValue(NAME, oldValue, index);
						}
					}
				}
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The combo items must exist before the bound parametertype value can be shown against
		// them.
		this.setParameterOpenType();
		String params = (String) this.getView().getFormShowParameter().getCustomParam("entrypageparams");
		if (StringUtils.isNotBlank(params)) {
			JSONObject paramJson = JSON.parseObject(params);
			// 获取过滤条件
			String filterConditionStr = paramJson.getString("filtercondition");
			FilterGrid filterGrid = this.getView().getControl("filtergridap");
			// A blank or missing condition clears the grid with an empty FilterCondition rather
			// than keeping what was there.
			if (StringUtils.isNotBlank(filterConditionStr)) {
				FilterCondition filterCondition = SerializationUtils.fromJsonString(filterConditionStr,
						FilterCondition.class);
				filterGrid.SetValue(filterCondition);
			} else {
				filterGrid.SetValue(new FilterCondition());
			}
		}
	}

	/**
	 * 设置打开方式
	 */
	private void setParameterOpenType() {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String modeltype = (String) parameter.getCustomParam("modeltype");
		ComboEdit parameterTypeCombo = this.getView().getControl("parametertype");
		List<ComboItem> comboItems = new ArrayList<>();
		// A null model type is mapped to "" because switching on a null String throws
		// NullPointerException. It then falls to the default branch.
		switch (modeltype == null ? "" : modeltype) {
			// Bills and base data offer two show-parameter types (their own form or a list);
			// dynamic forms and reports offer one each.
			case "BillFormModel":
				// 单据
				comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("单据", "PageParamsPlugin_2", "imsc-imic-platform")), "BillShowParameter"));
				// 列表
				comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("列表", "PageParamsPlugin_3", "imsc-imic-platform")), "ListShowParameter"));
				parameterTypeCombo.setComboItems(comboItems);
				break;
			case "DynamicFormModel":
				// 动态表单
				comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("动态表单", "PageParamsPlugin_1", "imsc-imic-platform")), "FormShowParameter"));
				parameterTypeCombo.setComboItems(comboItems);
				break;
			case "BaseFormModel":
				// 基础资料
				comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("基础资料", "PageParamsPlugin_4", "imsc-imic-platform")), "BaseShowParameter"));
				// 列表
				comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("列表", "PageParamsPlugin_3", "imsc-imic-platform")), "ListShowParameter"));
				parameterTypeCombo.setComboItems(comboItems);
				break;
			case "ReportFormModel":
				// 报表
				comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("报表", "PageParamsPlugin_5", "imsc-imic-platform")), "ReportShowParameter"));
				parameterTypeCombo.setComboItems(comboItems);
				break;
			default:
				// An unknown model type gets a single item with no caption and no value.
				comboItems.add(new ComboItem(null, null));
				parameterTypeCombo.setComboItems(comboItems);
				break;
		}
	}

	/**
	 * 创建数据后填充页面参数
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String params = (String) parameter.getCustomParam("entrypageparams");
		// With no incoming parameters the new data keeps its defaults and no rows are created.
		if (StringUtils.isNotBlank(params)) {
			this.setFormValue(params);
		}
	}

	private void setFormValue(String params) {
		// Header fields are set first, then one new grid row is created per key of paramsentry, in
		// the order the JSON object iterates them.
		JSONObject paramJson = JSON.parseObject(params);
		this.setFieldValue("appid", paramJson);
		this.setFieldValue("opentype", paramJson);
		this.setFieldValue("parametertype", paramJson);
		this.setFieldValue("caption", paramJson);
		JSONObject paramsEntry = paramJson.getJSONObject("paramsentry");
		if (paramsEntry != null) {
			for (Map.Entry<String, Object> stringObjectEntry : paramsEntry.entrySet()) {
				String key = stringObjectEntry.getKey();
				Object value = stringObjectEntry.getValue();
				int index = this.getModel().createNewEntryRow(PARAMS);
				this.getModel().setValue(NAME, key, index);
				// The value is passed as it was parsed, so numbers or booleans in the JSON reach
				// the model without being converted to text.
				this.getModel().setValue(VALUE, value, index);
			}
		}
	}

	private void setFieldValue(String fieldName, JSONObject params) {
		String value = params.getString(fieldName);
		// Blank values are skipped, leaving the field's current value in place.
		if (StringUtils.isNotBlank(value)) {
			this.getModel().setValue(fieldName, value);
		}
	}

}
