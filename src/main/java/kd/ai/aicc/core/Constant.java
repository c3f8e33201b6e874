/*
 * Holds the shared names, keys and error codes of the AI capability center core. Fixed error codes
 * are static fields built when the class loads. Parameterized ones come from factory methods that
 * fill the `%s` slots of a localized template with String.format, so each call gives a new
 * ErrorCode. Each template is loaded through ResManager under the PROJECT_NAME resource group.
 */
package kd.ai.aicc.core;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class Constant {
    /**
     * Private so the class cannot be instantiated; it only holds static members.
     */
    private Constant() {

    }
    public static final String APP_ID = "aicc";
    public static final String PROJECT_NAME = "ai-aicc-core";
    public static final String UTF8 = "UTF-8";
    /**
     * Resolved once, when the class initializes, so it keeps the text of the language in effect at
     * that moment rather than following each request.
     */
    public static final String SERVICE_NAME = ResManager.loadKDString("AI能力中心服务", "aicc.900001",
            PROJECT_NAME);
    public static final String APPCACHE_KEY = "ai-aicc-proxy";

    public static final String TASK_LOCK_FLAG = "T_L_F_";
    public static final String SASS_SERVICE_PRODINSTCODE = "1672999015cbac8f7ca9e8bceaed755e";
    public static final String INSTANCE_RUNNING_TASKCOUNT = "I_R_TC_";
    public static final String INSTANCE_RUNNING_LASTSEC = "I_R_LS_";

    /**
     * Field names used in result maps.
     */
    public static final String RESULT_ERROR_CODE = "errorCode";

    public static final String RESULT_MESSAGE = "message";

    public static final String RESULT_ERROR_MSG = "errorMsg";

    public static final String RESULT_DATA = "data";

    public static final String RESULT_ID = "id";

    public static final String RESULT_STATUS = "status";

    public static final String RESULT_RESULT = "result";

    /**
     * Holds the same string "stream" as CONTEXT_KEY_STREAM, so the two keys collide if they are
     * ever put in one map.
     */
    public static final String RESULT_STREAM = "stream";

    public static final String RESULT_STREAM_SEQNO = "streamSeqNo";

    public static final String HTML_TAG = "<!doctype html>";

    public static final String HEADER_TASK_ID = "aicc-task-id";

    public static final String OK = "0";

    /**
     * Holds the whole server-sent-event line, with its "data: " prefix. It therefore equals a raw
     * line, not a payload whose prefix has been removed.
     */
    public static final String DONE = "data: [DONE]";

    public static final long PRIVATE_TENANT_ID = 900000001L;

    public static final String CONTEXT_KEY_PRIORITY = "priority";

    public static final String CONTEXT_KEY_PAGECOUNT = "pagecount";

    public static final String CONTEXT_KEY_STREAM = "stream";

    public static final String CONTEXT_KEY_IS_ENCRYPT = "isEncrypt";

    /**
     * The five CONTEX_KEY_NOTIFY_MS_* keys name, in turn, the cloud id, app id, service name,
     * method name and trace id of a notification target.
     */
    public static final String CONTEX_KEY_NOTIFY_MS_CLOUDID = "notify_ms_cloudid";

    public static final String CONTEX_KEY_NOTIFY_MS_APPID = "notify_ms_appid";

    public static final String CONTEX_KEY_NOTIFY_MS_SERVICE_NAME = "notify_ms_service_name";

    public static final String CONTEX_KEY_NOTIFY_MS_METHOD_NAME = "notify_ms_method_name";

    public static final String CONTEX_KEY_NOTIFY_MS_TRACE_ID = "notify_ms_trace_id";

    public static final String TASK_MS_PREFIX = "task_ms_notify_";

    public static final String TASK_NOT_EXISTS = "task-not-exists";

    /**
     * STOP_TASK_PREFIX is a key prefix, while STOP_TASK_FLAG is a marker value; the two are
     * separate strings with separate uses.
     */
    public static final String STOP_TASK_PREFIX = "ST_ST_";

    public static final String STOP_TASK_FLAG = "[STOP]";


    public static final String BAIDU_ACCESS_TOKEN = "BAIDU_ACCESS_TOKEN";

    public static final String BAIDU_ACCESS_TOKEN_EXPIRE_TIME = "BAIDU_ACCESS_TOKEN_EXPIRE_TIME";

    public static final String BAIDU_ACCESS_TOKEN_LOCK = "BAIDU_ACCESS_TOKEN_LOCK";
    /**
     * Thrown by DistributeCounter.add when its distributed lock is not obtained within 3000 ms.
     */
    public static final ErrorCode DISTRIBUTECOUNT_ERROR = new ErrorCode("aicc.100001",
            ResManager.loadKDString("系统内部错误，计数器发生错误",
                    "aicc.000001",
                    PROJECT_NAME));

    /**
     * The id fills the `%s` slot in decimal. For example, taskDataError(42) gives code aicc.100002
     * with the task number 42 inside the "task data not found" text.
     */
    public static ErrorCode taskDataError(long id) {
        return new ErrorCode("aicc.100002", String.format(ResManager.loadKDString("没有查询到指定任务%s数据",
                "aicc.100002",
                PROJECT_NAME), id));
    }

    public static ErrorCode serviceDataError(String value) {
        return new ErrorCode("aicc.100003", String.format(ResManager.loadKDString("没有查询到指定服务%s数据",
                "aicc.100003",
                PROJECT_NAME), value));
    }

    /**
     * Uses code aicc.110003, which keeps "service has no deployed instance" apart from
     * aicc.100003, "service not found".
     */
    public static ErrorCode serviceNoInstanceDataError(String value) {
        return new ErrorCode("aicc.110003", String.format(ResManager.loadKDString("服务%s没有部署实例数据",
                "aicc.110003",
                PROJECT_NAME), value));
    }

    public static ErrorCode instanceDataError(long id) {
        return new ErrorCode("aicc.100004", String.format(ResManager.loadKDString("没有查询到指定服务实例%s数据",
                "aicc.100004",
                PROJECT_NAME), id));
    }


    /**
     * DataManager.findServiceByNumber raises this with the parameter name "serviceNumber" when it
     * receives a null number.
     */
    public static ErrorCode nullError(String paramName) {
        return new ErrorCode("aicc.100005", String.format(ResManager.loadKDString("参数%s不能为空",
                "aicc.100005",
                PROJECT_NAME), paramName));
    }


    public static final ErrorCode HMACSHA256_ERROR = new ErrorCode("aicc.100006", ResManager.loadKDString("HMAC SHA-256签名失败",
            "aicc.100006",
            PROJECT_NAME));


    /**
     * Arguments fill the template in order, url first and then errMsg. A null errMsg is formatted
     * as the text "null".
     */
    public static ErrorCode httpError(String url, String errMsg) {
        return new ErrorCode("aicc.100007", String.format(ResManager.loadKDString("http请求%s发生错误,%s",
                "aicc.100007",
                PROJECT_NAME), url, errMsg));
    }

    public static ErrorCode internalError(String errmsg) {
        return new ErrorCode("aicc.100008", String.format(ResManager.loadKDString("系统发生错误,%s",
                "aicc.100008",
                PROJECT_NAME), errmsg));
    }

    /**
     * Both the remote error code and its message go into the text, the code inside the
     * parentheses.
     */
    public static ErrorCode apiError(String errCode, String errMsg) {
        return new ErrorCode("aicc.100009", String.format(ResManager.loadKDString("调用API V2.0接口发生错误(%s),%s",
                "aicc.100009",
                PROJECT_NAME), errCode, errMsg));
    }

    public static final ErrorCode ONLY_SUPPORT_CLOUD_SERVER_ERROR = new ErrorCode("aicc.100010", ResManager.loadKDString("API接口只支持公有云服务模式.",
            "aicc.100010",
            PROJECT_NAME));

    /**
     * taskId is a String here, while taskDataError takes a long id.
     */
    public static ErrorCode syncTaskTimeOutError(String taskId) {
        return new ErrorCode("aicc.100011", String.format(ResManager.loadKDString("同步任务[%s]执行超时",
                "aicc.100011",
                PROJECT_NAME), taskId));
    }

    public static ErrorCode syncTaskExecError(String taskId, String errMsg) {
        return new ErrorCode("aicc.100012", String.format(ResManager.loadKDString("同步任务[%s]执行出错,%s",
                "aicc.100012",
                PROJECT_NAME), taskId, errMsg));
    }

    /**
     * Both identifiers appear in the message, so the text shows which tenant and product-instance
     * pair was looked up.
     */
    public static ErrorCode tenantNotExistError(String tenantId, String prodInstId) {
        return new ErrorCode("aicc.100013", String.format(ResManager.loadKDString("未注册的租户，苍穹租户id[%s]-产品实例码[%s]",
                "aicc.100013",
                PROJECT_NAME), tenantId, prodInstId));
    }

    public static final ErrorCode CONFIG_NOT_INIT_ERROR = new ErrorCode("aicc.100014", ResManager.loadKDString("应用配置未初始化",
            "aicc.100014",
            PROJECT_NAME));

    public static final ErrorCode SERVICE_NOT_STARTED_ERROR = new ErrorCode("aicc.100015", ResManager.loadKDString("AI能力中心服务未启动",
            "aicc.100015",
            PROJECT_NAME));

    /**
     * The text speaks of more than 3 attempts, but no retry count is kept or checked in this
     * class.
     */
    public static final ErrorCode GET_BAIDUTOKEN_ERROR = new ErrorCode("aicc.100016", ResManager.loadKDString("获取百度access token尝试超过3次",
            "aicc.100016",
            PROJECT_NAME));


    public static ErrorCode baiduAuthenticationError(String errMsg) {
        return new ErrorCode("aicc.100017", String.format(ResManager.loadKDString("获取百度access token失败,%s",
                "aicc.100017",
                PROJECT_NAME), errMsg));
    }

    /**
     * Fixed code for a task ended by the user; it carries no task id.
     */
    public static final ErrorCode USER_STOPPED = new ErrorCode("aicc.100018", ResManager.loadKDString("用户终止",
            "aicc.100018",
            PROJECT_NAME));
}
