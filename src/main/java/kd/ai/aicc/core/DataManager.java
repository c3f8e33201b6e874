/*
 * Keeps in-process copies of all services with their instances, and of all tenants, and reloads
 * each list lazily. Writers call serviceInstanceDataChanged or tenantDataChanged to store the
 * current time in milliseconds under a shared cache key. Each finder first compares that time with
 * the stamp of its own last load and reloads if the cache time is newer, then scans the list in
 * order. init loads both lists up front; getInstance creates the singleton on first use.
 */
package kd.ai.aicc.core;

import java.util.List;

import kd.ai.aicc.core.dao.ServiceDao;
import kd.ai.aicc.core.dao.TenantDao;
import kd.ai.aicc.core.domain.Service;
import kd.ai.aicc.core.domain.Tenant;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;

public class DataManager {
    /**
     * Each key holds a change time as a decimal millisecond string.
     */
    public static final String SERVICE_INSTANCE_DATA_CHANGED = "aicc-service-instance-data-changed";
    public static final String TENANT_DATA_CHANGED = "aicc-tenant-data-changed";
    private DataManager() {
    }

    private static DataManager dataManager = null;


    private List<Service> allServices = null;
    /**
     * Stays 0 until the first load; before then the change checks return true anyway, because the
     * list is still null.
     */
    private long serviceInstanceLastUpdateTime = 0L;
    private long tenantLastUpdateTime = 0L;
    private List<Tenant> allTenants = null;


    public static synchronized DataManager getInstance() {
        if (dataManager == null) {
            dataManager = new DataManager();
        }

        return dataManager;
    }

    public void serviceInstanceDataChanged() {
        // Example: a list loaded at 900 and a change written at 1000 give 1000 > 900, so the next
        // lookup reloads. A change written at 900 or earlier does not trigger a reload.
        CacheHelper.putString(SERVICE_INSTANCE_DATA_CHANGED, String.valueOf(System.currentTimeMillis()));
    }

    public void tenantDataChanged() {
        CacheHelper.putString(TENANT_DATA_CHANGED, String.valueOf(System.currentTimeMillis()));
    }


    /**
     * A missing or empty key counts as no change. A value that is not numeric makes Long.parseLong
     * throw NumberFormatException.
     */
    public synchronized boolean isServiceInstanceChanged() {
        if (allServices == null) {
            return true;
        }
        String changeTimeStr = CacheHelper.getString(SERVICE_INSTANCE_DATA_CHANGED);
        if (StringUtils.isNotEmpty(changeTimeStr)) {
            long changeTime = Long.parseLong(changeTimeStr);
            return changeTime > serviceInstanceLastUpdateTime;
        }
        return false;
    }

    public synchronized boolean isTenantChanged() {
        if (allTenants == null) {
            return true;
        }
        String changeTimeStr = CacheHelper.getString(TENANT_DATA_CHANGED);
        if (StringUtils.isNotEmpty(changeTimeStr)) {
            long changeTime = Long.parseLong(changeTimeStr);
            return changeTime > tenantLastUpdateTime;
        }
        return false;
    }

    public void init() {
        reloadServiceAndInstanceData();
        reloadTenantData();
    }

    public synchronized void reloadServiceAndInstanceData() {
        // The time is taken before the query but stamped only once it succeeds. A change announced
        // while the query runs is later than the stamp and causes one more reload.
        long loadTime = System.currentTimeMillis();
        allServices = ServiceDao.queryAllServiceAndInstances();
        serviceInstanceLastUpdateTime = loadTime;
    }

    /**
     * Returns null when no id matches, whereas findServiceByNumber throws in that case.
     */
    public Service findService(long serviceId) {
        if (isServiceInstanceChanged()) {
            reloadServiceAndInstanceData();
        }
        for (Service service : allServices) {
            if (service.getId() == serviceId) {
                return service;
            }
        }
        return null;
    }

    public Service findServiceByNumber(String serviceNumber) {
        if (isServiceInstanceChanged()) {
            reloadServiceAndInstanceData();
        }
        // The null check runs after any reload, so a null number can still cause a reload before
        // the exception. Matching ignores case, and the first match in list order is returned.
        if (serviceNumber == null) {
            throw new KDBizException(Constant.nullError("serviceNumber"));
        }
        for (Service service : allServices) {
            if (serviceNumber.equalsIgnoreCase(service.getNumber())) {
                return service;
            }
        }
        throw new KDBizException(Constant.serviceDataError(serviceNumber));
    }

    public synchronized void reloadTenantData() {
        // Same ordering as the service reload: the time is taken before the query and stored only
        // after it returns.
        long loadTime = System.currentTimeMillis();
        allTenants = TenantDao.queryAllTenant();
        tenantLastUpdateTime = loadTime;
    }

    /**
     * Both ids are compared ignoring case. A null cqTenantId or prodInstId throws
     * NullPointerException once any tenant is scanned.
     */
    public Tenant findTenantByCqTenantIdAndProdInstId(String cqTenantId, String prodInstId) {
        if (isTenantChanged()) {
            reloadTenantData();
        }
        for (Tenant tenant : allTenants) {
            if (cqTenantId.equalsIgnoreCase(tenant.getCqTenantId()) && prodInstId.equalsIgnoreCase(tenant.getProdInstId())) {
                return tenant;
            }
        }
        return null;
    }

    /**
     * Returns null when no tenant has this id.
     */
    public Tenant findTenantById(long id) {
        if (isTenantChanged()) {
            reloadTenantData();
        }
        for (Tenant tenant : allTenants) {
            if (id == tenant.getId()) {
                return tenant;
            }
        }
        return null;
    }
}
