/*
 * Persists and queries the aicc_task records that track each service request. A request becomes a
 * Task via convert2Task, has its tenant resolved and is stored by saveRequestAsTask and saveTask.
 * Status changes go through updateStatus, which also appends a row to aicc_task_history, while
 * updateTaskResult and updateStreamFlag set fields without writing history. Those writes build a
 * new DynamicObject carrying the id and the fields to change and pass it to
 * SaveServiceHelper.update. The query methods return pending async tasks in creation order,
 * running tasks, and the status or results for given ids.
 */
package kd.ai.aicc.core.dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.ai.aicc.core.Constant;
import kd.ai.aicc.core.DataManager;
import kd.ai.aicc.core.DeployMethod;
import kd.ai.aicc.core.RequestParameter;
import kd.ai.aicc.core.TaskResult;
import kd.ai.aicc.core.TaskStatusEnum;
import kd.ai.aicc.core.Utils;
import kd.ai.aicc.core.domain.Task;
import kd.ai.aicc.core.domain.Tenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class TaskDao {
	// 每次最多获取500个最早发起的异步任务
	public final static int TOP_TASK_COUNT = 500;
	// 任务实体名称
	public final static String TASK_ENTITY_NAME = "aicc_task";
	// 任务实体在数据库中的TABLE名称
	public final static String TASK_TABLE_NAME = "t_aicc_task";
	// 任务处理历史实体名称
	public final static String TASK_HISTORY_ENTITY_NAME = "aicc_task_history";
	
	private TaskDao() {
	}

	// 生成任务ID
	public static long genTaskID() {
		// Ids come from the platform id generator for t_aicc_task, so a caller can obtain one
		// before any row exists and pass it into saveRequestAsTask.
		return DB.genLongId(TASK_TABLE_NAME);
	}

	/**
	 * 保存请求队列
	 * 
	 * @param taskId   任务ID
	 * @param parameter 请求参数
	 * @param isAsync 是否为异步
	 * @return 任务信息
	 */
	public static Task saveRequestAsTask(long taskId, RequestParameter parameter, boolean isAsync) {
		/*
		 * 转换为任务信息
		 */
		Task task = convert2Task(taskId, parameter, isAsync);
		/*
		 * 查询云企户租户以及租户实例的对应关系，获取租户ID
		 */
		Tenant tenant = DataManager.getInstance().findTenantByCqTenantIdAndProdInstId(parameter.getTenantId(), parameter.getProdInstCode());

		// When no tenant matches the request's cloud tenant and product instance, only the
		// public-cloud-client and private-cloud deployments fall back to the fixed private tenant;
		// every other deployment rejects the request.
		if (tenant == null) {
			DeployMethod deployMethod = Utils.checkLicenseType();
			if (DeployMethod.PUBLIC_CLOUND_CLIENT == deployMethod
					|| DeployMethod.PRIVATE_CLOUND == deployMethod) {
				// 单租户同时更新云企户租户ID及产品实例ID
				tenant = TenantDao.findTenantById(Constant.PRIVATE_TENANT_ID);
				if (tenant == null) {
					throw new KDBizException(Constant.tenantNotExistError(parameter.getTenantId(), parameter.getProdInstCode()));
				}
				// The private tenant is rebound to the tenant id and product instance code
				// reported by Utils, then persisted.
				tenant.setCqTenantId(Utils.getTenantID());
				tenant.setProdInstId(Utils.getProdInstCode());
				/*
				 * 更新（单租户的）租户ID
				 */
				TenantDao.updatePrivateTenant(tenant);
				// The notification comes after updatePrivateTenant, so the new ids are already
				// stored when DataManager is told that tenant data changed.
				DataManager.getInstance().tenantDataChanged();
			} else {
				throw new KDBizException(Constant.tenantNotExistError(parameter.getTenantId(), parameter.getProdInstCode()));
			}
		} 
		task.setTenant(tenant);
		// If the service lookup yields null, saveTask simply leaves the service reference unset.
		task.setService(DataManager.getInstance().findServiceByNumber(parameter.getServiceNumber()));
		/*
		 * 保存任务
		 */
		saveTask(task);
		return task;
	}

	/**
	 * 转换为任务信息
	 * 
	 * @param taskId  任务ID
	 * @param parameter 请求参数
	 * @param isAsync 是否为异步
	 * @return 任务信息
	 */
	public static Task convert2Task(long taskId, RequestParameter parameter, boolean isAsync) {
		Task task = new Task();
		task.setId(taskId);
		// 请求本体是否加密存储
		if (parameter.getContext() != null && parameter.getContext().isEncrypt()) {
			task.setRequestBody(Encrypters.encode(parameter.getServiceParams()));
		} else {
			task.setRequestBody(parameter.getServiceParams());
		}
		// 优先级
		if (parameter.getContext() != null) {
			task.setPriority(parameter.getContext().getPriority());
		} else {
			task.setPriority(1); // 默认优先级
		}
		// 是否流式
		if (isAsync && parameter.getContext() != null) {
			task.setStream(parameter.getContext().isStream());
		}
		// 任务状态
		task.setAsyncTask(isAsync);
		task.setStatusEnum(TaskStatusEnum.CREATE);
		// One Date instance serves both timestamps, so a new task starts with lastupdatetime equal
		// to createtime.
		Date createTime = new Date();
		task.setCreateTime(createTime);
		task.setLastUpdateTime(createTime);
		return task;
	}

	/**
	 * 添加新任务查询
	 * 
	 * @param task 任务信息
	 */
	public static void saveTask(Task task) {
		// 如果存在任务，不再进行添加
		if (QueryServiceHelper.exists(TASK_ENTITY_NAME, task.getId())) {
			// Saving an id that already exists does nothing. Retrying with the same taskId
			// therefore adds no duplicate row, although the tenant lookup in saveRequestAsTask
			// still runs.
			return;
		}

		DynamicObject taskObj = BusinessDataServiceHelper.newDynamicObject(TASK_ENTITY_NAME);
		taskObj.set(Property.ID, task.getId());

		taskObj.set(Property.CREATETIME, task.getCreateTime());
		taskObj.set(Property.LASTUPDATETIME, task.getLastUpdateTime());
		// Status is stored as the enum's string value, and the query filters compare against
		// getValue() in the same way.
		taskObj.set(Property.STATUS, task.getStatusEnum().getValue());
		taskObj.set(Property.ISASYNC, task.isAsyncTask());
		taskObj.set(Property.ISSTREAM, task.isStream());
		taskObj.set(Property.REQUESTBODY, task.getRequestBody());

		taskObj.set(Property.PRIORITY, task.getPriority());
		if (StringUtils.isNotEmpty(task.getErrCode())) {
			taskObj.set(Property.ERRCODE, task.getErrCode());
		}
		if (StringUtils.isNotEmpty(task.getErrMsg())) {
			// errmsg is cut to its first 1024 characters, so a 1500-character message keeps
			// characters 0 to 1023; updateStatus and updateTaskResult apply the same rule.
			if (task.getErrMsg().length() > 1024) {
				taskObj.set(Property.ERRMSG, task.getErrMsg().substring(0, 1024));
			} else {
				taskObj.set(Property.ERRMSG, task.getErrMsg());
			}
		}
		if (StringUtils.isNotEmpty(task.getResult())) {
			taskObj.set(Property.RESULT, task.getResult());
		}

		// Reference fields are set only when present, so a task with no instance yet, as at
		// creation, is stored with the instance field empty.
		if(task.getService() != null) {
			taskObj.set(Property.SERVICE, task.getService().getId());
		}
		if(task.getTenant() != null) {
			taskObj.set(Property.TENANT, task.getTenant().getId());
		}

		if(task.getInstance() != null) {
			taskObj.set(Property.INSTANCE, task.getInstance().getId());
		}

		SaveServiceHelper.save(new DynamicObject[] { taskObj });
	}

	/**
	 * 更新任务
	 * 
	 * @param task （仅）修改后的任务
	 */
	public static void updateStatus(Task task) {

		// lastUpdateTime is refreshed on the passed Task itself, so the history row written
		// afterwards carries the same timestamp as the task row.
		task.setLastUpdateTime(new Date());
		DynamicObject taskObj = BusinessDataServiceHelper.newDynamicObject(TASK_ENTITY_NAME);
		taskObj.set(Property.ID, task.getId());
		taskObj.set(Property.LASTUPDATETIME, task.getLastUpdateTime());
		taskObj.set(Property.STATUS, task.getStatusEnum().getValue());
		
		// The instance is written only when the new status is RUNNING and an instance is assigned.
		if(task.getStatusEnum() == TaskStatusEnum.RUNNING && task.getInstance() != null) {
			taskObj.set(Property.INSTANCE, task.getInstance().getId());
		}

		if (StringUtils.isNotEmpty(task.getResult())) {
			taskObj.set(Property.RESULT, task.getResult());
		}

		if (StringUtils.isNotEmpty(task.getErrCode())) {
			taskObj.set(Property.ERRCODE, task.getErrCode());
		}

		if (StringUtils.isNotEmpty(task.getErrMsg())) {
			if (task.getErrMsg().length() > 1024) {
				taskObj.set(Property.ERRMSG, task.getErrMsg().substring(0, 1024));
			} else {
				taskObj.set(Property.ERRMSG, task.getErrMsg());
			}
		}

		SaveServiceHelper.update(taskObj);

		// History is written after the task update, so if the update throws, no history row is
		// added.
		saveStatusHistory(task);
	}

	/**
	 * 更新任务的流式标志
	 * 
	 * @param task （仅）修改后的任务
	 */
	public static void updateStreamFlag(Task task) {

		// Only the id and isstream are set, so lastupdatetime is not refreshed and no history row
		// is written.
		DynamicObject taskObj = BusinessDataServiceHelper.newDynamicObject(TASK_ENTITY_NAME);
		taskObj.set(Property.ID, task.getId());
		taskObj.set(Property.ISSTREAM, task.isStream());
		SaveServiceHelper.update(taskObj);
	}

	/**
	 * 保存任务状态更新历史
	 * 
	 * @param task 状态已更新的任务
	 */
	private static void saveStatusHistory(Task task) {

		// Each history row links to the task by id and copies the status and timestamp that
		// updateStatus just stored.
		DynamicObject statusHistoryObj = BusinessDataServiceHelper.newDynamicObject(TASK_HISTORY_ENTITY_NAME);
		statusHistoryObj.set(Property.TASK, task.getId());
		statusHistoryObj.set(Property.LASTUPDATETIME, task.getLastUpdateTime());
		statusHistoryObj.set(Property.STATUS, task.getStatusEnum().getValue());

		SaveServiceHelper.save(new DynamicObject[] { statusHistoryObj });
	}

	/**
	 * 查询任务的请求参数
	 * 
	 * @param task 需要查询的任务信息（输入输出）
	 */
	public static void queryRequestParameters(Task task) {
		// The body is loaded only when the Task does not already hold one, as with tasks from
		// queryTaskForExecute, whose property list omits requestbody. It comes back exactly as
		// stored, so a body saved encoded stays encoded.
		if (task.getRequestBody() == null) {
			String properties = String.format("%s,%s", Property.ID, Property.REQUESTBODY);
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(task.getId(), TASK_ENTITY_NAME, properties);
			task.setRequestBody(obj.getString(Property.REQUESTBODY));
		}
	}

	/**
	 * 查询需要执行的任务
	 * 
	 * @param fromTime 查询起始时间，仅查询该时间之后创建的任务
	 * @return 待执行的任务
	 */
	public static List<Task> queryTaskForExecute(Date fromTime) {
		// Reading "service.id" and "tenant.id" fetches just the referenced ids, so the returned
		// Tasks carry ids, not Service or Tenant objects.
		String properties = String.format("%s,%s,%s,%s.id,%s.id,%s", 
				Property.STATUS, Property.PRIORITY, Property.ISSTREAM, 
				Property.SERVICE, Property.TENANT, Property.CREATETIME);
		List<QFilter> filters = new ArrayList<>();

		// 加载状态为CREATE的任务
		String[] status = { TaskStatusEnum.CREATE.getValue() };
		QFilter filterStatus = new QFilter(Property.STATUS, "in", status);
		filters.add(filterStatus);

		// 加载起始时间之后创建的任务
		QFilter filterTime = new QFilter(Property.CREATETIME, ">=", fromTime);
		filters.add(filterTime);

		// 加载异步任务
		QFilter filterAsync = new QFilter(Property.ISASYNC, "=", "1");
		filters.add(filterAsync);

		// 按创建时间排序，每次最多500个任务
		String orderBy = String.format("%s", Property.CREATETIME);

		// Rows are sorted ascending by createtime and capped at TOP_TASK_COUNT. With 800 pending
		// tasks, the 500 oldest come back and the rest wait for a later call.
		DynamicObject[] taskCol = BusinessDataServiceHelper.load(TASK_ENTITY_NAME, properties,
				filters.toArray(new QFilter[0]), orderBy, TOP_TASK_COUNT);

		List<Task> tasks = new ArrayList<Task>(taskCol.length);

		for (DynamicObject taskObj : taskCol) {
			Task task = new Task();
			task.setId(taskObj.getLong(Property.ID));
			task.setPriority(taskObj.getInt(Property.PRIORITY));
			task.setCreateTime(taskObj.getDate(Property.CREATETIME));
			task.setStatusEnum(TaskStatusEnum.parse(taskObj.getString(Property.STATUS)));
			task.setServiceId(taskObj.getLong(String.format("%s.id",Property.SERVICE)));
			task.setTenantId(taskObj.getLong(String.format("%s.id",Property.TENANT)));
			// This is set to true without reading isasync, because the filter already admitted
			// only async rows.
			task.setAsyncTask(true);
			task.setStream(taskObj.getBoolean(Property.ISSTREAM));
			tasks.add(task);
		}

		return tasks;
	}

	/**
	 * 查询正在运行的任务
	 * 
	 * @param fromTime 查询起始时间
	 * @return 运行中的任务
	 */
	public static List<Task> queryRunningTasks(Date fromTime) {
		// Only the id, instance id and tenant id are fetched, and these are the only fields set on
		// each returned Task.
		String properties = String.format("%s,%s.id,%s.id", Property.ID, Property.INSTANCE, Property.TENANT);
		List<QFilter> filters = new ArrayList<>();

		// 加载状态为RUNNING的任务
		String[] status = { TaskStatusEnum.RUNNING.getValue() };
		QFilter filterStatus = new QFilter(Property.STATUS, "in", status);
		filters.add(filterStatus);

		// 加载起始时间之后创建的任务
		QFilter filterTime = new QFilter(Property.CREATETIME, ">=", fromTime);
		filters.add(filterTime);

		DynamicObject[] taskCol = BusinessDataServiceHelper.load(TASK_ENTITY_NAME, properties,
				filters.toArray(new QFilter[0]));

		List<Task> tasks = new ArrayList<Task>(taskCol.length);

		for (DynamicObject taskObj : taskCol) {
			Task task = new Task();
			task.setId(taskObj.getLong(Property.ID));
			task.setInstanceId(taskObj.getLong(String.format("%s.id",Property.INSTANCE)));
			task.setTenantId(taskObj.getLong(String.format("%s.id",Property.TENANT)));
			tasks.add(task);
		}

		return tasks;
	}

	/**
	 * 查询任务状态
	 * 
	 * @param taskIdStrList 需要查询的所有任务ID集合
	 * @return 任务状态
	 */
	public static String[] queryTaskStatus(String[] taskIdStrList) {
		String properties = String.format("%s,%s", Property.ID, Property.STATUS);
		List<QFilter> filters = new ArrayList<>();

		// Long.parseLong throws NumberFormatException for any non-numeric id, which fails the
		// whole call.
		long[] taskIdArray = convertIdType(taskIdStrList);

		QFilter filterStatus = new QFilter(Property.ID, "in", taskIdArray);
		filters.add(filterStatus);

		DynamicObject[] taskCol = BusinessDataServiceHelper.load(TASK_ENTITY_NAME, properties,
				filters.toArray(new QFilter[0]));

		String[] taskStatus = new String[taskIdArray.length];

		for (DynamicObject taskObj : taskCol) {
			long id = taskObj.getLong(Property.ID);
			String status = taskObj.getString(Property.STATUS);
			// 按传入ID的顺序填入状态
			for (int i = 0; i < taskIdArray.length; i++) {
				if (taskIdArray[i] == id) {
					taskStatus[i] = status;
				}
			}
		}

		for (int i = 0; i < taskStatus.length; i++) {
			if (taskStatus[i] == null) {
				// Ids with no row, like 9 above, report NOTEXIST, so the result always has one
				// entry per input id.
				taskStatus[i] = "NOTEXIST";
			}
		}

		return taskStatus;
	}

	/**
	 * 查询正在执行（CREATE和RUNNING）的异步任务
	 * 
	 * @return 运行中的异步任务ID集合
	 */
	public static long[] queryRunningAsyncTasks() {
		String properties = String.format("%s", Property.ID);
		List<QFilter> filters = new ArrayList<>();
		// 加载状态为CREATE、RUNNING的任务
		String[] status = { TaskStatusEnum.CREATE.getValue(), TaskStatusEnum.RUNNING.getValue() };
		QFilter filterStatus = new QFilter(Property.STATUS, "in", status);
		filters.add(filterStatus);
		// 并且是异步任务
		QFilter filterAsync = new QFilter(Property.ISASYNC, "=", true);
		filters.add(filterAsync);

		DynamicObject[] taskCol = BusinessDataServiceHelper.load(TASK_ENTITY_NAME, properties,
				filters.toArray(new QFilter[0]));

		// The array is sized from the loaded rows and filled with one id per row.
		long[] taskIdArray = new long[taskCol.length];

		int i = 0;
		for (DynamicObject taskObj : taskCol) {
			taskIdArray[i++] = taskObj.getLong(Property.ID);
		}

		return taskIdArray;
	}

	/**
	 * 查询任务结果
	 * 
	 * @param taskIdList 需要查询的任务ID集合
	 * @return 任务结果
	 */
	public static List<TaskResult> queryTaskResult(long[] taskIdList) {
		String properties = String.format("%s,%s,%s,%s,%s", Property.ID, Property.RESULT, Property.STATUS,
				Property.ERRCODE, Property.ERRMSG);
		List<QFilter> filters = new ArrayList<>();

		QFilter filterStatus = new QFilter(Property.ID, "in", taskIdList);
		filters.add(filterStatus);

		DynamicObject[] taskCol = BusinessDataServiceHelper.load(TASK_ENTITY_NAME, properties,
				filters.toArray(new QFilter[0]));

		// Results are not aligned with taskIdList, and ids without a row are simply absent rather
		// than reported.
		List<TaskResult> results = new ArrayList<TaskResult>(taskCol.length);

		for (DynamicObject taskObj : taskCol) {
			TaskResult taskResult = new TaskResult();
			taskResult.setId(taskObj.getLong(Property.ID));
			taskResult.setStatus(taskObj.getString(Property.STATUS));
			taskResult.setResult(taskObj.getString(Property.RESULT));
			taskResult.setErrCode(taskObj.getString(Property.ERRCODE));
			taskResult.setErrMsg(taskObj.getString(Property.ERRMSG));
			results.add(taskResult);
		}
		return results;
	}

	/**
	 * 将字符串类型的任务ID转换为long类型
	 */
	public static long[] convertIdType(String[] taskIdStrList) {
		long[] taskIdLongList = new long[taskIdStrList.length];

		for (int i = 0; i < taskIdStrList.length; i++) {
			taskIdLongList[i] = Long.parseLong(taskIdStrList[i]);
		}
		return taskIdLongList;
	}

	/**
	 * 更新任务信息
	 * 
	 * @param taskResult 任务结果
	 */
	public static void updateTaskResult(TaskResult taskResult) {

		// Unlike updateStatus, this touches no Task object and writes no history; the status
		// string is stored exactly as given.
		DynamicObject taskObj = BusinessDataServiceHelper.newDynamicObject(TASK_ENTITY_NAME);
		taskObj.set(Property.ID, taskResult.getId());
		taskObj.set(Property.LASTUPDATETIME, new Date());
		taskObj.set(Property.STATUS, taskResult.getStatus());

		if (StringUtils.isNotEmpty(taskResult.getErrCode())) {
			taskObj.set(Property.ERRCODE, taskResult.getErrCode());
		}

		if (StringUtils.isNotEmpty(taskResult.getResult())) {
			taskObj.set(Property.RESULT, taskResult.getResult());
		}

		if (StringUtils.isNotEmpty(taskResult.getErrMsg())) {
			if (taskResult.getErrMsg().length() > 1024) {
				taskObj.set(Property.ERRMSG, taskResult.getErrMsg().substring(0, 1024));
			} else {
				taskObj.set(Property.ERRMSG, taskResult.getErrMsg());
			}
		}

		SaveServiceHelper.update(taskObj);
	}

	/**
	 * 是否为流式任务
	 * 
	 * @param taskId 任务ID
	 * @return 流式值
	 */
	public static boolean isStreamTask(long taskId) {
		// A missing row or a KDException both yield false, so callers treat unknown tasks as
		// non-streaming.
		try {
			String properties = String.format("%s,%s", Property.ID, Property.ISSTREAM);
			DynamicObject taskObj = BusinessDataServiceHelper.loadSingle(taskId, TASK_ENTITY_NAME, properties);
			if (taskObj == null) {
				return false;
			}
			return taskObj.getBoolean(Property.ISSTREAM);
		} catch (KDException e) {
			return false;
		}
	}

	/**
	 * 根据ID查询任务
	 * 
	 * @param taskId 任务ID
	 * @return 含状态和创建时间的任务信息
	 */
	public static Task queryTaskStatus(long taskId) {
		// Only the status and createtime are loaded; the returned Task has just these two fields
		// plus its id set.
		String properties = String.format("%s,%s,%s", Property.ID, Property.STATUS, Property.CREATETIME);
		DynamicObject taskObj = BusinessDataServiceHelper.loadSingle(taskId, TASK_ENTITY_NAME, properties);
		Task task = new Task();
		task.setId(taskId);
		task.setStatusEnum(TaskStatusEnum.parse(taskObj.getString(Property.STATUS)));
		task.setCreateTime(taskObj.getDate(Property.CREATETIME));
		return task;
	}

}
