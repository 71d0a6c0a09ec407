// Stand-in for the kd.bos platform: the current request (user, org, account, trace id).
package kd.bos.context;

public class RequestContext {
    /**
     * One instance shared by every thread here, whereas the platform's RequestContext.get() gives
     * the current thread's context.
     */
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId;
    private long orgId;
    private String accountId;
    private String traceId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
