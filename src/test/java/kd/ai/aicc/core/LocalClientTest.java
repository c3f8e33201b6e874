/*
 * Tests calls made through IClient.getInstance against local instances. It covers sync and async
 * results, stream chunks, stopping a task before or during its run, waiting for a free slot,
 * encrypted request bodies, and binding an unknown tenant to the private tenant. One service with
 * NONE auth and 5 slots is saved once for the whole class; tests that need other settings save
 * their own. A stop is asked for through the cache key STOP_TASK_PREFIX plus the task id, set
 * either before the call or from the notify target when the first chunk arrives.
 */
package kd.ai.aicc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.AiccExample;
import example.NotifyReceiver;
import kd.ai.aicc.core.dao.Property;
import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.core.dao.TenantDao;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class LocalClientTest extends TestHost {
    private static String service;

    @BeforeAll
    static void saveService() {
        // Saved once before all tests; 5 slots keep tests from waiting on each other.
        service = newService(AuthorizationType.NONE, 5, null, null, null);
    }

    /**
     * A notify target that asks to stop the task when its first stream chunk arrives.
     */
    public static class StopOnFirstChunk extends NotifyReceiver {
        @Override
        public void receive(List<Map<String, String>> results) {
            for (Map<String, String> result : results) {
                // Sequence numbers start at 1, as the stream test shows, so this sets the flag for
                // the first chunk only. The chunks are still passed on, so the test's queue keeps
                // receiving them.
                if ("1".equals(result.get(Constant.RESULT_STREAM_SEQNO))) {
                    CacheHelper.putString(Constant.STOP_TASK_PREFIX + result.get(Constant.RESULT_ID),
                            Constant.STOP_TASK_FLAG);
                }
            }
            super.receive(results);
        }
    }

    private static RequestParameter asyncRequest(String serviceParams, Class<?> target) {
        RequestParameter request = AiccExample.request(service, serviceParams);
        // The id is set before the call so the notify target can be registered under it first.
        request.getContext().setTaskId(TaskDao.genTaskID());
        AsyncTaskNotifier.setAsyncNotifyService(request.getContext().getTaskId(), AiccExample.notifyTarget(target));
        return request;
    }

    @Test
    void syncCallReturnsTheEndpointAnswer() {
        TaskResult result = IClient.getInstance().syncService(AiccExample.request(service, "{\"text\":\"hello\"}"));
        assertEquals("success", result.getStatus());
        // The endpoint upper-cases the text it is sent.
        assertEquals("HELLO", JSON.parseObject(result.getResult()).getString("result"));
    }

    @Test
    void syncCallWithoutContextFailsWithTheEndpointStatus() {
        RequestParameter request = AiccExample.request(service, "not json");
        // With no context the call still runs; the endpoint refuses the non-JSON body, and its
        // status 400 becomes the error code.
        request.setContext(null);
        TaskResult result = IClient.getInstance().syncService(request);
        assertEquals("failed", result.getStatus());
        assertEquals("400", result.getErrCode());
    }

    @Test
    void pageAnsweredWithStatus200FailsTheTask() throws Exception {
        HttpServer page = TestHost.startPageServer();
        try {
            // A fresh task id makes the service number unique, so it cannot clash with services
            // saved earlier.
            String number = "page-" + TaskDao.genTaskID();
            long serviceId = AiccExample.saveService(number, false);
            AiccExample.saveInstance(serviceId, page.getAddress().getPort(), AuthorizationType.NONE, 5, null, null, null);
            dataChanged();
            TaskResult result = IClient.getInstance().syncService(AiccExample.request(number, "{\"text\":\"hi\"}"));
            assertEquals("failed", result.getStatus());
            // The error code is the endpoint's HTTP status, here 200, because the answer was not
            // the JSON expected.
            assertEquals("200", result.getErrCode());
        } finally {
            page.stop(0);
        }
    }

    @Test
    void unknownServiceNumberIsRefused() {
        // An unknown service number throws instead of giving a failed result.
        assertThrows(KDBizException.class,
                () -> IClient.getInstance().syncService(AiccExample.request("no-such-service", "{}")));
    }

    @Test
    void asyncResultReachesTheNotifyTarget() throws Exception {
        RequestParameter request = asyncRequest("{\"text\":\"later\"}", NotifyReceiver.class);
        TaskResult returned = IClient.getInstance().asyncService(request);
        // asyncService returns the id already set in the context rather than a new one.
        assertEquals(request.getContext().getTaskId(), returned.getId());
        List<Map<String, String>> callbacks = TestHost.awaitCallbacks(returned.getId());
        // A plain async call sends exactly one callback, which carries the whole result.
        assertEquals(1, callbacks.size());
        assertEquals("success", callbacks.get(0).get(Constant.RESULT_STATUS));
        assertEquals("LATER", JSON.parseObject(callbacks.get(0).get(Constant.RESULT_RESULT)).getString("result"));
    }

    @Test
    void streamSendsNumberedChunksThenDoneAndStoresTheLines() throws Exception {
        // Each word comes back as one upper-cased chunk, numbered from 1, followed by a final
        // [DONE] chunk. The stored result joins the chunk texts with nothing between them.
        RequestParameter request = asyncRequest("{\"text\":\"one 二\",\"stream\":true}", NotifyReceiver.class);
        request.getContext().setStream(true);
        long taskId = IClient.getInstance().asyncService(request).getId();
        List<String> chunks = new ArrayList<>();
        for (Map<String, String> callback : TestHost.awaitCallbacks(taskId)) {
            chunks.add(callback.get(Constant.RESULT_STREAM_SEQNO) + " " + callback.get(Constant.RESULT_RESULT));
        }
        assertEquals(Arrays.asList("1 data: ONE", "2 data: 二", "3 data: [DONE]"), chunks);
        assertEquals("data: ONEdata: 二data: [DONE]",
                TestHost.awaitStoredStatus(taskId, TaskStatusEnum.SUCCESS).getResult());
    }

    @Test
    void stopBeforeStartStopsTheTaskWithANotice() throws Exception {
        RequestParameter request = asyncRequest("{\"text\":\"never\"}", NotifyReceiver.class);
        long taskId = request.getContext().getTaskId();
        // The stop flag is in the cache before the task is created, so the task stops without
        // running and its notice carries USER_STOPPED.
        CacheHelper.putString(Constant.STOP_TASK_PREFIX + taskId, Constant.STOP_TASK_FLAG);
        IClient.getInstance().asyncService(request);
        Map<String, String> notice = TestHost.awaitCallbacks(taskId).get(0);
        assertEquals("stopped", notice.get(Constant.RESULT_STATUS));
        assertEquals(Constant.USER_STOPPED.getCode(), notice.get(Constant.RESULT_ERROR_CODE));
        // The stored status is polled for, since it may be written after the notice arrives.
        TestHost.awaitStoredStatus(taskId, TaskStatusEnum.STOPPED);
    }

    @Test
    void stopMidStreamKeepsThePartReadSoFar() {
        // Three words would give three chunks, but StopOnFirstChunk asks for a stop at chunk 1, so
        // only that chunk's text is stored.
        RequestParameter request = asyncRequest("{\"text\":\"one two three\",\"stream\":true}", StopOnFirstChunk.class);
        request.getContext().setStream(true);
        long taskId = IClient.getInstance().asyncService(request).getId();
        assertEquals("data: ONE", TestHost.awaitStoredStatus(taskId, TaskStatusEnum.STOPPED).getResult());
    }

    @Test
    void taskWaitsWhileItsInstanceIsFullAndRunsOnceASlotIsFreed() {
        String full = newService(AuthorizationType.NONE, 1, null, null, null);
        long instanceId = DataManager.getInstance().findServiceByNumber(full).getInstances().get(0).getId();
        // The service has one slot and this fills it, so the new task must wait.
        DistributeCounter.addOne(Constant.INSTANCE_RUNNING_TASKCOUNT + instanceId);
        long taskId = IClient.getInstance().asyncService(AiccExample.request(full, "{\"text\":\"wait\"}")).getId();
        TestHost.sleep(300);
        // After 300 ms the task still has status create, so it has not run. Freeing the slot below
        // lets it finish with success.
        assertEquals("create", TaskDao.queryTaskStatus(new String[] { String.valueOf(taskId) })[0]);
        DistributeCounter.subOne(Constant.INSTANCE_RUNNING_TASKCOUNT + instanceId);
        TestHost.awaitStoredStatus(taskId, TaskStatusEnum.SUCCESS);
    }

    @Test
    void encryptedBodyIsStoredEncodedAndReachesTheEndpointDecoded() {
        RequestParameter request = AiccExample.request(service, "{\"text\":\"secret\"}");
        // With encrypt set, the stored body is encoded, while the endpoint still gets plain text,
        // as its upper-cased answer shows.
        request.getContext().setEncrypt(true);
        TaskResult result = IClient.getInstance().syncService(request);
        assertEquals("SECRET", JSON.parseObject(result.getResult()).getString("result"));
        assertTrue(Encrypters.isEncrypted(BusinessDataServiceHelper
                .loadSingle(result.getId(), TaskDao.TASK_ENTITY_NAME, Property.REQUESTBODY).getString(Property.REQUESTBODY)));
    }

    @Test
    void unregisteredTenantBindsThePrivateTenant() {
        try {
            // Tenant 2001 has no row of its own, so the call binds 2001 to the private tenant.
            System.setProperty("stub.tenant.id", "2001");
            RequestParameter request = AiccExample.request(service, "{\"text\":\"a\"}");
            request.setTenantId("2001");
            IClient.getInstance().syncService(request);
            assertEquals("2001", TenantDao.findTenantById(Constant.PRIVATE_TENANT_ID).getCqTenantId());

            // With mc.tenant.ids set, the private tenant ends up bound to 3001, the id listed
            // under this installation's tenant code.
            System.setProperty("mc.tenant.ids", "[{\"tenantnumber\":\"other\",\"tenantid\":\"4001\"},"
                    + "{\"tenantnumber\":\"" + AiccExample.TENANT_CODE + "\",\"tenantid\":\"3001\"}]");
            request.setTenantId("3001");
            IClient.getInstance().syncService(request);
            assertEquals("3001", TenantDao.findTenantById(Constant.PRIVATE_TENANT_ID).getCqTenantId());
        } finally {
            // Both properties are restored so later tests see the default tenant again.
            System.setProperty("stub.tenant.id", AiccExample.TENANT_ID);
            System.clearProperty("mc.tenant.ids");
        }
    }
}
