/*
 * Checks a saved or enabled initialization scheme against the other enabled schemes of the same
 * business app and adds an error message to the entity for each one that clashes with it. For
 * every entity it reads the current scheme's dimension-management, shared and enable flags. It
 * then queries the other enabled schemes of that app and applies a rule tree built on those flags,
 * the dimension type and overlapping assignment dimensions. Each stored scheme adds at most one
 * message, so one entity can collect several errors.
 */
package kd.imsc.imic.opplugin.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.imic.common.StringUtils;

public class InitialSchemeEnableValidator extends AbstractValidator {

    private static final String BIZ_APP = "bizapp";
    private static final String USE_DIMENSION = "usedimension";
    private static final String ENABLE = "enable";
    private static final String ISSHARE = "isalluse";

    @Override
    public void validate() {
        // The operation's display name is put into the messages, so one text serves both save and
        // enable.
        String opName = this.validateContext.getOperateName();
        String operateKey = getOperateKey();
        ExtendedDataEntity[] entities = this.getDataEntities();
        for (ExtendedDataEntity entity : entities) {
            DynamicObject currScheme = entity.getDataEntity();
            Object pkValue = currScheme.getPkValue();
            boolean isCurrUseDmsn = currScheme.getBoolean(USE_DIMENSION);
            boolean isCurrShare = currScheme.getBoolean(ISSHARE);
            boolean isCurrEnable = currScheme.getBoolean(ENABLE);
            // Only one case is skipped here: a save of a scheme that is shared and not enabled.
            // Enabling, or saving any unshared or enabled scheme, is checked.
            if (isCurrEnable || !isCurrShare || !StringUtils.equals(operateKey, "save")) {
                DynamicObject bizApp = currScheme.getDynamicObject(BIZ_APP);
                DynamicObject curDimension = currScheme.getDynamicObject("dimensiontype");
                // With no dimension type this is the empty string, so the equals test against any
                // stored scheme that has a type finds a mismatch.
                Object currDimensionType = curDimension == null ? "" : curDimension.getPkValue();
                // The current scheme's assignment records are loaded once, before the loop, and
                // reused for every stored scheme compared below.
                DynamicObject[] currRecords = BusinessDataServiceHelper.load("imic_assignrecord", "id,dimension", new QFilter("initialscheme", "=", pkValue).toArray());
                String appName = bizApp.getString("name");
                // Matches schemes of the same app, other than the current one, whose enable field
                // is "1".
                QFilter allSchemeFilter = new QFilter(BIZ_APP, "=", bizApp.getPkValue()).and("id", "!=", pkValue).and(ENABLE, "=", "1");
                DynamicObjectCollection allSchemes = QueryServiceHelper.query("imic_initialscheme", "id,number,usedimension,enable,isalluse,dimensiontype,name", allSchemeFilter.toArray());
                // The tip is reset for each stored scheme, so each one adds at most one message.
                for (DynamicObject scheme : allSchemes) {
                    boolean isDbUseDmsn = scheme.getBoolean(USE_DIMENSION);
                    boolean isDbEnable = scheme.getBoolean(ENABLE);
                    boolean isDbShare = scheme.getBoolean(ISSHARE);
                    String dbSchemeName = scheme.getString("name");
                    String dbDimensionType = scheme.getString("dimensiontype");
                    String tip = null;
                    // A scheme without dimension management clashes only on save, and only with a
                    // stored scheme that uses dimension management.
                    if (!isCurrUseDmsn) {
                        if (isDbUseDmsn && "save".equals(operateKey)) {
                            tip = String.format(ResManager.loadKDString("%1$s应用下已存在启用维度管理方案[%2$s]，暂不支持%3$s无维度管理的方案",
                                    "InitialSchemeEnableValidator_0", "imsc-imic-platform"), appName, dbSchemeName, opName);
                        }
                    } else if (isCurrShare) {
                        // A shared scheme with dimension management clashes with any stored scheme
                        // that lacks it, and otherwise with an enabled one.
                        if (!isDbUseDmsn) {
                            tip = String.format(ResManager.loadKDString("%1$s应用下已存在未启用维度管理方案[%2$s]，暂不支持%3$s启用维度管理的方案",
                                    "InitialSchemeEnableValidator_1", "imsc-imic-platform"), appName, dbSchemeName, opName);
                        } else if (isDbEnable) {
                            tip = String.format(ResManager.loadKDString("%1$s应用下已存在启用维度管理的方案[%2$s]，不允许%3$s全局共享方案，请调整后再%4$s",
                                    "InitialSchemeEnableValidator_2", "imsc-imic-platform"), appName, dbSchemeName, opName, opName);
                        }
                    } else {
                        // The current scheme uses dimension management and is not shared: a stored
                        // scheme without dimension management clashes first.
                        if (!isDbUseDmsn) {
                            tip = String.format(ResManager.loadKDString("%1$s应用下已存在未启用维度管理方案[%2$s]，暂不支持%3$s启用维度管理的方案",
                                    "InitialSchemeEnableValidator_1", "imsc-imic-platform"), appName, dbSchemeName, opName);
                        } else if (isDbShare) {
                            if (isDbEnable) {
                                tip = String.format(ResManager.loadKDString("%1$s应用下已存在全局共享[%2$s]，暂不支持%3$s启用维度管理的方案",
                                        "InitialSchemeEnableValidator_3", "imsc-imic-platform"), appName, dbSchemeName, opName);
                            }
                            // Checked only when the enabled-shared rule gave no tip, which keeps
                            // the one-message-per-scheme rule.
                            if (StringUtils.isBlank(tip) && !currDimensionType.equals(dbDimensionType)) {
                                tip = String.format(ResManager.loadKDString("%1$s应用下存在方案[%2$s]维度类型与当前方案不一致，暂不支持同一应用下维度类型不一致的初始化方案",
                                        "InitialSchemeEnableValidator_4", "imsc-imic-platform"), appName, dbSchemeName);
                            }
                        } else {
                            if (!currDimensionType.equals(dbDimensionType)) {
                                tip = String.format(ResManager.loadKDString("%1$s应用下存在方案[%2$s]维度类型与当前方案不一致，暂不支持同一应用下维度类型不一致的初始化方案",
                                        "InitialSchemeEnableValidator_4", "imsc-imic-platform"), appName, dbSchemeName);
                            }
                            // Assignment overlap is tested only when the dimension types already
                            // match and the stored scheme is enabled, and its records are queried
                            // per scheme.
                            if (StringUtils.isBlank(tip) && isDbEnable) {
                                DynamicObjectCollection dbRecords = QueryServiceHelper.query("imic_assignrecord", "id,dimension", new QFilter("initialscheme", "=", scheme.get("id")).toArray());
                                // If either scheme has no assignment records there can be no
                                // overlap, so no message is added.
                                if (currRecords.length > 0 && dbRecords.size() > 0) {
                                    List<String> currDime = new ArrayList<>(10);
                                    Arrays.stream(currRecords).forEach(l -> currDime.add(l.getString("dimension")));
                                    List<String> dbDime = new ArrayList<>(10);
                                    dbRecords.forEach(l -> dbDime.add(l.getString("dimension")));
                                    // The intersection holds dimensions assigned to both schemes;
                                    // for current [A, B] and stored [B, C] it is [B], which is not
                                    // empty, so a conflict is reported.
                                    List<String> resultList = currDime.stream().filter(dbDime::contains).collect(Collectors.toList());
                                    if (resultList.size() > 0) {
                                        tip = String.format(ResManager.loadKDString("%1$s应用下存在启用状态且分配范围冲突的方案%2$s，请调整后再启用",
                                                "InitialSchemeEnableValidator_5", "imsc-imic-platform"), appName, dbSchemeName);
                                    }
                                }
                            }
                        }
                    }
                    // Adding the message fails this entity, but the loop still goes on, so clashes
                    // with the remaining schemes are also reported.
                    if (StringUtils.isNotBlank(tip)) {
                        addErrorMessage(entity, tip);
                    }
                }
            }

        }
    }
}
