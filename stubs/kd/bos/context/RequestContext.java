// Stand-in for the host platform: the context of the current request, bound to the thread.
package kd.bos.context;

import kd.bos.cache.ThreadCache;
import kd.bos.lang.Lang;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private String accountId = "default";
    private String tenantId = "default";
    private String userId = "0";
    private long orgId;
    private Lang lang = Lang.zh_CN;
    private String client = "web";
    private String loginIP = "127.0.0.1";

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Starts a request for the user on this thread: a new context, and an empty thread cache. */
    public static RequestContext create(String accountId, String tenantId, long userId, long orgId) {
        RequestContext rc = new RequestContext();
        rc.accountId = accountId;
        rc.tenantId = tenantId;
        rc.userId = String.valueOf(userId);
        rc.orgId = orgId;
        set(rc);
        return rc;
    }

    /** Binds the context to this thread, as the host does when a request starts. */
    public static void set(RequestContext rc) {
        CURRENT.set(rc);
        ThreadCache.clear();
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserId() {
        return userId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public long getOrgId() {
        return orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }
}
