/*
 * Stand-in for the host platform's product information: the product instance code comes from the
 * setting stub.prodinstcode (a system property).
 */
package kd.bos.servicehelper.license;

import java.util.HashMap;
import java.util.Map;

public class LicenseServiceHelper {
    private LicenseServiceHelper() {
    }

    public static Map<String, String> getProductInfo() {
        Map<String, String> info = new HashMap<>();
        info.put("prodInstCode", System.getProperty("stub.prodinstcode"));
        return info;
    }
}
