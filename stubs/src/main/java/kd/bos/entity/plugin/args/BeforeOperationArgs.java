// Stand-in for the kd.bos platform: arguments before an operation's transaction.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeOperationArgs {

    private DynamicObject[] dataEntities;
    private boolean cancel;

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
