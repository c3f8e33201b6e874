/*
 * Shared helpers for the AI service client: one pooled Apache HTTP client built once in the static
 * block, lookups of the product serial and tenant id from the platform context, and HMAC-SHA256
 * request signing. api2PostRequest ties these together. It appends a path to the configured server
 * URL, signs the JSON POST with openApiSign, and folds the JSON reply or any failure into a map
 * keyed by the Constant result names. postByUrlEncodedForm uses the same client for form posts,
 * but it returns the raw body and throws on I/O failure.
 */
package kd.ai.aicc.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.ai.aicc.core.domain.Config;
import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Utils {
    private Utils() {
    }

    private final static Log log = LogFactory.getLog(Utils.class);

    /**
     * Timeouts are in milliseconds. A connection gets 5 s to open and 5 s to be leased from the
     * pool, and a read may wait 120 s for data.
     */
    private final static int CONNECTION_REQUEST_TIMEOUT = 5 * 1000;
    private final static int CONNECTION_TIMEOUT = 5 * 1000;
    private final static int SOCKET_TIMEOUT = 120 * 1000;
    /**
     * The pool allows 100 connections in all and 20 per host route, so at most five routes can use
     * their full share at once.
     */
    private final static int MAX_CONN_TOTAL = 100;
    private final static int MAX_CONN_PER_ROUTE = 20; // 每个路由的最大连接数

    /**
     * Built once at class load and shared by every request method here, so concurrent callers
     * reuse its pooled connections.
     */
    public final static CloseableHttpClient httpClient;

    static {
        // 配置请求的超时设置
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(CONNECTION_TIMEOUT)
                .setConnectionRequestTimeout(CONNECTION_REQUEST_TIMEOUT)
                .setSocketTimeout(SOCKET_TIMEOUT)
                .build();

        // LaxRedirectStrategy also follows redirects for POST requests, which the default strategy
        // does not.
        HttpClientBuilder httpClientBuilder = HttpClients.custom()
                .setRedirectStrategy(new LaxRedirectStrategy())
                .setDefaultRequestConfig(requestConfig)
                .setMaxConnTotal(MAX_CONN_TOTAL)
                .setMaxConnPerRoute(MAX_CONN_PER_ROUTE);

        httpClient = httpClientBuilder.build();

    }

    /**
     * 获取产品序列号
     *
     * @return 产品序列号
     */
    public static String getProdInstCode() {
        // Reads the serial from the platform license info and returns null if the map has no
        // prodInstCode entry.
        Map<String, String> info = LicenseServiceHelper.getProductInfo();
        return info.get("prodInstCode");
    }

    /**
     * 获取租户id
     *
     * @return 租户id
     */
    public static String getTenantID() {
        // Starts from the context tenant id and overrides it only through the mc.tenant.ids system
        // property.
        String tenantId = RequestContext.get().getTenantId();

        // 有些特殊环境需要通过mc配置租户id，做为特殊处理
        String jsonStr = System.getProperty("mc.tenant.ids");
        if (StringUtils.isEmpty(jsonStr)) {
            // 从配置项中获取不到则是正常逻辑
            return tenantId;
        }
        // The property is expected to be a JSON array of objects with tenantnumber and tenantid
        // keys; if parsing yields null, the context id is kept.
        JSONArray jsonArray = JSON.parseArray(jsonStr);
        if (jsonArray == null) {
            return tenantId;
        }
        String tenantNum = RequestContext.get().getTenantCode();
        // For example, with the property [{"tenantnumber":"t1","tenantid":"99"}] and tenant code
        // t1, the result is 99. The first matching number wins, and a match with an empty tenantid
        // keeps the context id.
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            if (tenantNum.equals(jsonObject.getString("tenantnumber"))) {
                String val = jsonObject.getString("tenantid");
                if (StringUtils.isNotEmpty(val)) {
                    tenantId = val;
                }
                break;
            }
        }
        return tenantId;
    }

    /**
     * 公有云的安全验证
     *
     * @param plainText 明文
     * @param key       密匙
     * @return 签名
     * @throws NoSuchAlgorithmException 没有算法类型
     * @throws InvalidKeyException      无效的密匙
     */
    public static String hmacSHA256(final String plainText, final String key) throws NoSuchAlgorithmException, InvalidKeyException {
        // Both the key and the text are turned into ISO-8859-1 bytes before signing, and the
        // checked exceptions from the JCE go to the caller.
        byte[] keyBytes = key.getBytes(StandardCharsets.ISO_8859_1);
        SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(signingKey);
        return bytesToHex(mac.doFinal(plainText.getBytes(StandardCharsets.ISO_8859_1)));
    }

    /**
     * Writes each byte as two lowercase hex digits, so a 32-byte HMAC-SHA256 digest becomes 64
     * characters.
     */
    private static String bytesToHex(byte[] hashInBytes) {

        StringBuilder sb = new StringBuilder();
        for (byte hashInByte : hashInBytes) {
            // Masking with 0xff maps a negative byte into 0..255, so -1 gives ff rather than
            // ffffffff.
            String hex = Integer.toHexString(0xff & hashInByte);
            // A single digit gets a leading zero, e.g. byte 10 gives a and then 0a, so every byte
            // takes exactly two characters.
            if (hex.length() < 2) {
                hex = '0' + hex;
            }
            sb.append(hex);
        }
        return sb.toString();

    }

    /**
     * 公有云的签名方式，给请求添加签名相关的请求头
     *
     * @param httpPost             请求
     * @param requestParamStr      请求参数
     * @param secretKey            密钥
     * @param proxyUserSecretKey   加签信息
     */
    public static void openApiSign(HttpUriRequest httpPost, String requestParamStr, String secretKey, String proxyUserSecretKey) {
        // Headers are added, not set, so signing the same request twice leaves each header on it
        // twice.
        httpPost.addHeader("OpenApiAuth", "2");
        httpPost.addHeader("openApiSign", proxyUserSecretKey);
        // The random nonce and the second-precision timestamp make the signature differ on every
        // call, even for the same parameters.
        String nonce = UUID.randomUUID().toString();
        httpPost.addHeader("signatureNonce", nonce);
        // A new SimpleDateFormat is made on every call because its instances must not be shared
        // between threads; the time uses the JVM default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timestamp = simpleDateFormat.format(new Date());
        httpPost.addHeader("timestamp", timestamp);
        try {
            // The signed text is the parameters, timestamp and nonce joined with no separator,
            // keyed with secretKey.
            String signature = hmacSHA256(String.format("%s%s%s", requestParamStr, timestamp, nonce), secretKey);
            httpPost.addHeader("signature", signature);
        } catch (Exception e) {
            // Any signing failure becomes a KDBizException, so callers never handle the checked
            // exceptions.
            throw new KDBizException(Constant.HMACSHA256_ERROR);
        }
    }

    /**
     * Key abc, for example, gives the header Authorization: Bearer abc.
     */
    public static void oAuth2Token(HttpUriRequest httpPost, String secretKey){
        httpPost.addHeader("Authorization", String.format("Bearer %s", secretKey));
    }

    /**
     * The key is sent unchanged in the api-key header.
     */
    public static void azureApiKeyToken(HttpUriRequest httpPost, String secretKey){
        httpPost.addHeader("api-key", secretKey);
    }


    /**
     * http请求（post）访问云服务接口
     *
     * @param config         接入云环境类型
     * @param contextUrl     请求地址
     * @param requestBodyStr 请求体
     * @return 响应结果
     */
    public static Map<String, Object> api2PostRequest(Config config, String contextUrl, String requestBodyStr) {
        // 请求的http方法
        HttpPost httpPost = new HttpPost();
        // 请求的url
        String host = config.getPublicCloudServerUrl();
        // Host and path are joined with no separator, so the path must begin with / when the host
        // does not end with one; a malformed result makes URI.create throw
        // IllegalArgumentException, which is not caught here.
        String url = String.format("%s%s", host, contextUrl);
        httpPost.setURI(URI.create(url));
        // 请求的参数体
        httpPost.setEntity(new StringEntity(requestBodyStr, ContentType.APPLICATION_JSON));
        // 公有云验证
        openApiSign(httpPost, "", config.getSecretKey(), config.getProxyUserSecretKey());

        // Every path through this method puts RESULT_ERROR_CODE in the map, plus either
        // RESULT_MESSAGE or RESULT_DATA.
        Map<String, Object> result = new HashMap<>();

        // Try-with-resources closes the response after the body is read, which hands the
        // connection back to the pool.
        try (CloseableHttpResponse httpResponse = httpClient.execute(httpPost);) {
            int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
            HttpEntity entity = httpResponse.getEntity();
            String resp = EntityUtils.toString(entity, Constant.UTF8);
            // Only a 200 response whose body is a JSON object is parsed; any other body, such as
            // an HTML page, an empty body or plain text, is reported as an HTTP error.
            if (HttpStatus.SC_OK == httpStatusCode // 接口返回的数据在data中
                    && !resp.startsWith(Constant.HTML_TAG) // 如果调用地址错误则服务器返回的是一个页面
                    && JSON.isValidObject(resp)) {
                JSONObject resultObj = JSON.parseObject(resp);
                String errCode = resultObj.getString(Constant.RESULT_ERROR_CODE);
                result.put(Constant.RESULT_ERROR_CODE, errCode);
                // The code is compared with Constant.OK ignoring case. A body without the key
                // gives null, which takes the message branch.
                if (!Constant.OK.equalsIgnoreCase(errCode)) {
                    result.put(Constant.RESULT_MESSAGE, resultObj.getString(Constant.RESULT_MESSAGE));
                } else {
                    result.put(Constant.RESULT_DATA, resultObj.get(Constant.RESULT_DATA));
                }
            } else {
                // For example, a 404 gives httpcode:404,message: followed by the raw body.
                String errMsg = String.format("httpcode:%s,message:%s", httpStatusCode, resp);
                ErrorCode errorCode = Constant.httpError(url, errMsg);
                result.put(Constant.RESULT_ERROR_CODE, errorCode.getCode());
                result.put(Constant.RESULT_MESSAGE, errorCode.getMessage());
            }
        } catch (IOException e) {
            // I/O failures such as timeouts are logged and returned in the same map form rather
            // than thrown.
            log.error(e);
            ErrorCode errorCode = Constant.httpError(url, e.getMessage());
            result.put(Constant.RESULT_ERROR_CODE, errorCode.getCode());
            result.put(Constant.RESULT_MESSAGE, errorCode.getMessage());
        }

        return result;
    }

    /**
     * post方式http请求
     */
    public static String postByUrlEncodedForm(String url, Map<String, String> headerMap, Map<String, String> bodyMap) {
        // 创建提交的请求工具，参数 url(提交的路径)
        HttpPost httppost = new HttpPost(url);

        // 设置请求头
        if (headerMap == null) {
            // Only a null map is replaced. A caller's own map is changed in place by the
            // User-Agent entry put on the next line.
            headerMap = new HashMap<>();
        }
        headerMap.put("User-Agent", "java/ai");
        for (Map.Entry<String, String> item : headerMap.entrySet()) {
            // setHeader replaces any header of the same name already on the request.
            httppost.setHeader(item.getKey(), item.getValue());
        }

        // 参数体
        if (bodyMap != null) {
            // 创建参数队列
            List<NameValuePair> pairList = new ArrayList<>();
            // With a null bodyMap this block is skipped and the POST is sent with no body; each
            // map entry becomes one form field encoded as UTF-8.
            for (Entry<String, String> entry : bodyMap.entrySet()) {
                BasicNameValuePair pair = new BasicNameValuePair(entry.getKey(), entry.getValue());
                pairList.add(pair);
            }
            HttpEntity entity = new UrlEncodedFormEntity(pairList, StandardCharsets.UTF_8);
            httppost.setEntity(entity);
        }
        try (CloseableHttpResponse response = httpClient.execute(httppost)) {
            // 获取返回实体
            HttpEntity resEntity = response.getEntity();
            // The body is returned whatever the HTTP status code, because the status is not
            // checked here.
            return EntityUtils.toString(resEntity, Constant.UTF8);
        } catch (IOException e) {
            // I/O failures reach the caller as a KDBizException carrying the URL and the exception
            // message.
            throw new KDBizException(Constant.httpError(url, e.getMessage()));
        }
    }


    /**
     * 中台服务的部署方式，目前固定为私有云
     *
     * @return 部署方式
     */
    public static DeployMethod checkLicenseType() {
        // Always returns PRIVATE_CLOUND without consulting the license.
        return DeployMethod.PRIVATE_CLOUND;
    }

}
