/*
 * Forwards requests to the cloud service over HTTP instead of running them here. The request is
 * posted as JSON to the sync or async path through Utils.api2PostRequest, using the stored Config.
 * Each call, whether it succeeds or fails, also saves a local Task record through TaskDao.
 */
package kd.ai.aicc.core.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.ai.aicc.core.Constant;
import kd.ai.aicc.core.IClient;
import kd.ai.aicc.core.RequestParameter;
import kd.ai.aicc.core.TaskResult;
import kd.ai.aicc.core.TaskStatusEnum;
import kd.ai.aicc.core.Utils;
import kd.ai.aicc.core.dao.ConfigDao;
import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.core.domain.Config;
import kd.ai.aicc.core.domain.Task;
import kd.bos.util.StringUtils;

public class RemoteClient implements IClient {
    /**
     * Both paths are appended to the configured server URL by Utils.api2PostRequest.
     */
    public static final String ASYNC_SERVICE = "/kapi/v2/aicc/service/async";

    public final static String SYNC_SERVICE = "/kapi/v2/aicc/service/sync";

    @Override
    public TaskResult syncService(RequestParameter requestParameter) {
        return callService(requestParameter, false);
    }

    @Override
    public TaskResult asyncService(RequestParameter requestParameter) {
        return callService(requestParameter, true);
    }

    private TaskResult callService(RequestParameter requestParameter, boolean isAsync) {
        Config config = ConfigDao.getConfig();
        String requestBodyStr = JSON.toJSONString(requestParameter);

        // 访问云上aicc api拿到模型调用结果
        Map<String, Object> result = Utils.api2PostRequest(config, isAsync ? ASYNC_SERVICE : SYNC_SERVICE, requestBodyStr);

        // 组装任务结果
        // errorCode 为0时，data内为任务结果
        if (Constant.OK.equals(result.get(Constant.RESULT_ERROR_CODE))) {
            // On success the data object is mapped onto TaskResult by field name.
            JSONObject jsonObject = (JSONObject) result.get(Constant.RESULT_DATA);
            TaskResult taskResult = jsonObject.toJavaObject(TaskResult.class);

            // 这里无论是同步还是异步调用，返回的id都是表示云端任务id
            Task task = TaskDao.convert2Task(taskResult.getId(), requestParameter, isAsync);
            // Only sync calls copy the status and result into the local task, so an async task is
            // saved with just the cloud id and the request.
            if (!isAsync) {
                // A blank status leaves the task with whatever status convert2Task gave it.
                if (StringUtils.isNotEmpty(taskResult.getStatus())) {
                    TaskStatusEnum statusEnum = TaskStatusEnum.parse(taskResult.getStatus());
                    task.setStatusEnum(statusEnum);
                }
                task.setResult(taskResult.getResult());
            }

            // After the local save, the cloud result goes back to the caller unchanged.
            TaskDao.saveTask(task);
            return taskResult;
        } else {
            // A failed call has no cloud task id, so a new local id is generated for the failure
            // record.
            Task task = TaskDao.convert2Task(TaskDao.genTaskID(), requestParameter, isAsync);
            task.setStatusEnum(TaskStatusEnum.FAILED);
            String code = (String)result.get(Constant.RESULT_ERROR_CODE);
            String errMsg = (String)result.get(Constant.RESULT_MESSAGE);
            // For example, code E1 with message timeout is stored as errorcode=E1 error
            // message=timeout.
            task.setErrMsg(String.format("errorcode=%s error message=%s", code, errMsg));
            TaskDao.saveTask(task);

            // The caller gets the local id, FAILED status, and the error code and message from the
            // HTTP layer or the cloud reply.
            TaskResult failedResult = new TaskResult();
            failedResult.setId(task.getId());
            failedResult.setStatus(TaskStatusEnum.FAILED.getValue());
            failedResult.setErrCode(code);
            failedResult.setErrMsg(errMsg);
            return failedResult;
        }
    }

}
