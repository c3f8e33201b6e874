/*
 * Runs one call through the service centre end to end in a single process. main starts a local
 * endpoint server on a free port, and setUp and the save helpers write the tenant, service and
 * instance rows that the lookup needs. A LifeCycleService is started before the call and stopped
 * after it. A sync call prints its result at once. An async or stream call first gets a task id
 * and a notify target registered under that id, so the results come back to NotifyReceiver, whose
 * queue printCallbacks drains. The tests reuse the public static helpers to build services,
 * instances, requests and notify targets.
 */
package example;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.ai.aicc.core.AsyncTaskNotifier;
import kd.ai.aicc.core.AuthorizationType;
import kd.ai.aicc.core.Constant;
import kd.ai.aicc.core.IClient;
import kd.ai.aicc.core.LifeCycleService;
import kd.ai.aicc.core.RequestParameter;
import kd.ai.aicc.core.TaskStatusEnum;
import kd.ai.aicc.core.dao.InstanceDao;
import kd.ai.aicc.core.dao.Property;
import kd.ai.aicc.core.dao.ServiceDao;
import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.core.dao.TenantDao;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import stubs.EndpointServer;

/**
 * Does the host platform's part of a run and no more: starts the stand-in endpoint server, sets the
 * settings, saves the rows an administrator would enter, starts the service centre, makes one call
 * and prints the returned TaskResult and each callback as JSON.
 * <p>
 * Arguments: sync|async|stream, then the serviceParams JSON (by default {"text":"hello world"}).
 */
public class AiccExample {
    /**
     * TENANT_ID is written both to the stub.tenant.id property by setUp and into each request by
     * request(), so the context and the request name the same tenant.
     */
    public static final String TENANT_ID = "1001";
    public static final String TENANT_CODE = "example";
    /**
     * Used twice, as the stub.prodinstcode property and as the request's product instance code, so
     * the two always match.
     */
    public static final String PROD_INST_CODE = "example-prodinst";
    public static final String SERVICE_NUMBER = "example-chat";

    public static void main(String[] args) throws Exception {
        // Missing arguments fall back to sync mode and the default params; any mode other than
        // sync goes the async way, and only "stream" turns streaming on.
        String mode = args.length > 0 ? args[0] : "sync";
        String serviceParams = args.length > 1 ? args[1] : "{\"text\":\"hello world\"}";
        // Port 0 lets the server take any free port, which the instance below reads back through
        // getPort; try-with-resources closes the server when the block ends.
        try (EndpointServer server = new EndpointServer(0)) {
            setUp(server);
            // The service is saved with streaming support so that stream mode can use it; the
            // returned id links the instance to the service.
            long serviceId = saveService(SERVICE_NUMBER, true);
            // NONE auth with no keys, and at most 2 tasks running at once on this instance.
            saveInstance(serviceId, server.getPort(), AuthorizationType.NONE, 2, null, null, null);

            LifeCycleService service = new LifeCycleService();
            // Started after the rows are saved and before any call is made.
            service.start();
            RequestParameter request = request(SERVICE_NUMBER, serviceParams);
            if ("sync".equals(mode)) {
                System.out.println(JSON.toJSONString(IClient.getInstance().syncService(request)));
            } else {
                // The task id is generated here rather than by the call, so the notify target can
                // be registered under it before asyncService is called.
                request.getContext().setStream("stream".equals(mode));
                request.getContext().setTaskId(TaskDao.genTaskID());
                AsyncTaskNotifier.setAsyncNotifyService(request.getContext().getTaskId(),
                        notifyTarget(NotifyReceiver.class));
                // What asyncService returns is printed first; the results follow later as
                // callbacks.
                System.out.println(JSON.toJSONString(IClient.getInstance().asyncService(request)));
                printCallbacks();
            }
            service.stop();
        }
    }

    /**
     * Prints each callback until the one that ends the task, or a minute without any.
     */
    private static void printCallbacks() throws InterruptedException {
        Map<String, String> received;
        do {
            // poll waits up to a minute and gives null on timeout; a timeout, or any status other
            // than RUNNING, ends the loop after the line is printed.
            received = NotifyReceiver.RECEIVED.poll(1, TimeUnit.MINUTES);
            System.out.println(received == null ? "no callback within a minute" : JSON.toJSONString(received));
        } while (received != null && TaskStatusEnum.RUNNING.getValue().equals(received.get(Constant.RESULT_STATUS)));
    }

    /**
     * Points the request context, the product info and the access token URL at this machine, and
     * saves the private tenant, enabled and not yet bound to a cloud tenant.
     */
    public static void setUp(EndpointServer server) {
        System.setProperty("stub.tenant.id", TENANT_ID);
        System.setProperty("stub.tenant.code", TENANT_CODE);
        System.setProperty("stub.prodinstcode", PROD_INST_CODE);
        // Token requests go to the local server's token path, so fetching an access token never
        // leaves the machine.
        System.setProperty("aicc.baidu.token.url",
                server.url(EndpointServer.TOKEN_PATH + "?grant_type=client_credentials"));
        DynamicObject tenant = BusinessDataServiceHelper.newDynamicObject(TenantDao.TENANT_ENTITY_NAME);
        // No cloud tenant id is set here; LocalClientTest shows it being filled in when a request
        // comes from a tenant with no row of its own.
        tenant.set(Property.ID, Constant.PRIVATE_TENANT_ID);
        tenant.set(Property.NAME, "private tenant");
        tenant.set(Property.ENABLE, "1");
        tenant.set(Property.BUYQPS, 10);
        SaveServiceHelper.save(new DynamicObject[] { tenant });
    }

    /**
     * Saves an enabled service whose number and name are both the given number. It returns the id
     * read back from the same object after the save.
     */
    public static long saveService(String number, boolean supportStream) {
        DynamicObject service = BusinessDataServiceHelper.newDynamicObject(ServiceDao.SERVICE_ENTITY_NAME);
        service.set(Property.NUMBER, number);
        service.set(Property.NAME, number);
        service.set(Property.ENABLE, "1");
        service.set(Property.SUPPORTSTREAM, supportStream);
        SaveServiceHelper.save(new DynamicObject[] { service });
        return service.getLong(Property.ID);
    }

    /**
     * Saves an enabled instance at the stand-in server, its keys encoded as the administrator's
     * form stores them.
     */
    public static long saveInstance(long serviceId, int port, AuthorizationType authType, int maxParallel,
            String clientId, String secretKey, String proxyUserSecretKey) {
        DynamicObject instance = BusinessDataServiceHelper.newDynamicObject(InstanceDao.INSTANCE_ENTITY_NAME);
        instance.set(Property.NAME, "instance of " + serviceId);
        instance.set(Property.ENABLE, "1");
        instance.set(Property.PROTOCOL, "http");
        instance.set(Property.HOST, "127.0.0.1");
        instance.set(Property.PORT, port);
        instance.set(Property.CONTEXTURL, "/v1/chat");
        instance.set(Property.MAXPARALLEL, maxParallel);
        // The auth type is stored by its enum name.
        instance.set(Property.AUTHTYPE, authType.name());
        // Keys are encoded before they are stored; callers that use NONE auth pass null for all
        // three.
        instance.set(Property.CLIENTID, Encrypters.encode(clientId));
        instance.set(Property.SECRETKEY, Encrypters.encode(secretKey));
        instance.set(Property.PROXYUSERSECRETKEY, Encrypters.encode(proxyUserSecretKey));
        instance.set(Property.SERVICE, serviceId);
        SaveServiceHelper.save(new DynamicObject[] { instance });
        return instance.getLong(Property.ID);
    }

    public static RequestParameter request(String serviceNumber, String serviceParams) {
        RequestParameter request = new RequestParameter();
        request.setProdInstCode(PROD_INST_CODE);
        request.setTenantId(TENANT_ID);
        request.setServiceNumber(serviceNumber);
        request.setServiceParams(serviceParams);
        // A fresh empty context is always attached, so callers can set stream, task id or encrypt
        // on it directly; one test removes it on purpose.
        request.setContext(new RequestParameter.Context());
        return request;
    }

    /**
     * Builds a target that sends callbacks to the receive method of the class, found by its full
     * name; the cloud and app ids are fixed to "example".
     */
    public static Map<String, String> notifyTarget(Class<?> receiver) {
        Map<String, String> target = new HashMap<>();
        target.put(Constant.CONTEX_KEY_NOTIFY_MS_CLOUDID, "example");
        target.put(Constant.CONTEX_KEY_NOTIFY_MS_APPID, "example");
        target.put(Constant.CONTEX_KEY_NOTIFY_MS_SERVICE_NAME, receiver.getName());
        target.put(Constant.CONTEX_KEY_NOTIFY_MS_METHOD_NAME, "receive");
        return target;
    }
}
