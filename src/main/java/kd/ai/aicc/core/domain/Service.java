/*
 * Describes a deployable service and picks one of its instances to handle a request.
 * findIdleInstance goes through the instances in the order loadBalance gives. It skips any
 * instance with no idle capacity, then reserves a slot with requestResource and gives it back if
 * the returned running count goes over that instance's maxParallel. The first instance that keeps
 * its reservation is returned with the slot still held. Null comes back when the list is missing
 * or empty, or when every instance is skipped.
 */
package kd.ai.aicc.core.domain;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class Service {
    private static final Log log = LogFactory.getLog(Service.class);
    private long id;
    private String number;
    private String name;
    private boolean supportStream;
    private String requestSample;
    private String responseSample;
    private List<Instance> instances;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSupportStream() {
        return supportStream;
    }

    public void setSupportStream(boolean supportStream) {
        this.supportStream = supportStream;
    }

    public String getRequestSample() {
        return requestSample;
    }

    public void setRequestSample(String requestSample) {
        this.requestSample = requestSample;
    }

    public String getResponseSample() {
        return responseSample;
    }

    public void setResponseSample(String responseSample) {
        this.responseSample = responseSample;
    }

    public List<Instance> getInstances() {
        return instances;
    }

    public void setInstances(List<Instance> instances) {
        this.instances = instances;
    }

    public Instance findIdleInstance() {
        if (instances == null || instances.isEmpty()) {
            log.warn("service " + name + " 没有部署实例");
            return null;
        }
        for (Instance instance : loadBalance(this.instances)) {
            try {
                // This idle check only filters early, and the limit itself is checked below
                // against the count that the reservation returns.
                if (instance.idleCount() <= 0) {
                    log.info("实例{}繁忙2，当前运行任务数{}", instance.getName(), instance.taskCount());
                    continue;
                }
                int runningTaskCount = instance.requestResource();
                // Example: with maxParallel 4, a returned count of 5 is over the limit and the
                // slot is released, while a count of 4 is accepted.
                if (runningTaskCount > instance.getMaxParallel()) {
                    instance.releaseResource();
                    log.info("实例{}繁忙1，当前运行任务数{}", instance.getName(), instance.taskCount());
                    continue;
                }
                log.info("实例{}可用，当前运行任务数{}", instance.getName(), runningTaskCount);
                return instance;
            } catch (KDBizException e) {
                log.error(e);
            }
        }
        log.warn("服务{}所有实例繁忙", this.getName());
        return null;
    }

    // Orders instances by idle count, most idle first.
    public List<Instance> loadBalance(List<Instance> instanceList) {
        if (instanceList.isEmpty() || instanceList.size() == 1) {
            // Lists with zero or one element come back as the same list object, with no copy made.
            return instanceList;
        }
        Instance[] instanceArray = instanceList.toArray(new Instance[]{});
        // Example: idle counts 3, 0, 5 sort upward to 0, 3, 5 and the reverse below turns them
        // into 5, 3, 0.
        Arrays.sort(instanceArray, Comparator.comparingInt(Instance::idleCount));
        // Arrays.asList is fixed-size and backed by the array, so reverse works in place, but
        // callers cannot add to or remove from the returned list.
        List<Instance> orderList = Arrays.asList(instanceArray);
        Collections.reverse(orderList);
        return orderList;
    }
}
