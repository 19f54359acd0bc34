/*
 * Reads mall settings by key through getMalParam, which builds a new AppParam for the root
 * parameter org on every call and asks the platform's parameter cache. The typed readers convert
 * the result: search mode becomes text, and the two switches go through Parser.toBoolean.
 */
package kd.scm.malcore.util;

import kd.bos.entity.param.AppParam;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.common.helper.apiconnector.api.util.Parser;

/**
 * The mall parameters: the app parameters of the mall app at the root org.
 */
public class MalSysParamUtil {

    public static String getSearchMode() {
        Object mode = getMalParam("search_mode");
        // A missing key gives null, not the text "null".
        return mode == null ? null : mode.toString();
    }

    public static boolean enableNewEcCheckInvoice() {
        // A missing value, or any value other than true, reads as false.
        return Parser.toBoolean(getMalParam("enable_new_eccheckinvoice"));
    }

    public static boolean enableOrderRequest() {
        return Parser.toBoolean(getMalParam("enable_orderrequest"));
    }

    public static Object getMalParam(String key) {
        AppParam appParam = new AppParam();
        appParam.setViewType("15");
        appParam.setOrgId(ParameterOrgUtils.getParamRootOrgId());
        appParam.setAppId("UUPIH+47DAK");
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
    }
}
