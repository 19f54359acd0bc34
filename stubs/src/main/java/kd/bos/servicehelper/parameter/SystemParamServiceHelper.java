package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.MemoryStore;

/**
 * Stand-in for the platform's app parameters, kept per app id.
 */
public class SystemParamServiceHelper {

    /**
     * App id alone keys these; the platform adds view type and org.
     */
    public static void saveAppParameter(AppParam appParam, Map<String, Object> params) {
        MemoryStore.PARAMS.computeIfAbsent(appParam.getAppId(), k -> new LinkedHashMap<>()).putAll(params);
    }

    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        Map<String, Object> params = MemoryStore.PARAMS.get(appParam.getAppId());
        return params == null ? null : params.get(key);
    }
}
