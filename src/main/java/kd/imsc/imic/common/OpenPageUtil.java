/*
 * Opens a target form or list from the current view inside an app page, driven by a loose
 * key-value map. openConfigPage checks "view" and "formnumber" and resolves the show-parameter
 * type, either as given or from the form's model type. It then finds the app page view under the
 * main view and asks createFormShowParameter for the show parameter. That method adds list data to
 * the caller's "parameter" map in place and renames "status". It copies matching map entries onto
 * show-parameter fields by reflection and then sets the open style. The result is shown on the
 * current view or, through the app page, on the client.
 */
package kd.imsc.imic.common;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;

public class OpenPageUtil {
    private OpenPageUtil() {
    }

    private static final Log logger = LogFactory.getLog(OpenPageUtil.class);
    /**
     * The *ShowParameter values are the parameter types that callers pass or that getParameterType
     * returns; the *FormModel values are matched against FormMetadata.getModelType().
     */
    private static final String LIST_SHOW_PARAMETER = "ListShowParameter";
    private static final String FORM_SHOW_PARAMETER = "FormShowParameter";
    private static final String BASE_FORM_MODEL = "BaseFormModel";
    private static final String BILL_FORM_MODEL = "BillFormModel";
    private static final String MODAL = "Modal";
    private static final String REPORT_SHOW_PARAMETER = "ReportShowParameter";
    private static final String REPORT_FORM_MODEL = "ReportFormModel";
    private static final String BASE_SHOW_PARAMETER = "BaseShowParameter";
    private static final String BILL_SHOW_PARAMETER = "BillShowParameter";
    private static final String BILL_FORM_ID = "billFormId";
    private static final String FORM_NUMBER = "formnumber";

    /**
     * @see OpenPageUtil#openConfigPage Map<String,Object> 的参数项说明如下：
     * "view":的IFormView类型，当前页面对于视图 【必填】
     * "formnumber":String类型，即表单编码 【必填】
     * "parametertype":String类型,即showParameter的类型名称 【非必填】 如果非必填，就读取表单的模型类型
     * "parameter":Map<String,Object>类型 【非必填】 通过map来传数据，key值必须与showParameter的字段名一致，否则不管用。
     * "customparameters":Map<String,Object> 【非必填】 要显示的目标界面所用到的其它参数
     *
     * @param appId:要显示的目标界面对应的appId
     * @param params:参数表，key-value类型
     **/
    public static void openConfigPage(String appId, Map<String, Object> params) {
        // "view" must hold an IFormView, otherwise the cast fails; a missing view or appId only
        // logs at info level and returns.
        IFormView view = (IFormView) params.get("view");
        if (appId == null || view == null) {
            logger.info("OpenPageUtil----appID or parameter in map is error");
            return;
        }
        String formNumber = (String) params.get(FORM_NUMBER);
        if (kd.bos.dataentity.utils.StringUtils.isBlank(formNumber)) {
            logger.info("OpenPageUtil--------formnumber is null");
            return;
        }
        // Without an explicit "parametertype", this reads the form's runtime metadata to decide
        // the type.
        String parameterType = getParameterType(params);
        Map<String, Object> parameter = (Map<String, Object>) params.get("parameter");
        // Throws KDException when the view has neither a main view nor a resolvable root page.
        IFormView mainPageView = getMainPageView(view);
        // The app page id is appId followed by the main page id, for example "imic" and "root1"
        // give "imicroot1"; when no such view exists, nothing is opened and nothing is logged.
        IFormView appPageView = mainPageView.getViewNoPlugin(appId + mainPageView.getPageId());
        if (appPageView != null) {
            // When the app page is the calling view itself, that instance is used so the later id
            // comparison sends the form straight through it.
            if (appPageView.getPageId().equalsIgnoreCase(view.getPageId())) {
                appPageView = view;
            }
            String openType = (String) params.get("opentype");
            // The "parameter" map from params is passed by reference and may be modified here.
            FormShowParameter fsp = createFormShowParameter(formNumber, parameterType, parameter, openType);
            fsp.setAppId(appId);
            Map<String, Object> customParams = (Map<String, Object>) params.get("customparameters");
            if (customParams != null) {
                // These custom parameters are applied after createFormShowParameter has set its
                // own; "appid" is written last, so it takes precedence over any "appid" key
                // supplied here.
                fsp.setCustomParams(customParams);
            }
            // 设置appID参数
            fsp.setCustomParam("appid", appId);
            // 设置pageId
            fsp.setPageId(formNumber + "_" + kd.bos.login.utils.StringUtils.randomNumber(16)
                    + mainPageView.getPageId());
            // Shown from another view, the form is queued on the app page, and sendFormAction
            // pushes that page's pending actions to the client.
            if (view.getPageId().equals(appPageView.getPageId())) {
                view.showForm(fsp);
            } else {
                appPageView.showForm(fsp);
                view.sendFormAction(appPageView);
            }
        }
    }

    /**
     * 获取输入参数中的参数类型：ListShowParameter或是表单显示需要的参数类型
     *
     * @param params
     * @return
     */
    private static String getParameterType(Map<String, Object> params) {
        String parameterType = "";
        Object objParamType = params.get("parametertype");
        if (kd.bos.dataentity.utils.StringUtils.isBlank(objParamType)) {
            // 根据表单编码读取表单元数据，按模型类型确定参数类型
            String formNumber = (String) params.get(FORM_NUMBER);
            String formId = MetadataDao.getIdByNumber(formNumber, MetaCategory.Form);
            FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
            String modelType = formMetadata.getModelType();
            // Base-data and bill models open as a list, a report model as a report, and any other
            // model as a plain form.
            if (kd.bos.dataentity.utils.StringUtils.equals(modelType, BASE_FORM_MODEL)
                    || kd.bos.dataentity.utils.StringUtils.equals(modelType, BILL_FORM_MODEL)) {
                parameterType = LIST_SHOW_PARAMETER;
            } else if (REPORT_FORM_MODEL.equals(modelType)) {
                parameterType = REPORT_SHOW_PARAMETER;
            } else {
                parameterType = FORM_SHOW_PARAMETER;
            }
        } else {
            // An explicit type is used as given; createFormShowParameter compares it
            // case-insensitively with ListShowParameter only.
            parameterType = objParamType.toString();
        }
        return parameterType;
    }

    /**
     * 获取当前页面对应的一级界面
     *
     * @param myAppView
     * @return
     */
    private static IFormView getMainPageView(IFormView myAppView) {
        // The main view is preferred; the root page id from the show parameter is the fallback.
        IFormView mainPageView = myAppView.getMainView();
        if (mainPageView == null) {
            String rootPageId = myAppView.getFormShowParameter().getRootPageId();
            mainPageView = myAppView.getView(rootPageId);
            // 如果mainView和rootView都为空时，没必要往下走了，无异于NPE
            if (mainPageView == null) {
                throw new KDException(new ErrorCode("mainView is null", "mainView is null"));
            }
        }
        return mainPageView;
    }

    /**
     * 根据数据构造表单打开窗口的showParameter
     *
     * @param formId        表单编码
     * @param parameterType 参数类型（ListShowParameter或表单显示参数:formShowParameter、BillShowParameter）
     * @param parameter     构造showParameter使用的其它参数
     * @param openType      打开显示方式
     * @return 构造的showParameter
     */
    private static FormShowParameter createFormShowParameter(String formId, String parameterType,
                                                             Map<String, Object> parameter, String openType) {
        // 构造单据打开必备参数，默认最小参数集
        if (parameter != null) {
            // For a list, setListParam adds type, billFormId and listFilterParameter; any other
            // type only gets formId, and only when the caller gave none.
            if (parameterType.equalsIgnoreCase(LIST_SHOW_PARAMETER)) {
                // 构造ListShowParameter参数，参考ListShowParameter类
                setListParam(formId, parameter);
            } else {
                parameter.putIfAbsent("formId", formId);
            }
        } else {
            // With no map, an empty one is used and none of the keys above are added.
            parameter = new HashMap<>(8);
        }
        // The lowercase key is renamed, for example "status"→"1" becomes "Status"→"1"; exeClass
        // matches field names case-insensitively, so it still reaches setStatusField.
        Object status = parameter.remove("status");
        if (status != null) {
            parameter.put("Status", status);
        }
        // 设置数据包
        FormShowParameter sp = FormShowParameter.createFormShowParameter(parameter);
        // 设置目标ShowParameter的字段值
        setParameterValue(sp, parameter);
        // 构建打开方式
        setOpenType(sp, parameter, openType);
        // 设置其它自定义参数
        sp.setCustomParams(parameter);
        return sp;
    }

    private static void setListParam(String formId, Map<String, Object> parameter) {
        parameter.put("type", "list");
        // An entity type id of "empty" means the form has no main entity, so no bill or filter
        // data is added.
        String entityId = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
        // 表单没有主实体时，不需要处理FilterParameter
        if (!"empty".equalsIgnoreCase(entityId)) {
            // 默认单据列表，兼容处理
            MainEntityType dt = EntityMetadataCache.getDataEntityType(entityId);
            String billFormId = (String) parameter.get(BILL_FORM_ID);
            // A bill entity with no billFormId defaults to the form being opened.
            if (dt instanceof BillEntityType && kd.bos.dataentity.utils.StringUtils.isBlank(billFormId)) {
                parameter.put(BILL_FORM_ID, formId);
            }
            String filterConditionStr = (String) parameter.get("filtercondition");
            FilterCondition filterCondition = null;
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(filterConditionStr)) {
                // A blank "filtercondition" is skipped; otherwise the JSON is deserialized into a
                // FilterCondition.
                filterCondition = SerializationUtils.fromJsonString(filterConditionStr, FilterCondition.class);
            }
            if (filterCondition != null) {
                // The condition is compiled against the entity type into a QFilter and stored as a
                // ListFilterParameter, which exeClass later assigns to the matching field.
                FilterBuilder filterBuilder = new FilterBuilder(dt, filterCondition);
                filterBuilder.buildFilter();
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                listFilterParameter.setFilter(filterBuilder.getQFilter());
                parameter.put("listFilterParameter", listFilterParameter);
            }
        }
    }

    /**
     * 构建openType
     *
     * @param sp
     * @param parameter
     * @param openType   打开显示方式
     * @see OpenPageUtil#openConfigPage(String, Map) 0:表示为普通单据打开方式
     * @see OpenPageUtil#openConfigPage(String, Map) 1:表示为模态窗口
     */
    private static void setOpenType(FormShowParameter sp, Map<String, Object> parameter, String openType) {
        // 根据参数里面的 isModal 值判断 0非模态、1模态、其他按照参数”openType“里的值处理
        String isModal = (String) parameter.get("isModal");
        // "isModal" must be a String when present; "1" gives a modal without a title, "0" a new
        // tab in "_submaintab_", and anything else falls back to openType, where only the exact
        // value "Modal" gives a modal.
        if ("1".equals(isModal)) {
            sp.getOpenStyle().setShowType(ShowType.Modal); // 模态框
            sp.setShowTitle(false); // Modal窗体不显示标题
        } else if ("0".equals(isModal)) {
            sp.getOpenStyle().setShowType(ShowType.NewTabPage); // 新标签页
            sp.getOpenStyle().setTargetKey("_submaintab_");
        } else {
            if (MODAL.equals(openType)) {
                // 根据参数里面的 openType 值判断是否是模态
                sp.getOpenStyle().setShowType(ShowType.Modal);
            } else {
                sp.getOpenStyle().setShowType(ShowType.NewTabPage);
                sp.getOpenStyle().setTargetKey("_submaintab_");
            }
        }
    }

    /**
     * 设置目标ShowParameter的字段值
     *
     * @param showParameter
     * @param params
     */
    private static void setParameterValue(FormShowParameter showParameter, Map<String, Object> params) {
        // Reflection works on the runtime class, so subclass fields such as those of a list
        // parameter are reached first.
        if (params != null) {
            Class<?> clazz = showParameter.getClass();
            try {
                exeClass(showParameter, params, clazz);
            } catch (Exception e) {
                // Any failure, such as a number that will not parse, is logged and swallowed; it
                // also stops the walk, so fields in superclasses not yet visited keep their
                // current values.
                logger.error(e);
            }
        }
    }

    private static void exeClass(FormShowParameter showParameter, Map<String, Object> params, Class<?> clazz) throws IllegalArgumentException,
            IllegalAccessException {
        // Recursion climbs one superclass per call and stops at Object, so fields declared at
        // every level of the hierarchy are considered.
        if (clazz == Object.class) {
            return;
        }
        Field[] fields = clazz.getDeclaredFields();
        nextField:
        for (Field field : fields) {
            // Final fields cannot be assigned and are skipped.
            if (Modifier.isFinal(field.getModifiers())) {
                continue;
            }
            ReflectionUtils.makeAccessible(field);
            String paramName = field.getName();
            // The generic type name drives conversion, for example "int", "java.lang.String" or
            // "java.util.Map<java.lang.String, java.lang.Object>".
            String type = field.getGenericType().getTypeName();
            String pName;
            String paramValue;
            // Each field scans the whole map for a key equal to its name ignoring case; the first
            // matching key is applied, then the loop moves to the next field.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                pName = entry.getKey();
                if (!paramName.equalsIgnoreCase(pName)) {
                    continue;
                }
                if (pName.equalsIgnoreCase("status")) {
                    setStatusField(showParameter, field, entry);
                    continue nextField;
                } else if (pName.equalsIgnoreCase("listFilterParameter")) {
                    // setListParam stores a ListFilterParameter; a String is read as a serialized QFilter.
                    if (params.get(pName) instanceof ListFilterParameter) {
                        field.set(showParameter, params.get(pName));
                    } else {
                        paramValue = (String) params.get(pName);
                        setListFilterParameterField(showParameter, field, paramValue);
                    }
                    continue nextField;
                } else {
                    paramValue = "";
                    // A LinkedHashMap is read as a multilingual value and reduced to the current
                    // locale's text; any other value type becomes an empty string, which the
                    // numeric parsers in setOtherField reject.
                    if (params.get(pName) instanceof LinkedHashMap) {
                        LinkedHashMap<String, String> paramLinkedHashMap = (LinkedHashMap<String, String>) params.get(pName);
                        LocaleString captionName = LocaleString.fromMap(paramLinkedHashMap);
                        paramValue = captionName.getLocaleValue();
                    } else if (params.get(pName) instanceof String) {
                        paramValue = (String) params.get(pName);
                    }
                    setOtherField(showParameter, field, type, paramValue);
                    continue nextField;
                }
            }
        }
        // 获取父类
        Class<?> superClass = clazz.getSuperclass();
        // 将父类对应的字段设置完成
        exeClass(showParameter, params, superClass);
    }

    /**
     * 设置其它参数的字段
     *
     * @param showParameter
     * @param field
     * @param type
     * @param paramValue
     * @throws IllegalAccessException
     */
    private static void setOtherField(FormShowParameter showParameter, Field field, String type, String paramValue) throws IllegalAccessException {
        // Types are picked by the suffix of their name; a field whose type matches no branch is
        // left untouched. For example, an int field with value "12" receives 12.
        if (type.endsWith("Object")) {
            field.set(showParameter, paramValue);
        } else if (type.endsWith("String")) {
            field.set(showParameter, paramValue);
        } else if (type.endsWith("int") || type.endsWith("Integer")) {
            field.set(showParameter, Integer.parseInt(paramValue));
        } else if (type.endsWith("double") || type.endsWith("Double")) {
            field.set(showParameter, Double.parseDouble(paramValue));
        } else if (type.endsWith("boolean") || type.endsWith("Boolean")) {
            // Boolean.parseBoolean yields true only for "true" in any case; every other text,
            // including an empty string, gives false.
            field.set(showParameter, Boolean.parseBoolean(paramValue));
        } else if (type.endsWith("float") || type.endsWith("Float")) {
            field.set(showParameter, Float.parseFloat(paramValue));
        } else if (type.endsWith("short") || type.endsWith("Short")) {
            field.set(showParameter, Short.parseShort(paramValue));
        } else if (type.endsWith("long") || type.endsWith("Long")) {
            field.set(showParameter, Long.parseLong(paramValue));
        } else if (type.endsWith("byte") || type.endsWith("Byte")) {
            field.set(showParameter, Byte.parseByte(paramValue));
        } else if (type.endsWith("Map<java.lang.String, java.lang.Object>")) {
            // The text must be a JSON object, which is parsed into a Map.
            field.set(showParameter, SerializationUtils.fromJsonString(paramValue, Map.class));
        }
    }

    /**
     * 设置ListFilterParameter字段
     *
     * @param showParameter
     * @param field
     * @param paramValue
     * @throws IllegalAccessException
     */
    private static void setListFilterParameterField(FormShowParameter showParameter, Field field, String paramValue) throws IllegalAccessException {
        ListFilterParameter filterParameter = new ListFilterParameter();
        // The value must be a serialized QFilter string.
        filterParameter.setFilter(QFilter.fromSerializedString(paramValue));
        field.set(showParameter, filterParameter);
    }

    /**
     * 设置Status字段
     *
     * @param showParameter
     * @param field
     * @param entry
     * @throws IllegalAccessException
     */
    private static void setStatusField(FormShowParameter showParameter, Field field, Map.Entry<String, Object> entry) throws IllegalAccessException {
        // The value must be a decimal string such as "1"; it is mapped to an OperationStatus
        // through forValue.
        int paramValue = Integer.parseInt((String) entry.getValue());
        field.set(showParameter, OperationStatus.forValue(paramValue));
    }
}
