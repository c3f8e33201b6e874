/*
 * Stand-in for the host platform's life-cycle contract of a plug-in service.
 */
package kd.bos.framework.lifecycle;

public interface Service {
    String getName();

    void start();

    void stop();

    boolean isStarted();
}
