package kd.ai.aicc.core;

import kd.ai.aicc.core.client.LocalClient;
import kd.ai.aicc.core.client.RemoteClient;

/**
 * 客户端类，用于发送请求并接收来自服务端的响应结果
 * 单次任务返回结果
 * */
public  interface IClient {
	
	/**
	 * 同步执行服务
	 * @param requestParameter 请求参数
	 * @return 返回结果
	 */
	public TaskResult syncService(RequestParameter requestParameter);
	
	
	/**
	 * 异步执行服务
	 * @param requestParameter 请求参数
	 * @return 返回结果
	 */
	public TaskResult asyncService(RequestParameter requestParameter);

	/**
	 * 生成客户端实例
	 */
	public  static IClient getInstance() {
		// Builds a new client on every call. RemoteClient is used only for PUBLIC_CLOUND_CLIENT;
		// every other deployment gets LocalClient.
		IClient instance;
		DeployMethod deployMethod = DeployMethod.getDeployMethod();
		
		if (DeployMethod.PUBLIC_CLOUND_CLIENT== deployMethod) {
			instance = new RemoteClient();
		} else {
			instance = new LocalClient();
		}
		
		return instance;
	}

}
