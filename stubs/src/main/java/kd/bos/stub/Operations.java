// Stand-in for the kd.bos platform: runs an entity operation (plug-ins, validators, transaction, store).
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Operations {

    /** Runs operation key of entity (its type and plug-ins from the entity's form metadata) on the objects. */
    public static OperationResult execute(String key, String entity, DynamicObject[] objects, OperateOption option) {
        FormMeta meta = FormMeta.get(entity);
        JSONObject op = meta == null ? null : meta.operation(key);
        String type = op == null ? key : op.getString("type");
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        if (op != null && op.containsKey("plugins")) {
            for (String className : op.getJSONArray("plugins").toJavaList(String.class)) {
                AbstractOperationServicePlugIn plugin = FormMeta.newInstance(className);
                plugin.setOperationResult(result);
                plugins.add(plugin);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        plugins.forEach(p -> p.onAddValidators(addValidators));

        Map<DynamicObject, ExtendedDataEntity> valid = new LinkedHashMap<>();
        Arrays.stream(objects).forEach(o -> valid.put(o, new ExtendedDataEntity(o)));
        ExtendedDataEntity[] extended = valid.values().toArray(new ExtendedDataEntity[0]);
        String name = op == null || op.getString("name") == null ? key : op.getString("name");
        for (AbstractValidator validator : addValidators.getValidators()) {
            validator.initialize(key, name, extended);
            validator.validate();
            validator.getErrorMessages().forEach((dataEntity, messages) -> {
                messages.forEach(m -> result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(m)));
                valid.remove(dataEntity.getDataEntity());
            });
        }
        boolean invalid = !result.getAllErrorOrValidateInfo().isEmpty();
        DynamicObject[] data = valid.keySet().toArray(new DynamicObject[0]);
        if (data.length > 0) {
            run(type, entity, data, plugins, result);
        }
        if (invalid) {
            result.setSuccess(false);
        }
        return result;
    }

    private static void run(String type, String entity, DynamicObject[] data, List<AbstractOperationServicePlugIn> plugins,
                            OperationResult result) {
        BeforeOperationArgs before = new BeforeOperationArgs(data);
        plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
        if (before.isCancel()) {
            result.setSuccess(false);
            return;
        }
        try (TXHandle tx = TX.required()) {
            if ("enable".equals(type) || "disable".equals(type)) {
                Arrays.stream(data).forEach(o -> o.set("enable", "enable".equals(type) ? "1" : "0"));
            }
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(data);
            plugins.forEach(p -> p.beginOperationTransaction(begin));
            if (!result.isSuccess()) {
                tx.markRollback();
                return;
            }
            if ("delete".equals(type)) {
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entity),
                        Arrays.stream(data).map(DynamicObject::getPkValue).toArray());
            } else if (!"donothing".equals(type)) {
                SaveServiceHelper.save(data);
            }
        }
    }
}
