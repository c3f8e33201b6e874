/*
 * Runs one background loop that takes tasks from a Queue and passes each to an Executor.
 * getInstance builds the singleton: it loads DataManager, creates and initializes the queue and
 * executor, sets the running flag and submits the loop to the pool. Adding a task or completing
 * one wakes the loop; otherwise the loop checks again every 5 seconds. stop ends the loop after
 * the task in progress, while start only sets the flag and does not submit a loop that has already
 * ended.
 */
package kd.ai.aicc.core;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.ai.aicc.core.client.SyncTaskLockManager;
import kd.ai.aicc.core.domain.Task;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class Dispatcher implements Runnable {

    private final static Log log = LogFactory.getLog(Dispatcher.class);
    public static final String DISPATCHER_THREAD_POOL_NAME = "ai-aicc-dispatcher-threadpool";

    private Dispatcher() {
    }

    private static Dispatcher instance = null;

    /**
     * With a single thread, tasks are handed to the executor one at a time.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool(DISPATCHER_THREAD_POOL_NAME, 1,
            Constant.APP_ID);
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    private Queue queue;
    private Executor executor;

    /**
     * Monitor the loop waits on; enqueueing and completion notify it.
     */
    private final Object notifyObject = new Object();

    public static synchronized Dispatcher getInstance() {
        if (instance == null) {
            instance = new Dispatcher();
            instance.init();
        }
        return instance;
    }

    private void init() {
        DataManager.getInstance().init();
        queue = new Queue();
        queue.init();
        executor = new Executor();
        executor.init();
        isRunning.set(true);
        threadPool.execute(this);
        log.info("初始化完成");
    }

    public void start() {
        isRunning.set(true);
        log.info("服务启动");
    }

    public void stop() {
        log.warn("收到服务停止信号");
        isRunning.set(false);
    }

    public boolean isStarted() {
        return isRunning.get();
    }

    /**
     * Sync tasks go through the same queue as async ones; nothing here waits for their result.
     */
    public void newSyncTask(Task task) {
        newASyncTask(task);
    }

    public void newASyncTask(Task task) {
        queue.enqueue(task);
        synchronized (notifyObject) {
            notifyObject.notifyAll();
        }
    }

    /**
     * Wakes the loop first, then releases the sync-task lock held under the task's id.
     */
    public void taskCompleted(Task task) {
        synchronized (notifyObject) {
            notifyObject.notifyAll();
        }
        SyncTaskLockManager.release(task.getId());
    }

    @Override
    public void run() {
        log.info("任务分发器开始运行");
        while (isRunning.get()) {
            try {
                running();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            // The 5000 ms limit matters when a notify arrives while running() is still busy and
            // nobody is waiting: the missed wake-up then costs at most 5 seconds.
            if (isRunning.get()) {
                synchronized (notifyObject) {
                    try {
                        notifyObject.wait(5000);
                    } catch (InterruptedException e) {
                        // Restores the interrupt status that catching InterruptedException
                        // cleared.
                        Thread.currentThread().interrupt();
                        log.error(e.getMessage(), e);
                    }
                }
            }
        }
        log.info("任务分发器结束运行");
    }

    private void running() {
        Task task = queue.next();
        // Drains the queue until next returns null or the running flag is cleared.
        while (isRunning.get() && task != null) {
            try {
                executor.executeTask(task, task.getInstance());
            } catch (Exception e) {
                // The executor did not finish the task, so its lock and its instance's resources
                // are released here.
                task.releaseLock();
                task.getInstance().releaseResource();
                log.error(e);
            }
            task = queue.next();
        }
    }
}
