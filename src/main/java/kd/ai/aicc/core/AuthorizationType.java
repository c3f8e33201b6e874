/*
 * Authentication schemes; parse matches names ignoring case and returns null for null or unknown
 * input.
 */
package kd.ai.aicc.core;

public enum AuthorizationType {

	NONE, API2SIGN, OAUTHTOKEN, APIKEY, BAIDU;

	public static AuthorizationType parse(String value) {
		for (AuthorizationType type : AuthorizationType.values()) {
			if (type.toString().equalsIgnoreCase(value))
				return type;
		}
		return null;
	}
}
