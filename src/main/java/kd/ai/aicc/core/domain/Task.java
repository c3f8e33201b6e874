/*
 * Carries one service call through its life: the request body, the chosen service, tenant and
 * instance, the status, timestamps, and the result or error. The setters for the three linked
 * objects also copy their ids, while the id setters leave the objects alone. A task built from ids
 * alone therefore has ids but no objects. lockTask and releaseLock take and drop a shared lock
 * keyed by TASK_LOCK_FLAG plus the id, so the id must be set before either is called.
 */
package kd.ai.aicc.core.domain;

import java.util.Date;

import kd.ai.aicc.core.Constant;
import kd.ai.aicc.core.DistributeLocker;
import kd.ai.aicc.core.TaskStatusEnum;

/**
 * One call of a service. Setting the service, tenant or instance also sets its id, since the queue
 * reads the ids.
 */
public class Task {
    /**
     * The id also forms the lock key, so changing it between lockTask and releaseLock would
     * release a different key from the one taken.
     */
    private long id;
    private long serviceId;
    private long tenantId;
    private long instanceId;
    private Service service;
    private Tenant tenant;
    private Instance instance;
    private int priority;
    private Date createTime;
    private Date lastUpdateTime;
    private TaskStatusEnum statusEnum;
    private boolean stream;
    /**
     * stream and asyncTask are separate flags; in the tests, stream tasks are also sent through
     * asyncService.
     */
    private boolean asyncTask;
    private String requestBody;
    private String result;
    private String errCode;
    private String errMsg;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getServiceId() {
        return serviceId;
    }

    public void setServiceId(long serviceId) {
        this.serviceId = serviceId;
    }

    public long getTenantId() {
        return tenantId;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public long getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(long instanceId) {
        this.instanceId = instanceId;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
        // A null service clears the object but keeps the previous serviceId; setTenant and
        // setInstance treat null the same way.
        if (service != null) {
            this.serviceId = service.getId();
        }
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
        if (tenant != null) {
            this.tenantId = tenant.getId();
        }
    }

    public Instance getInstance() {
        return instance;
    }

    public void setInstance(Instance instance) {
        this.instance = instance;
        if (instance != null) {
            this.instanceId = instance.getId();
        }
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public TaskStatusEnum getStatusEnum() {
        return statusEnum;
    }

    public void setStatusEnum(TaskStatusEnum statusEnum) {
        this.statusEnum = statusEnum;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public boolean isAsyncTask() {
        return asyncTask;
    }

    public void setAsyncTask(boolean asyncTask) {
        this.asyncTask = asyncTask;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    /**
     * Returns false when another caller holds the task already.
     */
    public boolean lockTask() {
        // A true result must be followed by releaseLock, whether the work succeeds or fails, or
        // the task stays locked.
        return DistributeLocker.lock(Constant.TASK_LOCK_FLAG + id);
    }

    public void releaseLock() {
        DistributeLocker.releaseLock(Constant.TASK_LOCK_FLAG + id);
    }
}
