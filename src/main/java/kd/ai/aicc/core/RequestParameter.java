/*
 * Serializable request a client sends to call an AI service: product instance, tenant, service
 * code and service parameters, plus an optional Context of non-business settings. The ApiModel and
 * ApiParam annotations describe each field for the OpenAPI layer; the class itself makes no
 * checks.
 */
package kd.ai.aicc.core;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * AI客户端调用AI服务的参数类
 * */
@ApiModel
public class RequestParameter implements Serializable {
	@ApiParam(value = "产品实例码", example = "xxxx-xxxx-xxxx-xxxx", required = true)
	private String prodInstCode;
	@ApiParam(value = "苍穹租户Id", example = "133990*****273232", required = true)
	private String tenantId;
	@ApiParam(value = "服务编码", example = "ocr-detect", required = true)
	private String serviceNumber;
	@ApiParam(value = "服务参数", example = "{'p1':'p1','p2':'p2'}", required = true)
	private String serviceParams;
	/**
	 * May be null, as it is marked not required, so readers must handle a missing context.
	 */
	@ApiParam(value = "非业务的上下参数,", example = "context:{priority:10,pagecount:10}", required = false)
	private Context context;

	/**
	 * Non-business settings; every field is a primitive, so an unset value reads as 0 or false
	 * rather than null.
	 */
	@ApiModel
	public static class Context implements Serializable {
		/**
		 * Per the annotation the range is 1 to 10 with smaller meaning earlier; nothing here
		 * enforces it.
		 */
		@ApiParam(value = "优先级1-10,越小优先级越高", example = "10", required = false)
		private int priority;
		@ApiParam(value = "ocr流量计费页数", example = "1", required = false)
		private int pageCount;
		@ApiParam(value = "流式", example = "false", required = false)
		private boolean stream;
		@ApiParam(value = "任务id", example = "100001", required = false)
		private long taskId;
		@ApiParam(value = "是否加密", example = "false", required = false)
		private boolean isEncrypt;

		public int getPriority() {
			return priority;
		}

		public void setPriority(int priority) {
			this.priority = priority;
		}

		public int getPageCount() {
			return pageCount;
		}

		public void setPageCount(int pageCount) {
			this.pageCount = pageCount;
		}

		public boolean isStream() {
			return stream;
		}

		public void setStream(boolean stream) {
			this.stream = stream;
		}

		public long getTaskId() {
			return taskId;
		}

		public void setTaskId(long taskId) {
			this.taskId = taskId;
		}


		public boolean isEncrypt() {
			return isEncrypt;
		}

		/**
		 * With getter isEncrypt and setter setEncrypt, bean tools see this property as encrypt.
		 */
		public void setEncrypt(boolean encrypt) {
			isEncrypt = encrypt;
		}
	}

	public String getProdInstCode() {
		return prodInstCode;
	}

	public void setProdInstCode(String prodInstCode) {
		this.prodInstCode = prodInstCode;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getServiceNumber() {
		return serviceNumber;
	}

	public void setServiceNumber(String serviceNumber) {
		this.serviceNumber = serviceNumber;
	}

	public String getServiceParams() {
		return serviceParams;
	}

	public void setServiceParams(String serviceParams) {
		this.serviceParams = serviceParams;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
