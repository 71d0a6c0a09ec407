/*
 * Builds the parameter object used to open a form on the client from a form id plus an optional
 * show type, target container, status, close callback and custom parameters. Only the form id is
 * required, and each optional argument is applied only when it is supplied.
 */
package kd.imsc.imic.business;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.util.StringUtils;

/**
 * show表单解析工具类
 */
public class ShowFormHelper {


    /**
     * 构建前台打开的表单参数
     * @param targetKey         页签的目标key
     * @param formId            表单标识
     * @param closeCallBack     回调
     * @param showType          show类型
     * @param customParams      自定义参数
     * @return                  表单参数
     */
    public static FormShowParameter showFrom(String formId, String targetKey, CloseCallBack closeCallBack, ShowType showType, OperationStatus operationStatus, Map<String, Object> customParams) {
        // An empty form id cannot name a form, so the build stops here with a localized business
        // exception rather than returning an unusable parameter.
        if (StringUtils.isEmpty(formId)) {
            throw new KDBizException(ResManager.loadKDString("showFrom exception : 获取不到表单标识，无法构建表单。", "ShowFormHelper_1", "imsc-imic-platform", new Object[0]));
        }
        FormShowParameter fsp = new FormShowParameter();
        if (showType == null) {
            showType = ShowType.Default;
        }
        fsp.getOpenStyle().setShowType(showType);
        // A target key only matters when the form is placed inside a container, so for any other
        // show type it is ignored even if given.
        if (showType == ShowType.InContainer && targetKey != null) {
            fsp.getOpenStyle().setTargetKey(targetKey);
        }
        fsp.setFormId(formId);
        // The title is hidden for every form built here, whatever the other arguments.
        fsp.setShowTitle(false);
        if (operationStatus != null) {
            fsp.setStatus(operationStatus);
        }
        if (closeCallBack != null) {
            fsp.setCloseCallBack(closeCallBack);
        }
        if (!ObjectUtils.isEmpty(customParams)) {
            fsp.setCustomParams(customParams);
        }
        return fsp;
    }
}
