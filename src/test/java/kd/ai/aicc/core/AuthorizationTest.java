/*
 * Checks how each authorization type puts its credential on the call to the endpoint. Each case
 * saves a fresh service and instance of that type, makes a sync call, and reads back the
 * credential that the local endpoint echoes in its answer. The Baidu cases first clear the cached
 * access token so the fetch starts from nothing. The last case follows a failing token fetch
 * through an async task to its failed callback.
 */
package kd.ai.aicc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.junit.jupiter.api.Test;

import example.AiccExample;
import example.NotifyReceiver;
import kd.ai.aicc.core.dao.TaskDao;

class AuthorizationTest extends TestHost {
    /**
     * The credential that the endpoint received for a call on an instance of the auth type.
     */
    private static JSONObject credential(AuthorizationType authType, String clientId, String secretKey,
            String proxyUserSecretKey) {
        // Five slots, so no call has to wait for a free one.
        String service = newService(authType, 5, clientId, secretKey, proxyUserSecretKey);
        TaskResult result = IClient.getInstance().syncService(AiccExample.request(service, "{\"text\":\"hi\"}"));
        // Shows the error message when the call fails, so an auth failure is reported before the
        // credential is read.
        assertEquals("success", result.getStatus(), result.getErrMsg());
        // The endpoint answers with JSON whose credential object holds what it received; each test
        // checks fields of that object.
        return JSON.parseObject(result.getResult()).getJSONObject("credential");
    }

    @Test
    void api2SignSignsTimestampAndNonceWithTheSecretKey() throws Exception {
        JSONObject credential = credential(AuthorizationType.API2SIGN, null, "sign-secret", "proxy-key");
        // API2SIGN sends auth version 2, the proxy user key as openApiSign, and an HMAC-SHA256 of
        // the timestamp followed by the nonce, keyed with the secret key; the test recomputes that
        // from the echoed values.
        assertEquals("2", credential.getString("OpenApiAuth"));
        assertEquals("proxy-key", credential.getString("openApiSign"));
        assertEquals(Utils.hmacSHA256(credential.getString("timestamp") + credential.getString("signatureNonce"),
                "sign-secret"), credential.getString("signature"));
    }

    @Test
    void oauthTokenSendsTheSecretKeyAsBearer() {
        assertEquals("Bearer oauth-secret",
                credential(AuthorizationType.OAUTHTOKEN, null, "oauth-secret", null).getString("Authorization"));
    }

    @Test
    void apiKeySendsTheSecretKeyHeader() {
        assertEquals("azure-key", credential(AuthorizationType.APIKEY, null, "azure-key", null).getString("api-key"));
    }

    @Test
    void baiduTokenIsFetchedOnceAndUsedAgainWhileItHasNotExpired() {
        // With the cache emptied, the first call must fetch a token. The token is then found in
        // the cache and used again unchanged by the second call.
        CacheHelper.removeKey(Constant.BAIDU_ACCESS_TOKEN);
        String first = credential(AuthorizationType.BAIDU, "baidu-id", "baidu-secret", null).getString("access_token");
        assertNotNull(first);
        assertEquals(first, CacheHelper.getString(Constant.BAIDU_ACCESS_TOKEN));
        assertEquals(first,
                credential(AuthorizationType.BAIDU, "baidu-id", "baidu-secret", null).getString("access_token"));
    }

    @Test
    void tokenErrorEndsTheAsyncTaskInAFailedNotice() throws Exception {
        CacheHelper.removeKey(Constant.BAIDU_ACCESS_TOKEN);
        // The client id is null here, so the token fetch fails with the message checked below.
        String service = newService(AuthorizationType.BAIDU, 5, null, "baidu-secret", null);
        RequestParameter request = AiccExample.request(service, "{\"text\":\"hi\"}");
        request.getContext().setTaskId(TaskDao.genTaskID());
        AsyncTaskNotifier.setAsyncNotifyService(request.getContext().getTaskId(),
                AiccExample.notifyTarget(NotifyReceiver.class));
        IClient.getInstance().asyncService(request);
        // Only the first callback is read, since the failure ends the task in a single notice.
        Map<String, String> notice = TestHost.awaitCallbacks(request.getContext().getTaskId()).get(0);
        assertEquals("failed", notice.get(Constant.RESULT_STATUS));
        assertTrue(notice.get(Constant.RESULT_MESSAGE).contains("client_id and client_secret are wanted"),
                notice.get(Constant.RESULT_MESSAGE));
    }
}
