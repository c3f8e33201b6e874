/*
 * Runs queued AI service tasks on a shared fixed-size thread pool, each as a TaskRunner that calls
 * a service instance over HTTP. A runner first checks a cache stop flag, marks the task RUNNING,
 * builds a JSON POST and then takes either a streaming path or a single-response path. Each
 * outcome is written back through TaskDao and, for async tasks or stream lines, pushed as a
 * TaskResult through AsyncTaskNotifier. However the run ends, the runner frees the task lock and
 * instance slot and tells the Dispatcher the task is done. init must run before executeTask, as
 * the pool starts null.
 */
package kd.ai.aicc.core;

import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.UUID;

import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Task;
import kd.bos.context.RequestContext;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class Executor {
    private static final Log log = LogFactory.getLog(Executor.class);

    /**
     * 线程池名
     */
    public static final String TASK_EXEC_THREAD_POOL_NAME = "ai-aicc-task_exec-threadpool";
    /**
     * 线程池最大线程数
     */
    public static final int TASK_EXEC_MAX_THREAD_NUM = 100;

    /**
     * Shared by all Executor objects; init creates it once, and the null check under synchronized
     * keeps a second init from making another pool.
     */
    private static ThreadPool threadPool = null;

    public synchronized void init() {
        if (threadPool == null) {
            // 创建固定大小的线程池
            threadPool = ThreadPools.newFixedThreadPool(TASK_EXEC_THREAD_POOL_NAME,
                    TASK_EXEC_MAX_THREAD_NUM, Constant.APP_ID);
        }
        log.info("完成初始化");
    }

    public void executeTask(Task task, Instance atInstance) {
        // Hands the work to the pool and returns at once; every runner reuses the shared
        // Utils.httpClient rather than opening its own client.
        threadPool.execute(new TaskRunner(task, atInstance, Utils.httpClient));
    }

    /**
     * One run of one task on one instance; the instance slot and task lock it uses were taken
     * before it was built and are given back in run's finally block.
     */
    public static class TaskRunner implements Runnable {

        private static final Log log = LogFactory.getLog(TaskRunner.class);

        private final Task task;

        private final Instance atInstance;

        private final CloseableHttpClient httpClient;

        public TaskRunner(Task task, Instance atInstance, CloseableHttpClient httpClient) {
            this.task = task;
            this.atInstance = atInstance;
            this.httpClient = httpClient;
        }

        @Override
        public void run() {
            try {
                // before returns false when a stop was asked for, so a stopped task never sends
                // its request.
                if (before()) {
                    running();
                }
            } catch (Exception e) {
                // Anything thrown outside the HTTP calls ends here. The task is stored as FAILED
                // and always notified as an internal error, even when it is not async.
                log.error(e.getMessage(), e);
                ErrorCode errorCode = Constant.internalError(e.getMessage());
                execTaskFailed(errorCode.getCode(), errorCode.getMessage());
                if (!task.isAsyncTask()) {
                    notifyError(errorCode.getCode(), errorCode.getMessage());
                }
            } finally {
                // Runs on success, failure, stop and exception alike, so the task lock and
                // instance slot are not left held and the Dispatcher always learns the task ended.
                releaseResources();
                Dispatcher.getInstance().taskCompleted(task);
            }
        }

        /**
         * Checks the stop flag before any work; a stopped task is stored as STOPPED and a stop
         * notice is sent, otherwise the task is stored as RUNNING on its instance.
         */
        private boolean before() {
            String taskStopKey = Constant.STOP_TASK_PREFIX + task.getId();
            boolean isTaskStopped = Constant.STOP_TASK_FLAG.equals(CacheHelper.getString(taskStopKey));
            if (isTaskStopped) {
                // The flag is removed once honoured so it does not stop a later run that reads the
                // same key.
                CacheHelper.removeKey(taskStopKey);
                task.setStatusEnum(TaskStatusEnum.STOPPED);
                TaskDao.updateStatus(task);
                notifyStopped();
                log.info("task stopped : {}", task.getId());

                return false;
            }

            task.setStatusEnum(TaskStatusEnum.RUNNING);
            task.setInstance(atInstance);

            TaskDao.updateStatus(task);
            return true;
        }

        private void running() {
            log.info("running task : {}", task.getId());

            HttpUriRequest httpRequest = buildRequest();
            // Streaming needs both the task's request and the service's support; when either is
            // missing the task falls back to one response and the cleared stream flag is stored so
            // the task record shows it was not streamed.
            if (task.isStream()
                    && atInstance.getService().isSupportStream()) {
                log.info("execute stream task : {}", task.getId());
                httpStreamExecute(httpRequest);
                log.info("execute stream task : {} done", task.getId());
            } else {
                log.info("execute task : {}", task.getId());
                task.setStream(false);
                TaskDao.updateStreamFlag(task);

                httpExecute(httpRequest);
                log.info("execute task : {} done", task.getId());
            }
        }

        /**
         * Reads the body line by line, forwards each line at once with a rising sequence number,
         * and stores the joined text as the result.
         */
        private void httpStreamExecute(HttpUriRequest httpRequest) {
            try (CloseableHttpResponse httpResponse = httpClient.execute(httpRequest)) {
                int errCode = httpResponse.getStatusLine().getStatusCode();

                HttpEntity entity = httpResponse.getEntity();

                // 检查HTTP响应代码是否指示成功
                if (HttpStatus.SC_OK == errCode) {
                    boolean isContainDONE = false;
                    // Lines are joined with no separator, so the stored result is the streamed
                    // text with its line breaks removed.
                    StringBuilder contentBuffer = new StringBuilder();
                    int seq = 1;

                    boolean isStopped = false;
                    // Decoded as UTF-8, as the other responses are, whatever the platform default.
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), Constant.UTF8))) {
                        String line;

                        String taskStopKey = Constant.STOP_TASK_PREFIX + task.getId();
                        while (null != (line = reader.readLine())) {
                            contentBuffer.append(line);

                            // Example: lines "a", "b" and one containing Constant.DONE go out as
                            // seq 1, seq 2 and a done notice with seq 3; any later lines keep
                            // going out as seq 4 onward.
                            if (isStreamDone(line)) {
                                notifyStreamDone(seq++);
                                isContainDONE = true;
                            } else {
                                notifyStream(line, seq++);
                            }

                            // The cache is read after each line, so a stop takes effect between
                            // lines and lines already sent stay sent.
                            String stopVal = CacheHelper.getString(taskStopKey);
                            if (Constant.STOP_TASK_FLAG.equals(stopVal)) {
                                CacheHelper.removeKey(taskStopKey);
                                isStopped = true;
                                break;
                            }
                        }
                    }

                    if (isStopped) {
                        // A stopped stream keeps the partial text as its result and sends no done
                        // notice.
                        stopTask(contentBuffer.toString());
                    }
                    else {
                        if (!isContainDONE) {
                            // When the body ended with no DONE line, a done notice goes out with
                            // the next number, e.g. seq 3 after two lines, so the receiver still
                            // sees an end.
                            notifyStreamDone(seq);
                        }

                        // needNotify is false because the stream notices already carried the
                        // content, so no second full result is pushed.
                        execTaskSuccess(contentBuffer.toString(), false);
                    }
                } else {
                    String resp = EntityUtils.toString(entity, Constant.UTF8);
                    log.error(resp);

                    // The HTTP status becomes the error code and the raw body becomes the message.
                    execTaskFailed(String.valueOf(errCode), resp);
                }
            } catch (Exception e) {
                log.error(e);
                ErrorCode errorCode = Constant.httpError(httpRequest.getURI().toString(), e.getMessage());
                execTaskFailed(errorCode.getCode(), errorCode.getMessage());
            }
        }

        /**
         * Matches DONE anywhere in the line, not only as the whole line.
         */
        private boolean isStreamDone(String streamLine) {
            return streamLine != null && streamLine.contains(Constant.DONE);
        }

        private void notifyStopped() {
            TaskResult result = new TaskResult();
            result.setId(task.getId());
            result.setErrCode(Constant.USER_STOPPED.getCode());
            result.setErrMsg(Constant.USER_STOPPED.getMessage());
            result.setStatus(TaskStatusEnum.STOPPED.getValue());
            AsyncTaskNotifier.notifyTaskResult(result);
        }

        private void notifyError(String errCode, String errMsg) {
            TaskResult result = new TaskResult();
            result.setId(task.getId());
            result.setErrCode(errCode);
            result.setErrMsg(errMsg);
            result.setStatus(TaskStatusEnum.FAILED.getValue());
            AsyncTaskNotifier.notifyTaskResult(result);
        }

        /**
         * Stream lines carry status RUNNING; only the done notice carries SUCCESS.
         */
        private void notifyStream(String streamLine, int seqNo) {
            TaskResult result = new TaskResult();
            result.setId(task.getId());
            result.setErrCode(Constant.OK);
            result.setStatus(TaskStatusEnum.RUNNING.getValue());
            result.setResult(streamLine);

            result.setStream(true);
            result.setStreamSeqNO(seqNo);

            AsyncTaskNotifier.notifyTaskResult(result);
        }

        private void notifyStreamDone(int seqNo) {
            TaskResult result = new TaskResult();
            result.setId(task.getId());
            result.setErrCode(Constant.OK);
            result.setStatus(TaskStatusEnum.SUCCESS.getValue());
            result.setResult(Constant.DONE);

            result.setStream(true);
            result.setStreamSeqNO(seqNo);

            AsyncTaskNotifier.notifyTaskResult(result);
        }

        /**
         * Reads the whole body before judging it, since the test needs both the status and the
         * body text.
         */
        private void httpExecute(HttpUriRequest httpRequest) {
            try (CloseableHttpResponse httpResponse = httpClient.execute(httpRequest)) {
                int errCode = httpResponse.getStatusLine().getStatusCode();

                HttpEntity entity = httpResponse.getEntity();

                String resp = EntityUtils.toString(entity, Constant.UTF8);

                // 检查HTTP响应代码是否指示成功
                if (HttpStatus.SC_OK == errCode
                        && !resp.toLowerCase().startsWith(Constant.HTML_TAG)) {
                    execTaskSuccess(resp, true);
                } else {
                    log.error(resp);

                    execTaskFailed(String.valueOf(errCode), resp);
                }
            } catch (Exception e) {
                log.error(e);
                ErrorCode errorCode = Constant.httpError(httpRequest.getURI().toString(), e.getMessage());
                execTaskFailed(errorCode.getCode(), errorCode.getMessage());
            }
        }

        /**
         * Gives back what Queue.findTask took: the task lock and the idle-instance slot.
         */
        private void releaseResources() {
            task.releaseLock();
            atInstance.releaseResource();
        }

        /**
         * Stores status and partial result only; no notice is sent here, since the stream lines
         * already went out.
         */
        private void stopTask(String result) {
            task.setStatusEnum(TaskStatusEnum.STOPPED);
            task.setResult(result);

            TaskDao.updateStatus(task);
        }

        /**
         * 任务执行成功
         *
         * @param result  执行结果
         */
        private void execTaskSuccess(String result, boolean needNotify) {
            /* 更新task状态和结果内容 */
            task.setStatusEnum(TaskStatusEnum.SUCCESS);
            task.setErrCode(Constant.OK);
            task.setResult(result);

            TaskDao.updateStatus(task);

            // 通知结果
            if (task.isAsyncTask()
                    && needNotify) {
                // A full result is pushed only for async tasks and only when needNotify is true.
                TaskResult taskResult = new TaskResult();
                taskResult.setId(task.getId());
                taskResult.setErrCode(Constant.OK);
                taskResult.setStatus(TaskStatusEnum.SUCCESS.getValue());
                taskResult.setResult(result);
                AsyncTaskNotifier.notifyTaskResult(taskResult);
            }
        }

        /**
         * 任务执行失败
         *
         * @param errorCode  错误编码
         * @param errMsg  错误信息
         */
        private void execTaskFailed(String errorCode, String errMsg) {
            /* 更新task状态 */
            task.setStatusEnum(TaskStatusEnum.FAILED);
            task.setErrCode(errorCode);
            task.setErrMsg(errMsg);

            TaskDao.updateStatus(task);

            // 通知结果
            if (task.isAsyncTask()) {
                // Sync tasks get no notice here; run's catch block sends one for them itself when
                // the failure comes from outside the HTTP calls.
                notifyError(errorCode, errMsg);
            }
        }

        /**
         * Loads the stored request parameters into the task first, so getRequestBody is filled
         * before it is read.
         */
        private HttpUriRequest buildRequest() {
            TaskDao.queryRequestParameters(task);
            HttpPost httpPost = Authorization.createPost(atInstance);
            String requestBody = task.getRequestBody();
            // A body stored encrypted is decoded before sending; a plain body goes out as it is.
            if (Encrypters.isEncrypted(requestBody)){
                requestBody = Encrypters.decode(requestBody);
            }
            httpPost.setEntity(new StringEntity(requestBody, ContentType.APPLICATION_JSON));
            RequestContext context = RequestContext.get();
            String traceId;
            // The current trace id is reused as X-Request-Id so the call can be matched to this
            // request; when there is none, a random UUID is sent.
            if (Strings.isNullOrEmpty(context.getTraceId())){
                traceId = UUID.randomUUID().toString();
            }else {
                traceId = context.getTraceId();
            }
            httpPost.addHeader("X-Request-Id", traceId);

            return httpPost;
        }
    }
}
