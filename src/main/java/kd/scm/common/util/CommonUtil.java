package kd.scm.common.util;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public class CommonUtil {

    /**
     * Throws the result's message and every error row's message when the operation failed.
     */
    public static void check(OperationResult result) {
        if (result.isSuccess()) {
            return;
        }
        StringBuilder msg = new StringBuilder(result.getMessage());
        for (OperateErrorInfo info : result.getAllErrorOrValidateInfo()) {
            msg.append('\n').append(info.getMessage());
        }
        throw new KDBizException(msg.toString());
    }
}
