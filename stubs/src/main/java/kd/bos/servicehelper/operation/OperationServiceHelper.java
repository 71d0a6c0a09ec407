// Stand-in for the kd.bos platform: runs an entity operation on stored objects.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Operations;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        return Operations.execute(operationKey, entityNumber,
                BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entityNumber)), option);
    }
}
