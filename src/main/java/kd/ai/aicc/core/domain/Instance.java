/*
 * Holds one endpoint of a service as loaded from its saved row and builds its URL from the parts.
 * Its load is kept in a counter shared under INSTANCE_RUNNING_TASKCOUNT plus the id, not in a
 * field. requestResource and releaseResource each move that counter by one and must be paired by
 * the caller. taskCount and idleCount read the same counter, so they count slots taken by any
 * caller that shares it.
 */
package kd.ai.aicc.core.domain;

import kd.ai.aicc.core.AuthorizationType;
import kd.ai.aicc.core.Constant;
import kd.ai.aicc.core.DistributeCounter;

/**
 * One deployed endpoint of a service. Its running-task count lives in the shared counter
 * INSTANCE_RUNNING_TASKCOUNT + id, so every node sees the same load.
 */
public class Instance {
    private long id;
    private String name;
    private String protocol;
    private String host;
    private int port;
    private String contextUrl;
    /**
     * The slot limit that idleCount measures against; the example saves 2, and a test saves 1 to
     * make a task wait.
     */
    private int maxParallel;
    private AuthorizationType authType;
    private String clientId;
    private String secretKey;
    private String proxyUserSecretKey;
    private long serviceId;
    /**
     * The object and serviceId are separate fields: setService does not update serviceId.
     */
    private Service service;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getContextUrl() {
        return contextUrl;
    }

    public void setContextUrl(String contextUrl) {
        this.contextUrl = contextUrl;
    }

    public int getMaxParallel() {
        return maxParallel;
    }

    public void setMaxParallel(int maxParallel) {
        this.maxParallel = maxParallel;
    }

    public AuthorizationType getAuthType() {
        return authType;
    }

    public void setAuthType(AuthorizationType authType) {
        this.authType = authType;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getProxyUserSecretKey() {
        return proxyUserSecretKey;
    }

    public void setProxyUserSecretKey(String proxyUserSecretKey) {
        this.proxyUserSecretKey = proxyUserSecretKey;
    }

    public long getServiceId() {
        return serviceId;
    }

    public void setServiceId(long serviceId) {
        this.serviceId = serviceId;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    /**
     * The endpoint URL: http, 127.0.0.1, 8080 and /x give http://127.0.0.1:8080/x.
     */
    public String getUrl() {
        // No separator is added before contextUrl, so it must begin with a slash; the port is
        // printed as a plain number.
        return String.format("%s://%s:%s%s", protocol, host, port, contextUrl);
    }

    public int taskCount() {
        // The shared counter is read on each call, so the count is never cached here.
        return DistributeCounter.getValue(Constant.INSTANCE_RUNNING_TASKCOUNT + id);
    }

    public int idleCount() {
        // Goes below zero when the counter passes maxParallel: maxParallel 1 with 2 running gives
        // -1, and maxParallel 2 with none running gives 2.
        return maxParallel - taskCount();
    }

    /**
     * Takes one slot and returns the running-task count that includes it.
     */
    public int requestResource() {
        // A caller can compare the result with maxParallel. With maxParallel 2 and one task
        // running it returns 2, still within the limit; a further call would return 3.
        return DistributeCounter.addOne(Constant.INSTANCE_RUNNING_TASKCOUNT + id);
    }

    public void releaseResource() {
        // Must follow each requestResource exactly once, or the slot stays counted and idleCount
        // stays lower for good.
        DistributeCounter.subOne(Constant.INSTANCE_RUNNING_TASKCOUNT + id);
    }
}
