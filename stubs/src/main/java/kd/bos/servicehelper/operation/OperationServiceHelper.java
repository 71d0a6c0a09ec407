// Stand-in for the kd.bos platform: runs an entity operation on stored objects.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        throw new UnsupportedOperationException("stand-in: OperationServiceHelper.executeOperate");
    }
}
