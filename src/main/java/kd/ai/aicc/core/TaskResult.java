/*
 * Serializable result of one task, used both as a returned answer and as the payload of pushed
 * notices; a plain data holder with no checks.
 */
package kd.ai.aicc.core;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * AI服务任务的执行结果类
 * */
@ApiModel
public class TaskResult implements Serializable{

	@ApiParam(value = "任务id", example = "100001111111", required = true)
	private long id;

	/**
	 * Holds a TaskStatusEnum value string such as "running" or "success".
	 */
	@ApiParam(value = "任务状态", example = "create", required = false)
	private String status;

	@ApiParam(value = "任务结果", example = "json串", required = false)
	private String result;

	@ApiParam(value = "错误代码", example = "0", required = false)
	private String errCode;

	@ApiParam(value = "错误信息", example = "系统错误", required = false)
	private String errMsg;
	@ApiParam(value = "是否流式消息", example = "false", required = false)
	private boolean stream;
	/**
	 * For stream notices, numbers lines from 1 in send order; stays 0 for results that are not
	 * streamed.
	 */
	@ApiParam(value = "流式消息序号", example = "1", required = false)
	private int streamSeqNO;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getErrCode() {
		return errCode;
	}

	public void setErrCode(String errCode) {
		this.errCode = errCode;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public boolean isStream() {
		return stream;
	}

	public void setStream(boolean stream) {
		this.stream = stream;
	}

	public int getStreamSeqNO() {
		return streamSeqNO;
	}

	public void setStreamSeqNO(int streamSeqNO) {
		this.streamSeqNO = streamSeqNO;
	}
}
