/*
 * Reports the deployment mode; getDeployMethod always returns PRIVATE_CLOUND, which it sets on the
 * first call.
 */
package kd.ai.aicc.core;

public enum DeployMethod {
    PUBLIC_CLOUND_CLIENT, PUBLIC_CLOUND_SERVER, PRIVATE_CLOUND;

    private static DeployMethod deployMethod = null;

    public static DeployMethod getDeployMethod() {
        if (deployMethod == null) {
            deployMethod = PRIVATE_CLOUND;
        }
        return deployMethod;
    }
}
