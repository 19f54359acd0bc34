/*
 * Runs a full initialization with the real parameter and class-standard actions, then checks that
 * both sub-tasks succeed and leave their effects: the order-request mall parameter is set and the
 * class-standard SQL is applied.
 */
package kd.scm.pmm.service.ecinit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.malcore.util.MalSysParamUtil;
import kd.scm.pmm.common.ecinit.entity.EcInitializeArgs;
import kd.scm.pmm.service.ecinit.action.EcClassStandardSqlExecuteAction;
import kd.scm.pmm.service.ecinit.action.EcParamsInitAction;

/**
 * A shop initialization of the mall parameters and the class standards.
 */
class ShopInitializationTest extends EcInitTestBase {

    @Test
    void runsEverySubTaskToSuccess() {
        // The script sits under the "jd" folder, which matches the platform that args() sets, and
        // task 12's param names it. Both lines end in ";", so they split into two statements.
        resource("/ecinit/jd/CLASS/std.sql", "CREATE TABLE t_std (fid BIGINT, fname VARCHAR(20));\n"
            + "INSERT INTO t_std VALUES (1, 'JD');\n");
        config(task(11, EcParamsInitAction.class, null), task(12, EcClassStandardSqlExecuteAction.class, "std.sql"));
        EcInitializeArgs args = args();
        // This is the flag that is later read back through MalSysParamUtil.enableOrderRequest().
        args.setEnableOrderRequest(true);

        DynamicObject result = run(args);

        assertEquals("2", result.getString("status"));
        assertEquals(100, result.getInt("progress"));
        for (DynamicObject row : result.getDynamicObjectCollection("entryentity")) {
            assertEquals("2", row.getString("substatus"));
        }
        assertEquals(2, result.getDynamicObjectCollection("entryentity").size());
        assertEquals(true, MalSysParamUtil.enableOrderRequest());
        // Reads the inserted row back through the basedata route to show that the script ran.
        try (DataSet ds = DB.queryDataSet("test", DBRoute.basedata, "select fname from t_std", null)) {
            assertEquals("JD", ds.iterator().next().getString("fname"));
        }
    }
}
