package kd.ai.aicc.core.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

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

/**
 * Forwards requests to the cloud AICC API and keeps a local Task record of every call, whether it
 * succeeds or fails.
 */
public class RemoteClient implements IClient {
    public static final String ASYNC_SERVICE = "/kapi/v2/aicc/service/async";

    public final static String SYNC_SERVICE = "/kapi/v2/aicc/service/sync";

    @Override
    public TaskResult syncService(RequestParameter requestParameter) {
        return callSerice(requestParameter, false);
    }

    @Override
    public TaskResult asyncService(RequestParameter requestParameter) {
        return callSerice(requestParameter, true);
    }

    private TaskResult callSerice(RequestParameter requestParameter, boolean isAsync) {
        Config config = ConfigDao.getConfig();
        // The whole RequestParameter is sent as the JSON body.
        String requestBodyStr = JSON.toJSONString(requestParameter);

        // 访问云上aicc api拿到模型调用结果
        Map<String, Object> result = Utils.api2PostRequest(config, isAsync ? ASYNC_SERVICE : SYNC_SERVICE, requestBodyStr);

        // 组装任务结果
        // errorCode 为0时，data内为任务结果
        if ("0".equals(result.get("errorCode"))) {
            // On success, "data" is expected to be a JSON object holding a TaskResult.
            JSONObject jsonObject = (JSONObject) result.get("data");
            TaskResult taskResult = jsonObject.toJavaObject(TaskResult.class);

            // 这里无论是同步还是异步调用，返回的id都是表示云端任务id
            Task task = TaskDao.convert2Task(taskResult.getId(), requestParameter, isAsync);
            if (!isAsync) {
                // A synchronous call stores the returned status only when one is present, and it
                // always stores the result.
                if (StringUtils.isNotEmpty(taskResult.getStatus())) {
                    TaskStatusEnum statusEnum = TaskStatusEnum.parse(taskResult.getStatus());
                    task.setStatusEnum(statusEnum);
                }
                task.setResult(taskResult.getResult());
            }

            TaskDao.saveTask(task);
            return taskResult;
        } else {
            // A failed call has no cloud id, so the local record gets a newly generated id and
            // FAILED status, and the code and message go into errMsg.
            Task task = TaskDao.convert2Task(TaskDao.genTaskID(), requestParameter, isAsync);
            task.setStatusEnum(TaskStatusEnum.FAILED);
            String code = (String)result.get("errorCode");
            String errMsg = (String)result.get("message");
            task.setErrMsg(String.format("errorcode=%s error message=%s", code, errMsg));
            TaskDao.saveTask(task);

            TaskResult result1 = new TaskResult();
            result1.setId(task.getId());
            result1.setStatus(TaskStatusEnum.FAILED.getValue());
            result1.setErrCode(code);
            result1.setErrMsg(errMsg);
            return result1;
        }
    }

}
