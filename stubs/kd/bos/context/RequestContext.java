// Stand-in for the host platform's RequestContext: the thread's user, language, account and tenant.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();

    private String userId = "1";
    private String lang = "zh_CN";
    private String accountId = "acct_1";
    private String tenantId = "tenant_1";
    private String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            CURRENT.set(rc);
        }
        return rc;
    }

    public static RequestContext create() {
        RequestContext current = get();
        RequestContext rc = new RequestContext();
        rc.userId = current.userId;
        rc.lang = current.lang;
        rc.accountId = current.accountId;
        rc.tenantId = current.tenantId;
        CURRENT.set(rc);
        return rc;
    }

    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getLang() {
        return lang;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTraceId() {
        return traceId;
    }
}
