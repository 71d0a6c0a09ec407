// Stand-in for the kd.bos platform: outcome of a data upgrade step.
package kd.bos.service.upgrade;

public class UpgradeResult {

    private boolean success;
    private String log;
    private String errorInfo;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getLog() {
        return log;
    }

    public String getErrorInfo() {
        return errorInfo;
    }
}
