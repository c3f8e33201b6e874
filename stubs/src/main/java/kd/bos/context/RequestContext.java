/*
 * Stand-in for the host platform's request context: one a thread, never null. The tenant comes
 * from the settings stub.tenant.id and stub.tenant.code (system properties).
 */
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private String traceId;

    public static RequestContext get() {
        return CURRENT.get();
    }

    static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    public String getTenantId() {
        return System.getProperty("stub.tenant.id");
    }

    public String getTenantCode() {
        return System.getProperty("stub.tenant.code");
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
