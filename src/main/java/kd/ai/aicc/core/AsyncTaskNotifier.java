/*
 * Records, per task id, which microservice method should receive a task's result, and later
 * delivers results there. setAsyncNotifyService writes the target and the caller's trace id to the
 * app cache as JSON under a key built from the task id. notifyTaskResult and Notifier read that
 * entry back, and notifyResult converts results to string maps and invokes the stored method.
 * Removing the cache entry is what ends further deliveries for a task.
 */
package kd.ai.aicc.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.aicc.core.dao.TaskDao;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class AsyncTaskNotifier {

	private static final Log log = LogFactory.getLog(AsyncTaskNotifier.class);

	public static final String NOTIFIER_THREAD_POOL_NAME = "ai-aicc-notify-threadpool";
	/**
	 * Shared by notifyTaskResult and notifyTasks; every pooled delivery runs here instead of on
	 * the caller's thread.
	 */
	private static final ThreadPool threadPool = ThreadPools.newCachedThreadPool(NOTIFIER_THREAD_POOL_NAME,1,5,
			Constant.APP_ID);

	private AsyncTaskNotifier() {
	}

	public static void setAsyncNotifyService(long taskId, Map<String, String> contextMap) {
		// Registration needs all four target fields non-empty; with a null map or any field
		// missing nothing is cached, so this task never gets a callback.
		if (contextMap != null && StringUtils.isNotEmpty(contextMap.get(Constant.CONTEX_KEY_NOTIFY_MS_CLOUDID))
				&& StringUtils.isNotEmpty(contextMap.get(Constant.CONTEX_KEY_NOTIFY_MS_APPID))
				&& StringUtils.isNotEmpty(contextMap.get(Constant.CONTEX_KEY_NOTIFY_MS_SERVICE_NAME))
				&& StringUtils.isNotEmpty(contextMap.get(Constant.CONTEX_KEY_NOTIFY_MS_METHOD_NAME))) {
			JSONObject serviceObj = new JSONObject();
			serviceObj.put(Constant.CONTEX_KEY_NOTIFY_MS_CLOUDID, contextMap.get(Constant.CONTEX_KEY_NOTIFY_MS_CLOUDID));
			serviceObj.put(Constant.CONTEX_KEY_NOTIFY_MS_APPID, contextMap.get(Constant.CONTEX_KEY_NOTIFY_MS_APPID));
			serviceObj.put(Constant.CONTEX_KEY_NOTIFY_MS_SERVICE_NAME, contextMap.get(Constant.CONTEX_KEY_NOTIFY_MS_SERVICE_NAME));
			serviceObj.put(Constant.CONTEX_KEY_NOTIFY_MS_METHOD_NAME, contextMap.get(Constant.CONTEX_KEY_NOTIFY_MS_METHOD_NAME));
			// 获取当前请求的rid,回调的时候再注册到回调的线程中.
			serviceObj.put(Constant.CONTEX_KEY_NOTIFY_MS_TRACE_ID, RequestContext.get().getTraceId());
			CacheHelper.putString(buildKey(taskId), serviceObj.toJSONString());

			// Wakes the batch poller if it is waiting, so its next round starts early instead of
			// after the full wait.
			if (DeployMethod.PUBLIC_CLOUND_CLIENT == DeployMethod.getDeployMethod()) {
				BatchQueryService.getInstance().newAsyncTask();
			}
		}
	}

	/**
	 * 单个回调,已进行流式和非流式的判断，对于非流式的返回已删除空间中的临时key
	 * @param taskResult
	 */
	public static void notifyTaskResult(TaskResult taskResult) {
		if(taskResult == null) {
			return ;
		}
		String cacheKey = buildKey(taskResult.getId());
		String msInfoJson = CacheHelper.getString(cacheKey);
		// An empty lookup means no target is registered, for example because a final delivery
		// already removed the key, and the result is dropped.
		if(StringUtils.isNotEmpty(msInfoJson))  {
			JSONObject mserviceInfo = JSON.parseObject(msInfoJson);
			List<TaskResult> data = new ArrayList<TaskResult>(1);
			data.add(taskResult);

			// A stream chunk that is not DONE is sent on the calling thread and keeps the key for
			// later chunks; the DONE chunk or a non-stream result removes the key before the
			// pooled send, so a repeat call for that id finds nothing.
			if(taskResult.isStream() && !Constant.DONE.equals(taskResult.getResult())) {
				notifyResult(data, mserviceInfo);
			}else {
				CacheHelper.removeKey(cacheKey);
				threadPool.execute(()-> notifyResult(data, mserviceInfo));
			}
		}
	}

	private static String buildKey(long taskId) {
		return Constant.TASK_MS_PREFIX + taskId;
	}

	public static void notifyTasks(List<Long> notifyTaskList) {
		threadPool.execute(new Notifier(notifyTaskList));

	}

	/**
	 * Groups ids by their exact cached JSON text, so tasks share one call only when target and
	 * trace id both match, then reloads each group's results through TaskDao.
	 */
	public static class Notifier implements Runnable {

		private final List<Long> taskList;

		public Notifier(List<Long> taskList) {
			this.taskList = taskList;
		}

		@Override
		public void run() {
			Map<String, List<Long>> serviceDataMap = new HashMap<>();
			for (long taskId : taskList) {
				String key = buildKey(taskId);
				String msInfo = CacheHelper.getString(key);
				if (StringUtils.isNotEmpty(msInfo)) {
					// Removing the key while grouping means an id repeated in the list is found
					// only once.
					CacheHelper.removeKey(key);
					List<Long> serviceTaskList = serviceDataMap.computeIfAbsent(msInfo, k -> new ArrayList<>());
					serviceTaskList.add(taskId);
				}
			}
			for (Map.Entry<String, List<Long>> entry : serviceDataMap.entrySet()) {
				JSONObject msObj = JSON.parseObject(entry.getKey());
				List<Long> taskIdList = entry.getValue();
				long[] idArray = new long[taskIdList.size()];
				int i = 0;
				for (long id : taskIdList) {
					idArray[i++] = id;
				}
				List<TaskResult> results = TaskDao.queryTaskResult(idArray);
				notifyResult(results, msObj);
			}
		}
	}

	/**
	 * Id, stream flag and sequence number go through String.valueOf; the whole list is the single
	 * argument of the remote method.
	 */
	public static void notifyResult(List<TaskResult> results, JSONObject mserviceInfo) {
		String cloudId = mserviceInfo.getString(Constant.CONTEX_KEY_NOTIFY_MS_CLOUDID);
		String appId = mserviceInfo.getString(Constant.CONTEX_KEY_NOTIFY_MS_APPID);
		String serviceName = mserviceInfo.getString(Constant.CONTEX_KEY_NOTIFY_MS_SERVICE_NAME);
		String methodName = mserviceInfo.getString(Constant.CONTEX_KEY_NOTIFY_MS_METHOD_NAME);
		String traceId = mserviceInfo.getString(Constant.CONTEX_KEY_NOTIFY_MS_TRACE_ID);

		List<Map<String, String>> data = new ArrayList<>(results.size());
		for (TaskResult result : results) {
			Map<String, String> resultMap = new HashMap<>();
			resultMap.put(Constant.RESULT_ID, String.valueOf(result.getId()));
			resultMap.put(Constant.RESULT_STATUS, result.getStatus());
			resultMap.put(Constant.RESULT_RESULT, result.getResult());
			resultMap.put(Constant.RESULT_ERROR_CODE, result.getErrCode());
			resultMap.put(Constant.RESULT_MESSAGE, result.getErrMsg());
			resultMap.put(Constant.RESULT_STREAM, String.valueOf(result.isStream()));
			resultMap.put(Constant.RESULT_STREAM_SEQNO, String.valueOf(result.getStreamSeqNO()));
			data.add(resultMap);
		}
		// Failures in binding or in the remote call are only logged; a key removed earlier is not
		// put back, so the delivery is not retried.
		try {
			if(StringUtils.isNotEmpty(traceId)) {
				RequestContext rc = RequestContext.get();
				rc.setTraceId(traceId);
				RequestContextThreadBinder.bind(rc);
			}
			DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, new Object[] { data });
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}

	}
}
