package kd.ai.aicc.core;

import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import example.AiccExample;
import example.NotifyReceiver;
import kd.ai.aicc.core.dao.TaskDao;
import stubs.EndpointServer;

/**
 * The host's part for the tests: the stand-in server, the example's rows and settings, the running
 * service centre, and waits for what it stores and sends back.
 */
abstract class TestHost {
    static EndpointServer server;

    @BeforeAll
    static void startServiceCentre() throws IOException {
        server = new EndpointServer(0);
        AiccExample.setUp(server);
        new LifeCycleService().start();
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    /**
     * Saves a service with one instance of the given auth type at the server and announces the
     * change; returns the service number.
     */
    static String newService(AuthorizationType authType, int maxParallel, String clientId,
            String secretKey, String proxyUserSecretKey) {
        String number = "service-" + TaskDao.genTaskID();
        long serviceId = AiccExample.saveService(number, true);
        AiccExample.saveInstance(serviceId, server.getPort(), authType, maxParallel, clientId, secretKey,
                proxyUserSecretKey);
        dataChanged();
        return number;
    }

    /**
     * The change time must be later than the last load, which the clock's millisecond may not yet
     * tell apart.
     */
    static void dataChanged() {
        sleep(5);
        DataManager.getInstance().serviceInstanceDataChanged();
    }

    static TaskResult awaitStoredStatus(long taskId, TaskStatusEnum status) {
        for (int i = 0; i < 200; i++) {
            List<TaskResult> results = TaskDao.queryTaskResult(new long[] { taskId });
            if (!results.isEmpty() && status.getValue().equals(results.get(0).getStatus())) {
                return results.get(0);
            }
            sleep(50);
        }
        return fail("task " + taskId + " is not " + status.getValue() + ": " + TaskDao.queryTaskStatus(taskId).getStatusEnum());
    }

    /**
     * The callbacks that the notify target received for the task, until the one that ends it.
     */
    static List<Map<String, String>> awaitCallbacks(long taskId) throws InterruptedException {
        List<Map<String, String>> received = new ArrayList<>();
        while (true) {
            Map<String, String> result = NotifyReceiver.RECEIVED.poll(10, TimeUnit.SECONDS);
            if (result == null) {
                return fail("callbacks of task " + taskId + " stop at " + received);
            }
            if (String.valueOf(taskId).equals(result.get(Constant.RESULT_ID))) {
                received.add(result);
                if (!TaskStatusEnum.RUNNING.getValue().equals(result.get(Constant.RESULT_STATUS))) {
                    return received;
                }
            }
        }
    }

    /**
     * A web server that answers every request with 200 and an HTML page, as one at a wrong address
     * does.
     */
    static HttpServer startPageServer() throws IOException {
        HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        page.createContext("/", exchange -> {
            byte[] html = "<!DOCTYPE html><html><body>not here</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, html.length);
            exchange.getResponseBody().write(html);
            exchange.close();
        });
        page.start();
        return page;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
