package kd.scm.common.ecapi.jd;

import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;

/**
 * Stand-in for JD's sign-in: refuses when an argument is blank, else gives a new random refresh
 * token that expires in a year.
 */
public class JDAccessTokenUtil {

    public static String getJDTokenJSON(String userName, String passWord, String tenantId, String clientId,
                                        String secret) {
        JSONObject json = new JSONObject();
        for (String arg : new String[] {userName, passWord, tenantId, clientId, secret}) {
            if (StringUtils.isBlank(arg)) {
                json.put("success", "false");
                json.put("resultMessage", "user, password, tenant, client id and secret are all required");
                return json.toJSONString();
            }
        }
        JSONObject result = new JSONObject();
        result.put("refresh_token", UUID.randomUUID().toString());
        result.put("refresh_token_expires", String.valueOf(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
        json.put("success", "true");
        json.put("result", result);
        return json.toJSONString();
    }
}
