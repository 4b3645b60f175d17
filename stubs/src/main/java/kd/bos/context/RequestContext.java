// Stand-in for the platform: tenant, user and trace ids from system properties.
package kd.bos.context;

public class RequestContext {

    /**
     * One instance serves all threads, unlike the platform's context, which is kept per request
     * thread.
     */
    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public static RequestContext getOrCreate() {
        return CONTEXT;
    }

    public String getTenantId() {
        return System.getProperty("kd.tenantid", "tenant");
    }

    public long getCurrUserId() {
        return Long.parseLong(System.getProperty("kd.userid", "1"));
    }

    public String getTraceId() {
        return System.getProperty("kd.traceid", "trace");
    }
}
