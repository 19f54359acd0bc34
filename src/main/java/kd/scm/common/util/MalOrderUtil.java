package kd.scm.common.util;

import kd.scm.common.helper.apiconnector.api.util.Parser;
import kd.scm.malcore.util.MalSysParamUtil;

public class MalOrderUtil {

    /**
     * True when the mall runs the new version (mall parameter newmalversion).
     */
    public static boolean getDefaultMalVersion() {
        return Parser.toBoolean(MalSysParamUtil.getMalParam("newmalversion"));
    }
}
