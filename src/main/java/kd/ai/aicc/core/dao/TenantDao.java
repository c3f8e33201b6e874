/*
 * Reads and updates records of the "aicc_tenant" entity through the platform's business-data
 * helpers and turns them into Tenant objects. Both single-record lookups build a list of filters
 * and pass it to findByFilter, which loads at most one record and copies five fields into a
 * Tenant. queryAllTenant loads every enabled record with the same five fields. The class has only
 * static methods and a private constructor, so it is never instantiated.
 */
package kd.ai.aicc.core.dao;

import java.util.ArrayList;
import java.util.List;

import kd.ai.aicc.core.domain.Tenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TenantDao {

    public static final String TENANT_ENTITY_NAME = "aicc_tenant";

    private TenantDao() {
    }

    /**
     * Both filters go into one array, so a record has to match the cqTenantId and the prodInstId
     * together.
     */
    public static Tenant findTenantByCqTenantIdAndProdInstId(String cqTenantId, String prodInstId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(Property.CQTENANTID, "=", cqTenantId));
        filters.add(new QFilter(Property.PRODINSTID, "=", prodInstId));
        return findByFilter(filters);
    }

    public static void updatePrivateTenant(Tenant tenant) {
        // A new object carrying only id, cqTenantId and prodInstId is sent to update, and the id
        // picks which stored record gets the other two values.
        DynamicObject tenantObj = BusinessDataServiceHelper.newDynamicObject(TENANT_ENTITY_NAME);
        tenantObj.set(Property.ID, tenant.getId());
        tenantObj.set(Property.CQTENANTID, tenant.getCqTenantId());
        tenantObj.set(Property.PRODINSTID, tenant.getProdInstId());
        SaveServiceHelper.update(new DynamicObject[]{tenantObj});
    }

    public static Tenant findTenantById(long tenantId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(Property.ID, "=", tenantId));
        return findByFilter(filters);
    }

    public static Tenant findByFilter(List<QFilter> filters) {
        // This projection decides which fields are loaded, and the reads below use only these
        // five, so a new read needs its field added here too.
        String properties = String.format("%s,%s,%s,%s,%s", Property.ID, Property.NAME, Property.CQTENANTID, Property.PRODINSTID, Property.BUYQPS);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(TENANT_ENTITY_NAME, properties, filters.toArray(new QFilter[]{}));
        // loadSingle gives null when no record matches the filters, and that null is passed on, so
        // callers must check for it.
        if (obj == null) {
            return null;
        }
        Tenant tenant = new Tenant();
        tenant.setId(obj.getLong(Property.ID));
        tenant.setName(obj.getString(Property.NAME));
        tenant.setBuyQPS(obj.getInt(Property.BUYQPS));
        tenant.setCqTenantId(obj.getString(Property.CQTENANTID));
        tenant.setProdInstId(obj.getString(Property.PRODINSTID));
        return tenant;
    }

    public static List<Tenant> queryAllTenant() {
        String properties = String.format("%s,%s,%s,%s,%s", Property.ID, Property.NAME, Property.CQTENANTID, Property.PRODINSTID, Property.BUYQPS);
        List<QFilter> filters = new ArrayList<>();
        // Only records whose ENABLE field equals "1" are loaded here; findByFilter adds no such
        // condition, so findTenantById can return a disabled tenant.
        QFilter filterStatus = new QFilter(Property.ENABLE, "=", "1");
        filters.add(filterStatus);
        DynamicObject[] tenantObjs = BusinessDataServiceHelper.load(TENANT_ENTITY_NAME, properties, filters.toArray(new QFilter[]{}));
        // An empty load result yields an empty list, not null.
        List<Tenant> tenants = new ArrayList<>(tenantObjs.length);
        for (DynamicObject obj : tenantObjs) {
            Tenant tenant = new Tenant();
            tenant.setId(obj.getLong(Property.ID));
            tenant.setName(obj.getString(Property.NAME));
            tenant.setBuyQPS(obj.getInt(Property.BUYQPS));
            tenant.setCqTenantId(obj.getString(Property.CQTENANTID));
            tenant.setProdInstId(obj.getString(Property.PRODINSTID));
            tenants.add(tenant);
        }
        return tenants;
    }
}
