/*
 * Polls running asynchronous tasks in a loop on a single-thread pool. Each round takes a
 * distributed lock, so only the holder queries; it loads running task ids, posts them in batches
 * of 100 to the batch query endpoint, saves each result and passes succeeded or failed ids to
 * AsyncTaskNotifier. Between rounds the thread waits up to three seconds on notifyObject, which
 * newAsyncTask cuts short.
 */
package kd.ai.aicc.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import kd.ai.aicc.core.dao.ConfigDao;
import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.core.domain.Config;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class BatchQueryService implements Runnable {

	private static final Log log = LogFactory.getLog(BatchQueryService.class);
	public static final int WAIT_TIME_MS = 3000;
	private static final int BATCH_SIZE = 100;
	private static final String BATCHQUERY_URL = "/kapi/v2/aicc/query/batch";

	private static final String LOCK_KEY = "aicc-BatchQueryService";

	private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("ai-aicc-BatchQueryService-threadpool",
			1, Constant.APP_ID);
	private final AtomicBoolean running = new AtomicBoolean(false);

	private final Object notifyObject = new Object();
	private static BatchQueryService instance = null;

	/**
	 * Synchronized so concurrent first calls all get the same lazily created instance.
	 */
	public static synchronized BatchQueryService getInstance() {
		if (instance == null) {
			instance = new BatchQueryService();
		}
		return instance;
	}

	public void start() {
		if(!running.get()) {
			running.set(true);
			threadPool.execute(this);
			log.info("初始化完成");
		}
	}

	/**
	 * Only clears the flag; the loop ends after its current query, or at the latest when its
	 * current wait of up to WAIT_TIME_MS ends.
	 */
	public void stop() {
		running.set(false);
	}

	public void newAsyncTask() {
		synchronized (notifyObject) {
			notifyObject.notifyAll();
		}
	}
	
	public void query() {
		boolean locked = DistributeLocker.lock(LOCK_KEY);
		// When another holder has the lock this round is skipped.
		if (locked) {
			try {
				Config config = ConfigDao.getConfig();
				long[] taskIdArray = TaskDao.queryRunningAsyncTasks();
				//分批次查询
				splitTasks(taskIdArray,BATCH_SIZE,(data)->queryBatchTasks(config,data));
			}finally{
				DistributeLocker.releaseLock(LOCK_KEY);
			}
		}
	}

	/**
	 * Full batches reuse one array, so the consumer must be done with it when accept returns; e.g.
	 * 250 ids at size 100 give two calls with the shared array and a last fresh 50-element copy,
	 * while 100 or fewer pass the input itself.
	 */
	public void splitTasks(long[]taskIdArray, int batchSize, Consumer<long[]> consumer) {
		if (taskIdArray == null || taskIdArray.length == 0)
			return;
		if (taskIdArray.length <= batchSize) {
			consumer.accept(taskIdArray);
		} else {
			long[] batchTasks = new long[batchSize];
			int batchIndex = 0;
			for (long taskId : taskIdArray) {
				batchTasks[batchIndex++] = taskId;
				if (batchIndex == batchSize) {
					consumer.accept(batchTasks);
					batchIndex = 0;
				}
			}

			if (batchIndex > 0) {
				long[] lastBatchTasks = new long[batchIndex];
				System.arraycopy(batchTasks, 0, lastBatchTasks, 0, batchIndex);
				consumer.accept(lastBatchTasks);
			}
		}
	}

	public void queryBatchTasks(Config config, long[] batchTasks) {
		String requestBodyStr = JSON.toJSONString(batchTasks);
		Map<String, Object> result = Utils.api2PostRequest(config, BATCHQUERY_URL, requestBodyStr);

		// On any code other than OK the batch is skipped without saving anything.
		if (Constant.OK.equals(result.get(Constant.RESULT_ERROR_CODE))) {
			List<Long> notifyTaskList = new ArrayList<>();
			JSONArray array = (JSONArray) result.get(Constant.RESULT_DATA);
			List<TaskResult> taskResultList = array.toJavaList(TaskResult.class);
			for (TaskResult r : taskResultList) {
				// Every result is saved, but only SUCCESS or FAILED, compared ignoring case,
				// triggers a callback.
				TaskDao.updateTaskResult(r);
				if (TaskStatusEnum.SUCCESS.getValue().equalsIgnoreCase(r.getStatus())
						|| TaskStatusEnum.FAILED.getValue().equalsIgnoreCase(r.getStatus())) {
					notifyTaskList.add(r.getId());
				}
			}
			if(!notifyTaskList.isEmpty()){
				AsyncTaskNotifier.notifyTasks(notifyTaskList);
			}
		}
	}

	@Override
	public void run() {
		while (running.get()) {
			try {
				query();
			} catch (Exception e) {
				// A failed round is logged and the next round runs as usual.
				log.error(e.getMessage(), e);
			}
			if (running.get()) {
				synchronized (notifyObject) {
					try {
						notifyObject.wait(WAIT_TIME_MS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						// Ends the loop, so a later start submits it again.
						running.set(false);
						log.error(e.getMessage(),e);
					}
				}
			}
		}
	}

	public boolean isStarted() {
		return this.running.get();
	}
}
