// Stand-in for the host platform: the caller's context (user, org, tenant, language) taken from the scenario.
package kd.bos.context;

import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.Scenario;

public class RequestContext {
    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();

    private final JSONObject values;

    public RequestContext(JSONObject values) {
        this.values = values == null ? new JSONObject() : values;
    }

    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        // When no context is installed on the thread, this stub builds a new one from the
        // scenario's "context" section on every call, unlike the platform, which returns the
        // context installed for the running request; values set on such a fresh object, like a
        // trace id, are lost by the next call.
        return rc != null ? rc : new RequestContext(Scenario.section("context"));
    }

    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    /** Installs a copy of the given context on this thread. */
    public static RequestContext copyAndSet(RequestContext rc) {
        RequestContext copy = new RequestContext((JSONObject) rc.values.clone());
        set(copy);
        return copy;
    }

    public String getUserId() {
        return values.getString("userId");
    }

    public String getTraceId() {
        // An unset trace id reads as the fixed "trace1" in this stub, while the platform's context
        // carries the trace id of the running request.
        return values.getString("traceId") == null ? "trace1" : values.getString("traceId");
    }

    public void setTraceId(String traceId) {
        values.put("traceId", traceId);
    }

    public long getCurrUserId() {
        Long id = values.getLong("userId");
        return id == null ? 0L : id;
    }

    public String getUserName() {
        return values.getString("userName");
    }

    public long getOrgId() {
        Long id = values.getLong("orgId");
        return id == null ? 0L : id;
    }

    public String getTenantId() {
        return values.getString("tenantId");
    }

    public String getAccountId() {
        return values.getString("accountId");
    }

    public String getQueryString() {
        return values.getString("queryString");
    }

    public String getLang() {
        return values.getString("lang");
    }
}
