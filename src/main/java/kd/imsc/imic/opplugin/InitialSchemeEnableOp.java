/*
 * Operation plugin for enabling initial schemes. It adds the needed fields to the load and
 * registers the enable validator. Before the transaction, for each scheme not split by dimension,
 * it disables the other enabled schemes of the same application. If a disable fails, the result is
 * marked failed and the operation is cancelled.
 */
package kd.imsc.imic.opplugin;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imsc.imbd.opplugin.AbstractImbdOp;
import kd.imsc.imic.opplugin.validate.InitialSchemeEnableValidator;

public class InitialSchemeEnableOp extends AbstractImbdOp {

    private static final String BIZ_APP = "bizapp";
    private static final String USE_DIMENSION = "usedimension";
    private static final String ENABLE = "enable";
    private static final String ISSHARE = "isalluse";
    private static final String DIMENSION_TYPE = "dimensiontype";

    /**
     * 属性预处理事件
     *
     * @param e 字段属性事件参数
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // Registering these keys makes the fields load on the data entities that later events
        // receive, such as the usedimension and bizapp values read below.
        super.onPreparePropertys(e);
        e.getFieldKeys().add(BIZ_APP);
        e.getFieldKeys().add(USE_DIMENSION);
        e.getFieldKeys().add(ENABLE);
        e.getFieldKeys().add(ISSHARE);
        e.getFieldKeys().add(DIMENSION_TYPE);
    }

    /**
     * 添加校验器事件
     * @param e 添加校验器事件参数
     */
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new InitialSchemeEnableValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        final DynamicObject[] schemes = e.getDataEntities();
        for (final DynamicObject scheme : schemes) {
            // A scheme split by dimension leaves every other scheme untouched.
            final boolean useDimension = scheme.getBoolean(USE_DIMENSION);
            // 仅不按维度区分的初始化方案需要启用或禁用
            if (!useDimension) {
                final DynamicObject bizApp = scheme.getDynamicObject(BIZ_APP);
                // 过滤条件：应用与本单相同，启用字段为true，且主键不等于本单的主键
                final QFilter qFilter = new QFilter(BIZ_APP, "=", bizApp.getPkValue()).and(new QFilter(ENABLE, "=", Boolean.TRUE)).and("id", "!=", scheme.getPkValue());
                final List<Object> otherSchemeIds = QueryServiceHelper.queryPrimaryKeys("imic_initialscheme", qFilter.toArray(), null, -1);
                // 获取不到，说明是第一次启用，跳过
                if (otherSchemeIds.isEmpty()) {
                    // When no other scheme is enabled, there is nothing to disable, and the loop
                    // moves on to the next scheme.
                    continue;
                }
                // 否则，通过禁用方法禁用该应用下已启用的初始化方案,此时应用下是新方案即本单的方案
                final OperationResult disableResult = OperationServiceHelper.executeOperate("disable", "imic_initialscheme", otherSchemeIds.toArray(),
                        OperateOption.create());
                // 校验结果
                if (!disableResult.isSuccess()) {
                    // The disable errors are copied into this operation's message. Cancelling
                    // stops the enable, but the loop still goes on through the remaining schemes.
                    operationResult.setSuccess(false);
                    getOperationResult().setMessage(disableResult.getAllErrorOrValidateInfo().toString());
                    // 禁用失败需要取消操作
                    e.setCancel(true);
                }
            }
        }
    }

}
