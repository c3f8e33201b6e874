package kd.ai.aicc.core.dao;

import java.util.ArrayList;
import java.util.List;

import kd.ai.aicc.core.domain.Tenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Static helpers over the aicc_tenant entity; not meant to be instantiated.
 */
public class TenantDao {

    public static final String TENANT_ENTITY_NAME = "aicc_tenant";

    private TenantDao() {
    }

    /**
     * Both filters must match; returns null when no tenant has this pair.
     */
    public static Tenant findTenantByCqTenantIdAndProdInstId(String cqTenatId, String prodInstId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("cqtenantid", "=", cqTenatId));
        filters.add(new QFilter("prodinstid", "=", prodInstId));
        return findByFilter(filters);
    }

    /**
     * Only id, cqtenantid and prodinstid are set on the object passed to update; name and buyqps
     * are not copied from the tenant.
     */
    public static void updatePrivateTenant(Tenant tenant) {
        DynamicObject tenantObj = BusinessDataServiceHelper.newDynamicObject(TENANT_ENTITY_NAME);
        tenantObj.set("id", tenant.getId());
        tenantObj.set("cqtenantid", tenant.getCqTenantId());
        tenantObj.set("prodinstid", tenant.getProdInstId());
        SaveServiceHelper.update(new DynamicObject[]{tenantObj});
    }

    public static Tenant findTenantById(long tenantId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id", "=", tenantId));
        return findByFilter(filters);
    }

    /**
     * Unlike queryAllTenant, this adds no enable filter, so a disabled tenant can be returned.
     * Returns null when no row matches.
     */
    public static Tenant findByFilter(List<QFilter> filters) {
        String properties = String.format("%s,%s,%s,%s,%s", "id", "name", "cqtenantid", "prodinstid", "buyqps");
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(TENANT_ENTITY_NAME, properties, filters.toArray(new QFilter[]{}));
        if (obj == null) {
            return null;
        }
        // The same field mapping is repeated in queryAllTenant; keep both in step.
        Tenant tenant = new Tenant();
        tenant.setId(obj.getLong("id"));
        tenant.setName(obj.getString("name"));
        tenant.setBuyQPS(obj.getInt("buyqps"));
        tenant.setCqTenantId(obj.getString("cqtenantid"));
        tenant.setProdInstId(obj.getString("prodinstid"));
        return tenant;
    }

    public static List<Tenant> queryAllTenant() {
        String properties = String.format("%s,%s,%s,%s,%s", "id", "name", "cqtenantid", "prodinstid", "buyqps");
        List<QFilter> filters = new ArrayList<>();
        // Only tenants whose enable field equals "1" are returned; if none match, the list is
        // empty.
        QFilter filterStatus = new QFilter("enable", "=", "1");
        filters.add(filterStatus);
        DynamicObject[] tenentObjs = BusinessDataServiceHelper.load(TENANT_ENTITY_NAME, properties, filters.toArray(new QFilter[]{}));
        List<Tenant> tenants = new ArrayList<>(tenentObjs.length);
        for (DynamicObject obj : tenentObjs) {
            Tenant tenant = new Tenant();
            tenant.setId(obj.getLong("id"));
            tenant.setName(obj.getString("name"));
            tenant.setBuyQPS(obj.getInt("buyqps"));
            tenant.setCqTenantId(obj.getString("cqtenantid"));
            tenant.setProdInstId(obj.getString("prodinstid"));
            tenants.add(tenant);
        }
        return tenants;
    }
}
