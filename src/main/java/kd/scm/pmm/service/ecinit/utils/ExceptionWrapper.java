package kd.scm.pmm.service.ecinit.utils;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Throws the message, or only logs it when exceptions are ignored.
 */
public class ExceptionWrapper {
    private static final Log log = LogFactory.getLog(ExceptionWrapper.class);

    public static void wrapExceptions(boolean ignoreException, String msg) {
        if (ignoreException) {
            log.warn(msg);
            return;
        }
        throw new KDBizException(msg);
    }
}
