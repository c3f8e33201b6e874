/*
 * Stand-in for the host platform's binder: makes a context the calling thread's.
 */
package kd.bos.context;

public class RequestContextThreadBinder {
    private RequestContextThreadBinder() {
    }

    public static void bind(RequestContext rc) {
        RequestContext.set(rc);
    }
}
