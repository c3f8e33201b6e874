/*
 * Platform service hook that drives the task Dispatcher in the two server deploy modes and the
 * BatchQueryService in any other mode; start, stop and isStarted all choose by the same test.
 */
package kd.ai.aicc.core;

import kd.bos.framework.lifecycle.Service;

public class LifeCycleService implements Service {

    @Override
    public String getName() {
        return Constant.SERVICE_NAME;
    }

    @Override
    public void start() {
        /* 服务端模式启动任务调度，否则启动批量查询 */
        if (isServerMode()) {
            Dispatcher.getInstance().start();
        }
        else {
            BatchQueryService.getInstance().start();
        }
    }

    @Override
    public void stop() {
        if (isServerMode()) {
            Dispatcher.getInstance().stop();
        }
        else {
            BatchQueryService.getInstance().stop();
        }
    }

    @Override
    public boolean isStarted() {
        if (isServerMode()) {
            return Dispatcher.getInstance().isStarted();
        }
        return BatchQueryService.getInstance().isStarted();
    }

    /**
     * Read afresh on each call, so start, stop and isStarted follow the deploy method current at
     * that moment.
     */
    private boolean isServerMode() {
        DeployMethod deployMethod = DeployMethod.getDeployMethod();
        return DeployMethod.PUBLIC_CLOUND_SERVER == deployMethod
                || DeployMethod.PRIVATE_CLOUND == deployMethod;
    }

}
