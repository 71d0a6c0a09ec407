/*
 * Edits the settings that decide whether an item has data, in a dialog that exchanges them with
 * its parent as JSON. After the data is created, values from the "conditionJson" custom parameter
 * are copied into the model. Before binding, the filter grid and the bound-field combo are built
 * for the selected query entity. After binding, the saved filter condition is restored only if the
 * entity has not changed. Property changes keep the combo and the control-strategy flag
 * consistent. On OK, the interface string is checked, the settings are sent back to the parent and
 * the dialog closes.
 */
package kd.imsc.imic.formplugin.initialscheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;
import kd.imsc.imic.common.FilterGridUtil;
import kd.imsc.imic.common.StringUtils;

public class ImicSchemeDataJudgeBasis extends ImbdDymicTplEditPlugin {

  private static final Log log = LogFactory.getLog(ImicSchemeDataJudgeBasis.class);

  private static final String QUERY_ENTITY = "queryentity";

  private static final String QUERYBOUNDFIELD = "queryboundfield";

  private static final String ISQUERYINITITEMHASDATA = "isqueryinititemhasdata";

  private static final String ISBDCTRLSTRTGQUERYHASDATA = "isbdctrlstrtgqueryhasdata";

  private static final String CUSTOMIZE_CONFIG = "customizeconfig";

  private static final String INTERFACE_CONFIG = "interfaceconfig";

  private static final Pattern PATTERN = Pattern.compile(
      "msvc://\\w+\\.\\w+\\.\\w+\\.\\w+");

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Without this registration, click() is never called for the OK button.
    addClickListeners("btnok");
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    String conditionJson = (String) getView().getFormShowParameter().getCustomParam(
        "conditionJson");
    // With no "conditionJson", nothing is copied and the model keeps its defaults.
    if (StringUtils.isNotBlank(conditionJson)) {
      JSONObject paramJson = JSON.parseObject(conditionJson);

      Boolean isQueryHasData = paramJson.getBoolean(ISQUERYINITITEMHASDATA);
      // A missing key defaults the item-data flag to true, while the control-strategy flag below
      // defaults to false.
      if (isQueryHasData == null) {
        getModel().setValue(ISQUERYINITITEMHASDATA, true);
      } else {
        getModel().setValue(ISQUERYINITITEMHASDATA, isQueryHasData);
      }

      Boolean isBdCtrlstrtgyHasData = paramJson.getBoolean(ISBDCTRLSTRTGQUERYHASDATA);
      if (isBdCtrlstrtgyHasData == null) {
        getModel().setValue(ISBDCTRLSTRTGQUERYHASDATA, false);
      } else {
        getModel().setValue(ISBDCTRLSTRTGQUERYHASDATA, isBdCtrlstrtgyHasData);
      }

      Boolean customizeConfig = paramJson.getBoolean(CUSTOMIZE_CONFIG);
      // This value is written without a null check, so an absent key passes null to the model.
      getModel().setValue(CUSTOMIZE_CONFIG, customizeConfig);

      String interfaceConfig = paramJson.getString(INTERFACE_CONFIG);
      // Blank strings are skipped here and below so that model defaults are not overwritten.
      if (StringUtils.isNotBlank(interfaceConfig)) {
        getModel().setValue(INTERFACE_CONFIG, interfaceConfig);
      }

      String queryEntity = paramJson.getString(QUERY_ENTITY);
      if (StringUtils.isNotBlank(queryEntity)) {
        getModel().setValue(QUERY_ENTITY, queryEntity);
      }

      String queryBoundField = paramJson.getString(QUERYBOUNDFIELD);
      if (StringUtils.isNotBlank(queryBoundField)) {
        getModel().setValue(QUERYBOUNDFIELD, queryBoundField);
      }
    }
  }

  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    // The entity number is resolved in rising priority: the "initItemNumber" parameter, then
    // "queryentity" from "conditionJson", then the number of the entity already in the model. For
    // example, "A", then "B", then a model entity "C" gives "C".
    String entityNumber = (String) getView().getFormShowParameter().getCustomParam(
        "initItemNumber");
    String conditionJson = (String) getView().getFormShowParameter().getCustomParam(
        "conditionJson");
    if (StringUtils.isNotBlank(conditionJson)) {
      JSONObject paramJson = JSON.parseObject(conditionJson);
      String queryEntity = paramJson.getString("queryentity");
      if (StringUtils.isNotBlank(queryEntity)) {
        entityNumber = queryEntity;
      }
    }
    DynamicObject entity = (DynamicObject) getModel().getValue(QUERY_ENTITY);
    if (entity != null) {
      entityNumber = entity.getString("number");
    }
    FilterGrid filterGrid = this.getView().getControl("filtergridap");
    // The filter grid offers fields of the resolved entity, so this must run before binding shows
    // the grid.
    FilterGridUtil.setFilterControl(entityNumber, filterGrid);
    String dimensionNumber = (String) getView().getFormShowParameter().getCustomParam(
        "dimensionNumber");
    // Without a dimension number, the bound-field combo is not filled and both strategy fields are
    // hidden.
    if (StringUtils.isNotBlank(dimensionNumber)) {
      setQueryBindField(entityNumber);
    } else {
      //未使用维度管理无法根据管控策略判断有无数据
      this.getView().setVisible(false, ISBDCTRLSTRTGQUERYHASDATA, QUERYBOUNDFIELD);
    }
  }

  @Override
  public void afterBindData(EventObject e) {
    String conditionJson = (String) getView().getFormShowParameter().getCustomParam(
        "conditionJson");
    String queryEntity = (String) getView().getFormShowParameter().getCustomParam(
        "initItemNumber");
    String filterConditionJson = null;
    if (StringUtils.isNotBlank(conditionJson)) {
      JSONObject paramJson = JSON.parseObject(conditionJson);
      String queryEntityJson = paramJson.getString("queryentity");
      if (StringUtils.isNotBlank(queryEntityJson)) {
        queryEntity = queryEntityJson;
      }

      // Holds the serialized FilterCondition that click() stored under "filtercondition".
      filterConditionJson = paramJson.getString("filtercondition");
    }
    DynamicObject formQueryEntity = (DynamicObject) getModel().getValue(QUERY_ENTITY);
    FilterGrid filterGrid = this.getView().getControl("filtergridap");
    // A saved condition belongs to the entity that was passed in. If the model holds a different
    // entity, the grid is reset to an empty condition and the method returns before
    // super.afterBindData.
    if (formQueryEntity != null
        && !StringUtils.equals(queryEntity, formQueryEntity.getString("number"))) {
      filterGrid.SetValue(new FilterCondition());
      return;
    } else {
      FilterCondition filterCondition = null;
      if (StringUtils.isNotBlank(filterConditionJson)) {
        filterCondition = SerializationUtils.fromJsonString(filterConditionJson,
            FilterCondition.class);
      }
      // With no saved condition, the grid keeps whatever state it already had.
      if (filterCondition != null) {
        filterGrid.SetValue(filterCondition);
      }
    }
    super.afterBindData(e);
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    final String key = e.getProperty().getName();
    ChangeData[] changeSet = e.getChangeSet();
    // Only the first change row is read. The strategy branch unboxes it as a Boolean.
    Object newValue = changeSet[0].getNewValue();
    if (StringUtils.equals(key, QUERY_ENTITY)) {
      // Changing the entity clears the control-strategy flag and refills the combo from the new
      // entity. If the entity was cleared, the combo falls back to "initItemNumber".
      getModel().setValue(ISBDCTRLSTRTGQUERYHASDATA, false);
      String queryEntity = (String) getView().getFormShowParameter().getCustomParam(
          "initItemNumber");
      DynamicObject queryEntityDy = (DynamicObject) getModel().getValue(
          QUERY_ENTITY);
      if (Objects.nonNull(queryEntityDy)) {
        queryEntity = queryEntityDy.getString("number");
      }

      setQueryBindField(queryEntity);
      getView().updateView();

    } else if (StringUtils.equals(key, ISBDCTRLSTRTGQUERYHASDATA)) {
      boolean newValueCtrlstrtg = (Boolean) newValue;
      if (newValueCtrlstrtg) {
        String dimensionNumber = (String) getView().getFormShowParameter().getCustomParam(
            "dimensionNumber");
        // Turning the strategy on without dimension management shows a tip and puts the flag back
        // to false, refreshing only that field.
        if (StringUtils.isBlank(dimensionNumber)) {
          String tip = ResManager.loadKDString("未启用维度管理不允许按照管控策略查询有无数据，请打开启用维度管理开关",
              "ImicSchemeDataJudgeBasis_2", "imsc-imic-platform", new Object[0]);
          getView().showTipNotification(tip);
          getModel().initValue(ISBDCTRLSTRTGQUERYHASDATA, false);
          getView().updateView(ISBDCTRLSTRTGQUERYHASDATA);
          return;
        }

        String queryEntity = (String) getView().getFormShowParameter().getCustomParam(
            "initItemNumber");
        DynamicObject queryEntityForm = (DynamicObject) getModel().getValue(QUERY_ENTITY);
        if (queryEntityForm != null) {
          queryEntity = queryEntityForm.getString("number");
        }

        // Only an explicit FALSE rejects the entity. A true or null result goes on to the else
        // branch.
        Boolean isCtrlstrtg = BaseDataServiceHelper.checkBaseDataCtrl(queryEntity);
        if (Boolean.FALSE.equals(isCtrlstrtg)) {
          String tip = ResManager.loadKDString("查询实体为空或不是受控基础资料，不支持按管控策略查询有无数据，请重新选择", "ImicSchemeDataJudgeBasis_1",
              "imsc-imic-platform", new Object[0]);
          getView().showTipNotification(tip);
          getModel().initValue(ISBDCTRLSTRTGQUERYHASDATA, false);
          getView().updateView(ISBDCTRLSTRTGQUERYHASDATA);
        } else {
          // While the strategy is on, the combo is given no items because the blank number is
          // passed.
          setQueryBindField("");
        }

      } else {
        // Turning the strategy off refills the combo from the current entity, falling back to
        // "initItemNumber".
        String queryEntity = (String) getView().getFormShowParameter().getCustomParam(
            "initItemNumber");
        DynamicObject queryEntityDy = (DynamicObject) getModel().getValue(
            QUERY_ENTITY);
        if (Objects.nonNull(queryEntityDy)) {
          queryEntity = queryEntityDy.getString("number");
        }

        setQueryBindField(queryEntity);
      }

    }
  }

  /**
   * 设置查询绑定字段的下拉值
   */
  private void setQueryBindField(String entityNumber) {
    // The combo is replaced with the filtered items. A blank number empties it. An entity type
    // that cannot be resolved leaves its current items as they are.
    ComboEdit comboEdit = this.getView().getControl(QUERYBOUNDFIELD);

    List<ComboItem> keyFieldItems = new ArrayList<>(10);

    if (StringUtils.isBlank(entityNumber)) {
      comboEdit.setComboItems(keyFieldItems);
      return;
    }

    MainEntityType entityType = FilterGridUtil.getEntityTypeByFormId(entityNumber);
    if (entityType != null) {
      String dimensionNumber = (String) getView().getFormShowParameter().getCustomParam(
          "dimensionNumber");
      setAllField(entityType.getProperties(), keyFieldItems, dimensionNumber);
      comboEdit.setComboItems(keyFieldItems);
    }
  }

  /**
   * 对所有的字段进行删选
   *
   * @param properties
   * @param keyField
   * @param dimensionNumber 可以筛选的实体
   */
  private void setAllField(DataEntityPropertyCollection properties, List<ComboItem> keyField,
      String dimensionNumber) {
    // This recurses into entry collections. An entry whose alias is blank is skipped together with
    // all of its child fields. A base-data field is kept only if it has a display name, a
    // non-blank alias and a base entity equal to dimensionNumber. Its label is "display(name)",
    // for example "Org(org)", and its value is the field name.
    for (IDataEntityProperty property : properties) {
      if (property instanceof EntryProp) {
        EntryProp p = (EntryProp) property;
        if (StringUtils.isBlank(p.getAlias())) {
          continue;
        }
        DataEntityPropertyCollection entryProperties =
            p.getDynamicCollectionItemPropertyType().getProperties();
        setAllField(entryProperties, keyField, dimensionNumber);
      } else if (property instanceof BasedataProp && StringUtils.isNotBlank(
          property.getDisplayName())) {
        BasedataProp baseProp = (BasedataProp) property;
        if (StringUtils.equals(baseProp.getBaseEntityId(), dimensionNumber) &&
            StringUtils.isNotBlank(baseProp.getAlias())) {
          LocaleString name = new LocaleString(
              property.getDisplayName() + "(" + property.getName() + ")");
          keyField.add(new ComboItem(name, property.getName()));
        }
      }
    }
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Control control = (Control) evt.getSource();
    String operateKey = control.getKey();

    if (StringUtils.equals(operateKey, "btnok")) {
      String interfaceConfig = (String) getModel().getValue(INTERFACE_CONFIG);
      boolean customizeConfig = (boolean) getModel().getValue(CUSTOMIZE_CONFIG);
      // The check fails when the interface is blank or has no pattern match. It only blocks the
      // dialog when customizeConfig is true.
      boolean checkConfig = StringUtils.isBlank(interfaceConfig) || !PATTERN.matcher(interfaceConfig).find();
      if (customizeConfig && checkConfig) {
        String tips = ResManager.loadKDString("自定义微服务接口不符合苍穹端配置微服务格式，请检查后重新输入",
            "ImicSchemeDataJudgeBasis_3", "imsc-imic-platform",
            new Object[0]);
        getView().showTipNotification(tips);
        return;
      }

      JSONObject jsonParamList = new JSONObject();

      boolean isQueryHasData = (boolean) getModel().getValue(ISQUERYINITITEMHASDATA);
      jsonParamList.put(ISQUERYINITITEMHASDATA, isQueryHasData);

      boolean isBdCtrlstrtgyHasData = (boolean) getModel().getValue(ISBDCTRLSTRTGQUERYHASDATA);
      jsonParamList.put(ISBDCTRLSTRTGQUERYHASDATA, isBdCtrlstrtgyHasData);

      jsonParamList.put(CUSTOMIZE_CONFIG, customizeConfig);
      if (StringUtils.isNotBlank(interfaceConfig)) {
        jsonParamList.put(INTERFACE_CONFIG, interfaceConfig);
      }

      DynamicObject queryEntity = (DynamicObject) getModel().getValue(QUERY_ENTITY);
      if (queryEntity != null) {
        // The primary key is stored, and afterCreateNewData passes it back to setValue when the
        // dialog reopens.
        jsonParamList.put(QUERY_ENTITY, queryEntity.getPkValue());
      }

      String queryBoundField = (String) getModel().getValue(QUERYBOUNDFIELD);
      if (queryBoundField != null) {
        jsonParamList.put(QUERYBOUNDFIELD, queryBoundField);
      }
      FilterGrid filterGrid = this.getView().getControl("filtergridap");
      FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
      FilterCondition condition = filterGridState.getFilterCondition();
      // A condition with no filter rows is left out, so afterBindData restores nothing for it.
      if (condition != null && !condition.getFilterRow().isEmpty()) {
        jsonParamList.put("filtercondition", SerializationUtils.toJsonString(condition));
      }
      log.info("数据判断依据返回方案的值：{}", jsonParamList);
      if (!jsonParamList.isEmpty()) {
        getView().returnDataToParent(jsonParamList);
      }
      // The dialog closes after a successful OK whether or not data was returned.
      getView().close();
    }
  }
}
