/*
 * Runs AI service requests in the local process. Each call stores the request as a Task through
 * TaskDao and hands it to the singleton Dispatcher. syncService then blocks the caller on a latch
 * from SyncTaskLockManager until the task id is released or 180 seconds pass, and then reads the
 * stored result. asyncService returns at once with the task id and an OK code.
 */
package kd.ai.aicc.core.client;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.ai.aicc.core.Constant;
import kd.ai.aicc.core.Dispatcher;
import kd.ai.aicc.core.IClient;
import kd.ai.aicc.core.RequestParameter;
import kd.ai.aicc.core.TaskResult;
import kd.ai.aicc.core.TaskStatusEnum;
import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.core.domain.Task;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LocalClient implements IClient {
    private final static Log log = LogFactory.getLog(LocalClient.class);

    /**
     * Counted in seconds because latch.await is called with TimeUnit.SECONDS.
     */
    public static final int SYNC_TASK_WAIT_TIMEOUT = 3 * 60; // 超时时间（秒）

    @Override
    public TaskResult syncService(RequestParameter requestParameter) {
        Dispatcher dispatcher = Dispatcher.getInstance();
        long taskId = getTaskId(requestParameter);

        Task task = TaskDao.saveRequestAsTask(taskId, requestParameter, false);
        // The latch is registered before dispatch, so a task that ends at once still releases it.
        CountDownLatch latch = SyncTaskLockManager.genTaskLatch(task.getId());
        dispatcher.newSyncTask(task);

        // 任务执行的结果
        TaskResult taskResult = new TaskResult();
        taskResult.setId(taskId);
        try {
            // 锁住线程，等待结果返回
            // 等待超时时间
            boolean success = latch.await(SYNC_TASK_WAIT_TIMEOUT, TimeUnit.SECONDS);
            if (success) {
                // 从数据库中获取结果
                List<TaskResult> resultList = TaskDao.queryTaskResult(new long[]{task.getId()});
                // A release with no stored result row is reported as a task data error.
                if (resultList.isEmpty()) {
                    ErrorCode errorCode = Constant.taskDataError(task.getId());
                    taskResult.setErrCode(errorCode.getCode());
                    taskResult.setErrMsg(errorCode.getMessage());
                } else {
                    // The stored result replaces the placeholder object, so its id, status and
                    // fields all come from the database.
                    taskResult = resultList.get(0);
                }
            } else {
                // On timeout the task row is marked TIMEOUT, and the caller gets that status along
                // with a timeout error code.
                task.setStatusEnum(TaskStatusEnum.TIMEOUT);
                TaskDao.updateStatus(task);
                taskResult.setStatus(TaskStatusEnum.TIMEOUT.getValue());
                ErrorCode errorCode = Constant.syncTaskTimeOutError(String.valueOf(task.getId()));
                taskResult.setErrCode(errorCode.getCode());
                taskResult.setErrMsg(errorCode.getMessage());
            }
        } catch (InterruptedException e) {
            log.error(e);
            // Restores the interrupt flag so code above this call can still see that the thread
            // was interrupted.
            Thread.currentThread().interrupt();
            ErrorCode errorCode = Constant.internalError(e.getMessage());
            taskResult.setErrCode(errorCode.getCode());
            taskResult.setErrMsg(errorCode.getMessage());
        }

        return taskResult;
    }

    private long getTaskId(RequestParameter requestParameter) {
        // A non-zero task id from the caller's context is reused. A missing context or id 0 gets a
        // newly generated id.
        if (requestParameter.getContext() == null || requestParameter.getContext().getTaskId() == 0) {
            return TaskDao.genTaskID();
        } else {
            return requestParameter.getContext().getTaskId();
        }
    }

    @Override
    public TaskResult asyncService(RequestParameter requestParameter) {
        Dispatcher dispatcher = Dispatcher.getInstance();
        long taskId = getTaskId(requestParameter);
        Task task = TaskDao.saveRequestAsTask(taskId, requestParameter, true);
        // No latch is registered here, so no thread waits for this task.
        dispatcher.newASyncTask(task);

        TaskResult taskResult = new TaskResult();
        taskResult.setId(task.getId());
        taskResult.setErrCode(Constant.OK);
        return taskResult;
    }

}
