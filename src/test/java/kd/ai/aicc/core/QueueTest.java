package kd.ai.aicc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import org.junit.jupiter.api.Test;

import example.AiccExample;
import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.core.domain.Task;

class QueueTest {

    private static Task task(long serviceId, int priority, long createTime) {
        Task task = new Task();
        task.setId(TaskDao.genTaskID());
        task.setServiceId(serviceId);
        task.setPriority(priority);
        task.setCreateTime(new Date(createTime));
        task.setStatusEnum(TaskStatusEnum.CREATE);
        return task;
    }

    @Test
    void servicesTakeTurnsAndSmallerPriorityThenOlderGoesFirst() {
        long serviceA = AiccExample.saveService("a", false);
        long serviceB = AiccExample.saveService("b", false);
        AiccExample.saveInstance(serviceA, 1, AuthorizationType.NONE, 5, null, null, null);
        AiccExample.saveInstance(serviceB, 1, AuthorizationType.NONE, 5, null, null, null);
        Task lowPriority = task(serviceA, 5, 1000);
        Task older = task(serviceA, 1, 2000);
        Task otherService = task(serviceB, 1, 3000);
        Task newer = task(serviceA, 1, 4000);

        Queue queue = new Queue();
        queue.init();
        for (Task task : new Task[] { lowPriority, older, otherService, newer }) {
            queue.enqueue(task);
        }
        for (Task expected : new Task[] { older, otherService, newer, lowPriority }) {
            assertEquals(expected.getId(), queue.next().getId());
        }
        assertNull(queue.next());
    }
}
