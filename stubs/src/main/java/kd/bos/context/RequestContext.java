package kd.bos.context;

import java.util.UUID;

/**
 * Stand-in for the platform's request context: one tenant for the whole process.
 */
public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public String getTenantId() {
        return "tenant";
    }

    public String getTraceId() {
        return traceId;
    }
}
