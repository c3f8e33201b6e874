/*
 * Builds the in-memory tree of enabled services with their instances. It first loads all enabled
 * instances through InstanceDao, then loads the aicc_service rows. For each service it attaches
 * the instances whose serviceId equals the service id and sets the back-reference on each of those
 * instances. An instance whose service is not among the loaded rows ends up in no list and keeps
 * no service reference.
 */
package kd.ai.aicc.core.dao;

import java.util.ArrayList;
import java.util.List;

import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Service;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 服务数据访问
 *
 */
public class ServiceDao {

	// 服务信息的ENTITY名称
	public final static String SERVICE_ENTITY_NAME = "aicc_service";
	
	private ServiceDao() {}

	/**
	 * 查询所有的服务以及实例
	 * 
	 * @return 服务以及实例信息
	 */
	public static List<Service> queryAllServiceAndInstances() {
		String properties = String.format("%s,%s,%s,%s,%s,%s", 
				Property.ID, Property.NUMBER, Property.NAME, 
				Property.REQUESTSAMPLE, Property.RESPONSESAMPLE, Property.SUPPORTSTREAM);
		List<QFilter> filters = new ArrayList<>();
		// 状态为有效的服务
		QFilter filterStatus = new QFilter(Property.ENABLE, "in", "1");
		filters.add(filterStatus);

		// Instances are loaded once up front and matched in memory, which costs services ×
		// instances comparisons instead of one query per service.
		List<Instance> instances = InstanceDao.queryAllInstance();
		
		DynamicObject[] serviceObjs = BusinessDataServiceHelper.load(SERVICE_ENTITY_NAME, properties,
				filters.toArray(new QFilter[0]));
		List<Service> services = new ArrayList<Service>(serviceObjs.length);
		
		for (DynamicObject obj : serviceObjs) {
			Service service = new Service();
			service.setId(obj.getLong(Property.ID));
			service.setNumber(obj.getString(Property.NUMBER));
			service.setName(obj.getString(Property.NAME));
			service.setSupportStream(obj.getBoolean(Property.SUPPORTSTREAM));
			service.setRequestSample(obj.getString(Property.REQUESTSAMPLE));
			service.setResponseSample(obj.getString(Property.RESPONSESAMPLE));
			services.add(service);
			
			// Each service gets a fresh list, so a service with no enabled instance gets an empty
			// list, not null.
			List<Instance> serviceInstances = new ArrayList<>();
			for(Instance instance:instances) {
				// An instance joins a service only when its stored service id equals that
				// service's id; for example, service 42 collects every instance read with
				// service.id 42.
				if(service.getId() == instance.getServiceId()) {
					// 设置instance引用的service
					instance.setService(service);
					serviceInstances.add(instance);
				}
			}
			// 设置service中的所有instances
			service.setInstances(serviceInstances);
		}
		
		return services;
	}

}
