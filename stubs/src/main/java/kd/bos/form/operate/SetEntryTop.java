// Stand-in for the kd.bos platform: the operation moving the current entry row to the top.
package kd.bos.form.operate;

import kd.bos.form.IFormView;
import kd.bos.stub.FormView;

public class SetEntryTop extends FormOperate {
    private final String entryKey;
    private final IFormView view;

    public SetEntryTop(String entryKey, IFormView view) {
        this.entryKey = entryKey;
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public void invokeOperation() {
        setOperateKey("setentrytop");
        ((FormView) view).runOperate(this, "setentrytop", entryKey);
    }
}
