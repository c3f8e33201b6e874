/*
 * Checks, on the host that TestHost sets up, that the life-cycle service starts and names itself.
 * The data manager finds a newly saved service only after the change is announced. TaskDao answers
 * status queries in input order and cuts a long error message when storing a result.
 */
package kd.ai.aicc.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import example.AiccExample;
import kd.ai.aicc.core.dao.TaskDao;
import kd.bos.exception.KDBizException;

class StartAndDataTest extends TestHost {
    @Test
    void startSetsTheDispatcherRunning() {
        // A new instance, apart from the one TestHost starts before all tests; its own start must
        // set it running.
        LifeCycleService service = new LifeCycleService();
        service.start();
        assertTrue(service.isStarted());
        assertEquals(Constant.SERVICE_NAME, service.getName());
    }

    @Test
    void serviceSavedAfterStartIsFoundOnceTheChangeIsAnnounced() {
        long serviceId = AiccExample.saveService("late-service", false);
        // Until the change is announced, the data manager still holds what it loaded before, so
        // the new number is not found and the lookup throws instead of giving null.
        assertThrows(KDBizException.class, () -> DataManager.getInstance().findServiceByNumber("late-service"));
        TestHost.dataChanged();
        // The service was saved as "late-service", so this upper-case lookup shows the number
        // matches regardless of letter case.
        assertEquals(serviceId, DataManager.getInstance().findServiceByNumber("LATE-SERVICE").getId());
        assertThrows(KDBizException.class, () -> DataManager.getInstance().findServiceByNumber("no-such-service"));
    }

    @Test
    void taskStatusQueryAnswersInInputOrder() {
        long taskId = TaskDao.genTaskID();
        TaskDao.saveTask(TaskDao.convert2Task(taskId, AiccExample.request(AiccExample.SERVICE_NUMBER, "{}"), true));
        String missing = String.valueOf(TaskDao.genTaskID());
        // A fresh id that was never saved answers NOTEXIST, and the saved task answers its stored
        // status create; the answers keep the order of the ids given, not the order in storage.
        assertArrayEquals(new String[] { "NOTEXIST", "create" },
                TaskDao.queryTaskStatus(new String[] { missing, String.valueOf(taskId) }));
    }

    @Test
    void taskResultUpdateCutsTheMessageTo1024Characters() {
        long taskId = TaskDao.genTaskID();
        TaskDao.saveTask(TaskDao.convert2Task(taskId, AiccExample.request(AiccExample.SERVICE_NUMBER, "{}"), true));
        TaskResult result = new TaskResult();
        result.setId(taskId);
        result.setStatus(TaskStatusEnum.FAILED.getValue());
        // 1500 characters go in, and the stored message reads back as its first 1024.
        result.setErrMsg(String.join("", Collections.nCopies(1500, "e")));
        TaskDao.updateTaskResult(result);
        assertEquals(1024, TaskDao.queryTaskResult(new long[] { taskId }).get(0).getErrMsg().length());
    }
}
