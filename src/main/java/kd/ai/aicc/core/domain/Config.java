/*
 * Plain holder for one configuration record: an id, a public cloud server URL and two secret key
 * strings, each with a getter and a setter and no checks on the values.
 */
package kd.ai.aicc.core.domain;

public class Config {
    private long id;
    private String publicCloudServerUrl;
    private String secretKey;
    private String proxyUserSecretKey;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPublicCloudServerUrl() {
        return publicCloudServerUrl;
    }

    public void setPublicCloudServerUrl(String publicCloudServerUrl) {
        this.publicCloudServerUrl = publicCloudServerUrl;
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
}
