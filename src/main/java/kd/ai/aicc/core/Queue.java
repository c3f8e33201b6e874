/*
 * Holds waiting tasks in one priority queue per service and hands them out round-robin across
 * services. enqueue records the service id in serviceList and fills in a missing service and
 * tenant before queuing; next walks serviceList from where the last call stopped, asking each
 * service for an idle instance and then for its best lockable CREATE task. A task is returned only
 * paired with an instance, and an instance taken without a task is released. currentServiceIndex
 * and serviceList are plain fields shared by enqueue and next.
 */
package kd.ai.aicc.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Service;
import kd.ai.aicc.core.domain.Task;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 任务队列
 * */
public class Queue {
    private static final Log log = LogFactory.getLog(Queue.class);
    /**
     * 一个服务的队列初始size
     */
    public static final int SERVICE_QUEUE_INIT_SIZE = 100;

    /**
     * 按照业务服务分离，一个服务有一个独立的队列
     */
    private final Map<Long, PriorityBlockingQueue<Task>> serviceQueueMap = new ConcurrentHashMap<>();

    /**
     * 当前处理服务的索引
     */
    private int currentServiceIndex = 0;

    /**
     * Service ids in first-enqueue order; the scan in enqueue keeps each id once, and this order
     * is the round-robin order.
     */
    private final List<Long> serviceList = new ArrayList<>(50);

    /**
     * 初始化
     */
    public void init() {
        // Clears the service list and index but not serviceQueueMap, so queued tasks stay, yet
        // next does not visit their service until a task for it is enqueued again.
        serviceList.clear();
        currentServiceIndex = 0;
        log.info("队列初始化完成");
    }

    /**
     * 任务排序
     */
    public static class TaskCompare implements Comparator<Task> {
        @Override
        public int compare(Task task1, Task task2) {
            /* 先按服务id排序 */
            if (task1.getServiceId() > task2.getServiceId()) {
                return 1;
            }

            if (task1.getServiceId() < task2.getServiceId()) {
                return -1;
            }

            /* 优先级,越小优先级越高 */
            if (task1.getPriority() > task2.getPriority()) {
                return 1;
            }
            if (task1.getPriority() < task2.getPriority()) {
                return -1;
            }

            // 比较创建时间，先创建的优先级高
            return task1.getCreateTime().compareTo(task2.getCreateTime());
        }
    }

    /**
     * 入队
     */
    public void enqueue(Task task) {
        boolean existed = false;
        for (long serviceId : serviceList) {
            if (serviceId == task.getServiceId()) {
                existed = true;
                break;
            }
        }
        if (!existed) {
            serviceList.add(task.getServiceId());
        }

        addTaskQueue(task);
        log.info("服务{}有新任务{}入队", task.getService().getName(), task.getId());
    }

    private void addTaskQueue(Task task) {
        // Filled before queuing so next and its log lines can read the service and tenant from the
        // task.
        if (task.getService() == null) {
            task.setService(DataManager.getInstance().findService(task.getServiceId()));
        }
        if (task.getTenant() == null) {
            task.setTenant(DataManager.getInstance().findTenantById(task.getTenantId()));
        }
        PriorityBlockingQueue<Task> serviceQueue = serviceQueueMap.computeIfAbsent(task.getServiceId(),
                k -> new PriorityBlockingQueue<>(SERVICE_QUEUE_INIT_SIZE, new TaskCompare()));
        serviceQueue.put(task);
    }

    /**
     * 出队,有可能为null
     * 从多个服务中轮询出一个可用任务
     *
     * @return 可用任务
     */
    public Task next() {
        if (serviceList.isEmpty()) {
            return null;
        }

        Task task = null;
        // Resets to 0 when the list is shorter than the saved index.
        currentServiceIndex = currentServiceIndex < serviceList.size() ? currentServiceIndex : 0;

        /* 轮询所有服务列表，直到找到任务或转完一圈 */
        int startIndex = currentServiceIndex;
        do {
            long serviceId = serviceList.get(currentServiceIndex);
            Service service = DataManager.getInstance().findService(serviceId);
            if (service != null) {
                task = findTask(service);
            }

            /* 轮询 */
            ++currentServiceIndex;
            currentServiceIndex = currentServiceIndex < serviceList.size() ? currentServiceIndex : 0;

        } while (task == null && currentServiceIndex != startIndex);

        if (task != null) {
            log.info("找到服务{}的可执行任务{}运行在服务实例{}", task.getService().getName(), task.getId(), task.getInstance().getName());
        } else {
            log.info("没有可执行的任务");
        }

        return task;
    }

    /**
     * 查找一个有效的任务
     */
    private Task findTask(Service service) {
        Task task = null;
        Instance atInstance = null;

        try {
            PriorityBlockingQueue<Task> serviceQueue = serviceQueueMap.get(service.getId());
            if (serviceQueue == null || serviceQueue.isEmpty()) {
                log.info("服务{}没有任务等待执行", service.getName());
                return task;
            }

            log.info("服务{}有{}个任务等待执行", service.getName(), serviceQueue.size());

            /* 先找出一个服务实例 */
            atInstance = service.findIdleInstance();
            if (atInstance == null) {
                return task;
            }

            /* 找出优先级最高且没有被上锁的任务 */
            task = serviceQueue.poll();
            while (task != null) {
                if (TaskStatusEnum.CREATE == task.getStatusEnum()
                        && task.lockTask()) {
                    break;
                }
                task = serviceQueue.poll();
            }

            if (task != null) {
                task.setInstance(atInstance);
            }
        } catch (KDBizException exp) {
            log.error(exp.getMessage(), exp);
            // A polled task whose lock failed goes back to its queue, and the instance is released.
            if (task != null) {
                addTaskQueue(task);
                task = null;
            }
        } finally {
            // An instance taken but not paired with a task is given back.
            if (atInstance != null && task == null) {
                atInstance.releaseResource();
            }
        }

        return task;
    }

}
