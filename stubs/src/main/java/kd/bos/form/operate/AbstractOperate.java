// Stand-in for the kd.bos platform: base of operations, known by their key.
package kd.bos.form.operate;

public abstract class AbstractOperate {
    private String operateKey;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }
}
