/*
 * Holds the field names of the aicc entities as string constants, which ConfigDao, InstanceDao,
 * ServiceDao and TaskDao use in property lists, filters and get/set calls. A constant's name does
 * not always match its stored field name, so code should always refer to the field through the
 * constant.
 */
package kd.ai.aicc.core.dao;

public class Property {
	/**
	 * The class holds constants only, and the private constructor blocks instantiation.
	 */
	private Property(){}
	public final static String ID = "id";
	public final static String LASTUPDATETIME = "lastupdatetime";
	public final static String STATUS = "status";
	public final static String ENABLE = "enable";
	public final static String TASK = "task";
	/**
	 * The names differ here: RESULT is stored as result_tag, and REQUESTSAMPLE, RESPONSESAMPLE and
	 * REQUESTBODY likewise carry a _tag suffix.
	 */
	public final static String RESULT = "result_tag";
	public final static String ERRCODE = "errcode";
	public final static String ERRMSG = "errmsg";
	public final static String REQUESTSAMPLE = "requestsample_tag";
	public final static String RESPONSESAMPLE = "responsesample_tag";
	public final static String REQUESTBODY = "requestbody_tag";
	public final static String REQUESTHEADERS = "requestheaders";
	public final static String PRIORITY = "priority";
	public final static String AUTHTYPE = "authtype";
	public final static String CLIENTID = "clientid";
	public final static String SECRETKEY = "secretkey";
	/**
	 * PROXYUSERSECRETKEY maps to the field usersecretkey, which is read from both aicc_config and
	 * aicc_instance.
	 */
	public final static String PROXYUSERSECRETKEY = "usersecretkey";

	/**
	 * SERVICE, INSTANCE and TENANT are reference fields: reads append ".id" (for example
	 * "tenant.id"), while TaskDao writes set the referenced id directly.
	 */
	public final static String SERVICE = "service";
	public final static String INSTANCE = "instance";
	public final static String TENANT = "tenant";
	public final static String NAME = "name";
	public final static String MAXPARALLEL = "maxparallel";
	public final static String HOST = "host";
	public final static String PORT = "port";
	public final static String CONTEXTURL = "contexturl";
	public final static String PROTOCOL = "protocol";
	public final static String ISASYNC = "isasync";
	public final static String CREATETIME = "createtime";
	public final static String SUPPORTSTREAM = "supportstream";
	public final static String ISSTREAM = "isstream";
	public final static String CQTENANTID = "cqtenantid";
	public final static String PRODINSTID = "prodinstid";
	public final static String BUYQPS = "buyqps";
	public final static String PUBLICCLOUDSERVERURL = "publiccloudserverurl";
	// 公共属性
	public final static String NUMBER = "number";
}
