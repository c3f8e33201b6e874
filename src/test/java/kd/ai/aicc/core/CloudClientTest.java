/*
 * Tests the path through RemoteClient, which sends calls to a public cloud server named in a saved
 * Config rather than to a local instance. Each test first saves a config pointing at the local
 * endpoint server, then checks the stored task record alongside the returned result. Order matters
 * only for the first test, which needs no config saved yet. The async test also starts the batch
 * polling service that fetches cloud results and sends the notices.
 */
package kd.ai.aicc.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.LongStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import example.AiccExample;
import example.NotifyReceiver;
import kd.ai.aicc.core.client.RemoteClient;
import kd.ai.aicc.core.dao.ConfigDao;
import kd.ai.aicc.core.dao.Property;
import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.core.domain.Config;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import stubs.EndpointServer;

/**
 * The config round trip runs first, while no configuration is saved.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CloudClientTest {
    private static EndpointServer server;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 takes any free port; all tests share this server, and it is closed after the last
        // one.
        server = new EndpointServer(0);
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    private static void configure() {
        // The empty path gives the server's base URL, which serves as the public cloud server URL.
        configure(server.url(""));
    }

    private static void configure(String url) {
        Config config = new Config();
        config.setPublicCloudServerUrl(url);
        config.setSecretKey("cloud-secret");
        config.setProxyUserSecretKey("cloud-user");
        // Each save overwrites the single config row, so the config saved last before a call
        // decides where the call goes.
        ConfigDao.saveConfig(config);
    }

    private static TaskResult stored(long taskId) {
        // Exactly one stored row is expected per task id.
        List<TaskResult> results = TaskDao.queryTaskResult(new long[] { taskId });
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    @Order(1)
    void configKeysAreStoredEncodedAndReadBackPlain() {
        // Before any config is saved, getConfig throws with the not-initialised message; this is
        // why this test runs first.
        assertEquals(Constant.CONFIG_NOT_INIT_ERROR.getMessage(),
                assertThrows(KDBizException.class, ConfigDao::getConfig).getMessage());
        configure();
        // The secret key is read straight from the stored row to show that it is encoded there,
        // while getConfig gives it back plain.
        assertTrue(Encrypters.isEncrypted(BusinessDataServiceHelper
                .loadSingle(ConfigDao.CONFIG_ID, ConfigDao.ENTITY_NAME, Property.SECRETKEY).getString(Property.SECRETKEY)));
        Config config = ConfigDao.getConfig();
        config.setSecretKey("new-secret");
        ConfigDao.updateConfig(config);
        assertEquals("new-secret", ConfigDao.getConfig().getSecretKey());
        // Updating the secret key must leave the proxy user key as it was.
        assertEquals("cloud-user", ConfigDao.getConfig().getProxyUserSecretKey());
    }

    @Test
    void syncReturnsTheCloudResultAndKeepsARecordUnderTheCloudId() {
        configure();
        TaskResult result = new RemoteClient().syncService(AiccExample.request("cloud", "{\"text\":\"sky\"}"));
        assertEquals("success", result.getStatus());
        // The endpoint upper-cases the text, so "sky" comes back as "SKY".
        assertEquals("SKY", JSON.parseObject(result.getResult()).getString("result"));
        assertEquals(result.getResult(), stored(result.getId()).getResult());
    }

    @Test
    void asyncResultIsStoredAndNotifiedByThePollingRound() throws Exception {
        configure();
        TaskResult created = new RemoteClient().asyncService(AiccExample.request("cloud", "{\"text\":\"rain\"}"));
        // Right after asyncService the record still has status create; polling fills in the result
        // later.
        assertEquals("create", stored(created.getId()).getStatus());
        // Registered after the call, under the id that the call returned, since the request
        // carried no task id.
        AsyncTaskNotifier.setAsyncNotifyService(created.getId(), AiccExample.notifyTarget(NotifyReceiver.class));
        // A round that fails, here on a URL mistyped with a space, does not end the polling.
        configure(server.url(" "));
        // Polling starts while the URL is broken. After 300 ms the good config is saved again, and
        // a later round fetches the result and sends the notice.
        BatchQueryService.getInstance().start();
        TestHost.sleep(300);
        configure();
        Map<String, String> notice = TestHost.awaitCallbacks(created.getId()).get(0);
        assertEquals("success", notice.get(Constant.RESULT_STATUS));
        assertEquals("RAIN", JSON.parseObject(notice.get(Constant.RESULT_RESULT)).getString("result"));
        assertEquals("success", stored(created.getId()).getStatus());
    }

    @Test
    void errorAnswerGivesFailedStatusAndALocalRecord() {
        configure();
        // A body that is not JSON makes the endpoint answer 400, which becomes the error code and
        // the start of the stored message.
        TaskResult result = new RemoteClient().syncService(AiccExample.request("cloud", "no json"));
        assertEquals("failed", result.getStatus());
        assertEquals("400", result.getErrCode());
        TaskResult record = stored(result.getId());
        assertEquals("failed", record.getStatus());
        assertTrue(record.getErrMsg().startsWith("errorcode=400"), record.getErrMsg());
    }

    @Test
    void pageAnsweredWithStatus200IsAnHttpError() throws Exception {
        HttpServer page = TestHost.startPageServer();
        try {
            configure("http://127.0.0.1:" + page.getAddress().getPort());
            TaskResult result = new RemoteClient().syncService(AiccExample.request("cloud", "{\"text\":\"sky\"}"));
            assertEquals("failed", result.getStatus());
            // The expected code is the one httpError gives with empty arguments.
            assertEquals(Constant.httpError("", "").getCode(), result.getErrCode());
        } finally {
            page.stop(0);
        }
    }

    @Test
    void splitTasksCutsIntoBatchesOfTheGivenSize() {
        // 250 ids in batches of 100 give three batches, 1 to 100, 101 to 200 and 201 to 250, the
        // last one short.
        long[] ids = LongStream.rangeClosed(1, 250).toArray();
        List<long[]> batches = new ArrayList<>();
        // Each batch is cloned before it is kept, so the check does not depend on whether
        // splitTasks reuses its array.
        BatchQueryService.getInstance().splitTasks(ids, 100, batch -> batches.add(batch.clone()));
        assertEquals(3, batches.size());
        assertArrayEquals(LongStream.rangeClosed(1, 100).toArray(), batches.get(0));
        assertArrayEquals(LongStream.rangeClosed(101, 200).toArray(), batches.get(1));
        assertArrayEquals(LongStream.rangeClosed(201, 250).toArray(), batches.get(2));
    }
}
