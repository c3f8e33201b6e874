package kd.ai.aicc.core.domain;

/**
 * A tenant of the service centre: its cloud tenant id and product instance code bind it to an
 * installation, and buyQPS is the rate it bought.
 */
public class Tenant {
    private long id;
    private String name;
    private String cqTenantId;
    private String prodInstId;
    private int buyQPS;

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

    public String getCqTenantId() {
        return cqTenantId;
    }

    public void setCqTenantId(String cqTenantId) {
        this.cqTenantId = cqTenantId;
    }

    public String getProdInstId() {
        return prodInstId;
    }

    public void setProdInstId(String prodInstId) {
        this.prodInstId = prodInstId;
    }

    public int getBuyQPS() {
        return buyQPS;
    }

    public void setBuyQPS(int buyQPS) {
        this.buyQPS = buyQPS;
    }
}
