/*
 * Loads every enabled row of aicc_instance into Instance objects, which ServiceDao then groups by
 * serviceId. Connection fields are copied as read, and the stored auth type is mapped by name to
 * an AuthorizationType constant. The client id and both keys are decoded with Encrypters.decode
 * only when they are non-empty, so blank columns leave those Instance fields unset. The service
 * reference is read as its id alone, and linking the actual Service object is left to the caller.
 */
package kd.ai.aicc.core.dao;

import java.util.ArrayList;
import java.util.List;

import kd.ai.aicc.core.AuthorizationType;
import kd.ai.aicc.core.domain.Instance;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 实例数据库访问
 *
 */
public class InstanceDao {
	// 实例信息的ENTITY名称
	public final static String INSTANCE_ENTITY_NAME = "aicc_instance";
	
	private InstanceDao() {}

	/**
	 * 查询所有的实例
	 * 
	 * @return 实例信息
	 */
	public static List<Instance> queryAllInstance() {
		// The service field is requested as "service.id", so only the referenced id is fetched; it
		// matches the key read at the end of the loop.
		String properties = String.format("%s,%s,%s,%s,%s,%s,%s.id,%s,%s,%s,%s", 
				Property.NAME, Property.MAXPARALLEL, Property.HOST, Property.PORT, Property.CONTEXTURL, Property.PROTOCOL, 
				Property.SERVICE, Property.AUTHTYPE, Property.CLIENTID, Property.SECRETKEY, Property.PROXYUSERSECRETKEY);
		List<QFilter> filters = new ArrayList<>();

		// The filter keeps only rows whose enable flag is "1", so disabled instances never reach
		// ServiceDao.
		QFilter filterStatus = new QFilter(Property.ENABLE, "=", "1");
		filters.add(filterStatus);
		
		DynamicObject[] instanceObjs = BusinessDataServiceHelper.load(INSTANCE_ENTITY_NAME, properties,
				filters.toArray(new QFilter[0]));

		// The list is presized to the row count, and each row yields exactly one Instance, in load
		// order.
		List<Instance> instanceList = new ArrayList<Instance>(instanceObjs.length);

		for (DynamicObject obj : instanceObjs) {
			Instance instance = new Instance();
			instance.setId(obj.getLong(Property.ID));
			instance.setName(obj.getString(Property.NAME));
			instance.setProtocol(obj.getString(Property.PROTOCOL));
			instance.setHost(obj.getString(Property.HOST));
			instance.setPort(obj.getInt(Property.PORT));
			instance.setMaxParallel(obj.getInt(Property.MAXPARALLEL));
			instance.setContextUrl(obj.getString(Property.CONTEXTURL));
			// The stored authtype must equal an AuthorizationType constant name exactly, or
			// valueOf throws and no list is returned at all.
			instance.setAuthType(AuthorizationType.valueOf(obj.getString(Property.AUTHTYPE)));
			String clientId = obj.getString(Property.CLIENTID);
			// Decoding is skipped for empty values, so an instance without a client id keeps the
			// Instance default rather than a decoded empty string.
			if(StringUtils.isNotEmpty(clientId)) {
				instance.setClientId(Encrypters.decode(clientId));
			}
			String secretKey = obj.getString(Property.SECRETKEY);
			if(StringUtils.isNotEmpty(secretKey)) {
				instance.setSecretKey(Encrypters.decode(secretKey));
			}
			String proxyUserSecretKey = obj.getString(Property.PROXYUSERSECRETKEY);
			if(StringUtils.isNotEmpty(proxyUserSecretKey)) {
				instance.setProxyUserSecretKey(Encrypters.decode(proxyUserSecretKey));
			}
			
			// Only the numeric service id is kept here; ServiceDao later compares it with each
			// Service id and sets the back-reference.
			instance.setServiceId(obj.getLong(String.format("%s.id", Property.SERVICE)));
			instanceList.add(instance);
		}
		return instanceList;
	}

}
