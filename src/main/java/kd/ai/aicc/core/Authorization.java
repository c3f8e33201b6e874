/*
 * Prepares outgoing HTTP POST requests by applying an Instance's authentication scheme. createPost
 * builds the request for the instance URL and auth applies the scheme. For BAIDU the URL gets an
 * access token that getBaiduAccessToken caches with its expiry and refreshes under a distributed
 * lock.
 */
package kd.ai.aicc.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.util.HashMap;

import kd.ai.aicc.core.domain.Instance;
import kd.bos.exception.KDBizException;

import org.apache.http.client.methods.HttpPost;

public class Authorization {

	public static final String BAIDU_TOKEN_URL = System.getProperty("aicc.baidu.token.url", "https://aip.baidubce.com/oauth/2.0/token?grant_type=client_credentials");

	private Authorization() {
	}

	public static void auth(HttpPost request, Instance instance)  {
		// NONE and any unmatched type leave the request unchanged.
		switch (instance.getAuthType()) {
		case API2SIGN:
			Utils.openApiSign(request, "", instance.getSecretKey(),instance.getProxyUserSecretKey());
			break;
		case OAUTHTOKEN:
			Utils.oAuth2Token(request, instance.getSecretKey());
			break;
		case APIKEY:
			Utils.azureApiKeyToken(request, instance.getSecretKey());
			break;
		case BAIDU:
			String accessToken = getBaiduAccessToken(instance,0);
			String url = instance.getUrl();
			// The token goes in as a query parameter, joined with & when the URL already has a
			// query and ? otherwise.
			if(url.contains("?"))
				url+="&access_token="+accessToken;
			else
				url+="?access_token="+accessToken;

			request.setURI(URI.create(url));
			break;
		default:
			break;
		}
	}
	
	public static HttpPost createPost(Instance instance) {
		HttpPost httpPost = new HttpPost(instance.getUrl());
		auth(httpPost, instance);
		return httpPost;
	}
	
	/**
	 * 获得百度的access token。
	 * @param instance
	 * @return
	 */
	public static String getBaiduAccessToken(Instance instance, int tryCount) {

		String accessToken = CacheHelper.getString(Constant.BAIDU_ACCESS_TOKEN);
		if (accessToken != null) {
			String expireTimeStr = CacheHelper.getString(Constant.BAIDU_ACCESS_TOKEN_EXPIRE_TIME);
			// A missing expiry reads as 0, so such a token counts as expired and both keys are
			// cleared.
			long expire = Long.parseLong(expireTimeStr!=null?expireTimeStr:"0");
			if (System.currentTimeMillis() < expire)
				return accessToken;
			else {
				CacheHelper.removeKey(Constant.BAIDU_ACCESS_TOKEN);
				CacheHelper.removeKey(Constant.BAIDU_ACCESS_TOKEN_EXPIRE_TIME);
			}
		}
		// Starting from 0, up to four calls try the lock, each failure sleeping one second; the
		// call with count 4 still checks the cache, returning a token fetched meanwhile, and
		// otherwise throws.
		if(tryCount > 3)
			throw new KDBizException(Constant.GET_BAIDUTOKEN_ERROR);
		boolean locked = DistributeLocker.lock(Constant.BAIDU_ACCESS_TOKEN_LOCK);
		if (locked) {
			try {
				HashMap<String, String> dataMap = new HashMap<String, String>();
				dataMap.put("client_id", instance.getClientId());
				dataMap.put("client_secret", instance.getSecretKey());
				long startTime = System.currentTimeMillis();
				String result = Utils.postByUrlEncodedForm(BAIDU_TOKEN_URL, null, dataMap);
				JSONObject resultObj = JSON.parseObject(result);
				if (!resultObj.containsKey("access_token")){
					String errMsg = resultObj.getString("error_description");
					throw new KDBizException(Constant.baiduAuthenticationError(errMsg));
				}
				accessToken = resultObj.getString("access_token");
				long expiresIn = resultObj.getLong("expires_in");
				// E.g. start 1000 and expires_in 500 give 1500, compared against currentTimeMillis
				// above.
				long expireTime = startTime + expiresIn;

				CacheHelper.putString(Constant.BAIDU_ACCESS_TOKEN, accessToken);
				CacheHelper.putString(Constant.BAIDU_ACCESS_TOKEN_EXPIRE_TIME, String.valueOf(expireTime));
				return accessToken;
			} finally {
				DistributeLocker.releaseLock(Constant.BAIDU_ACCESS_TOKEN_LOCK);
			}
		} else {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new KDBizException(Constant.internalError(e.getMessage()));
			}
			return getBaiduAccessToken(instance,++tryCount);
		}
	}
}
