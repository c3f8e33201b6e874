/*
 * Reads and writes the single configuration record of the aicc_config entity, always under the
 * fixed CONFIG_ID. getConfig loads the server URL and the two key fields and runs both keys
 * through Encrypters.decode. saveConfig and updateConfig both build the record through toObj,
 * which runs the keys through Encrypters.encode, so stored key values pass only through this
 * encode/decode pair. saveConfig inserts the record and updateConfig overwrites it under the same
 * ID.
 */
package kd.ai.aicc.core.dao;

import kd.ai.aicc.core.Constant;
import kd.ai.aicc.core.domain.Config;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 配置信息实体数据访问
 *
 */
public class ConfigDao {
	// 配置信息表
	public final static String ENTITY_NAME = "aicc_config";
	// 只有一个配置信息，因此使用固定ID
	public final static long CONFIG_ID = 1767599069259225288L;
	
	private ConfigDao() {}

	/**
	 * 查询服务配置信息
	 * 
	 * @return 服务配置信息
	 */
	public static Config getConfig() {

		// The comma-joined list, e.g. "id,publiccloudserverurl,secretkey,usersecretkey", limits
		// the fields that loadSingle fetches to the ones read below.
		String properties = String.format("%s,%s,%s,%s", Property.ID, Property.PUBLICCLOUDSERVERURL,
				Property.SECRETKEY, Property.PROXYUSERSECRETKEY);
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(CONFIG_ID, ENTITY_NAME, properties);
		// A missing record means the configuration was never saved, so callers get a business
		// exception instead of a null Config.
		if (obj == null) {
			throw new KDBizException(Constant.CONFIG_NOT_INIT_ERROR);
		} else {
			Config config = new Config();
			// The id is taken from the constant rather than from the loaded object, because only
			// one record can exist.
			config.setId(CONFIG_ID);
			config.setPublicCloudServerUrl(obj.getString(Property.PUBLICCLOUDSERVERURL));
			String secretKey = obj.getString(Property.SECRETKEY);
			config.setSecretKey(Encrypters.decode(secretKey));
			config.setProxyUserSecretKey(Encrypters.decode(obj.getString(Property.PROXYUSERSECRETKEY)));
			return config;
		}
	}

	/**
	 * 新增服务配置信息
	 * 
	 * @param config 服务配置信息
	 */
	public static void saveConfig(Config config) {
		DynamicObject obj = toObj(config);
		SaveServiceHelper.save(new DynamicObject[] { obj });
	}

	/**
	 * 修改服务配置信息
	 * 
	 * @param config 服务配置信息
	 */
	public static void updateConfig(Config config) {
		DynamicObject obj = toObj(config);
		SaveServiceHelper.update(obj);
	}
	
	// 将配置信息转换为实体对象（密钥加密存储）
	public static DynamicObject toObj(Config config) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
		// Every save or update targets CONFIG_ID, whatever id the passed Config carries, so this
		// code never creates a second configuration record.
		obj.set(Property.ID, ConfigDao.CONFIG_ID);
		obj.set(Property.PUBLICCLOUDSERVERURL, config.getPublicCloudServerUrl());
		obj.set(Property.SECRETKEY, Encrypters.encode(config.getSecretKey()));
		obj.set(Property.PROXYUSERSECRETKEY, Encrypters.encode(config.getProxyUserSecretKey()));
		return obj;
	}

}
