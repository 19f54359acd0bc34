package kd.scm.pmm.service.ecinit.utils;

import java.util.Date;

public class TimeUtils {

    /**
     * Whole seconds from start to end; 0 when start is null.
     */
    public static long getSecond(Date start, Date end) {
        if (start == null) {
            return 0;
        }
        return (end.getTime() - start.getTime()) / 1000;
    }
}
