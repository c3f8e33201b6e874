/*
 * Tests the task queue's ordering across services and the task lock under contention. The first
 * test enqueues four tasks of two services and expects next to take the services in turn. Within
 * one service, a smaller priority number goes first, and at equal priority the earlier create time
 * does. Once the queue is drained, next gives null. The second test has four threads race on
 * lockTask of one fresh task, 5000 times, and expects exactly one winner each time.
 */
package kd.ai.aicc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

import example.AiccExample;
import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.core.domain.Task;

class QueueTest {

    /**
     * Builds a task in the CREATE state that is not saved, with a fresh id from TaskDao.genTaskID,
     * so tasks that share every other field are still told apart by id.
     */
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
        // lowPriority has the oldest create time (1000) but priority 5, so it comes after both
        // priority-1 tasks of service A; older (2000) and newer (4000) share priority 1 and are
        // ordered by create time.
        Task lowPriority = task(serviceA, 5, 1000);
        Task older = task(serviceA, 1, 2000);
        Task otherService = task(serviceB, 1, 3000);
        Task newer = task(serviceA, 1, 4000);

        Queue queue = new Queue();
        queue.init();
        for (Task task : new Task[] { lowPriority, older, otherService, newer }) {
            queue.enqueue(task);
        }
        // Expected order A, B, A, A: service B's only task comes between A's two priority-1 tasks,
        // and A's priority-5 task comes last, after B has nothing left.
        for (Task expected : new Task[] { older, otherService, newer, lowPriority }) {
            assertEquals(expected.getId(), queue.next().getId());
        }
        assertNull(queue.next());
    }

    @Test
    void ofCallersLockingOneTaskAtOnceOnlyOneHoldsIt() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        // A fresh task each round gives a rare interleaving, in which two callers both get the
        // lock, many chances to show; the round number in the message tells which round failed.
        for (int round = 0; round < 5000; round++) {
            Task task = task(1, 1, 0);
            // The barrier holds all four callers until each has arrived, so their lockTask calls
            // start together instead of one after another as the pool picks them up.
            CyclicBarrier together = new CyclicBarrier(4);
            List<Future<Boolean>> locks = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                locks.add(pool.submit(() -> {
                    together.await();
                    return task.lockTask();
                }));
            }
            int held = 0;
            for (Future<Boolean> lock : locks) {
                held += lock.get() ? 1 : 0;
            }
            assertEquals(1, held, "round " + round);
        }
        pool.shutdownNow();
    }
}
