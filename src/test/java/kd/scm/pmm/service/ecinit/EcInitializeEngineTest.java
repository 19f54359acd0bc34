/*
 * Drives EcInitializeEngine with Probe actions that log each run in RUNS and can be made to fail
 * by sub-task id. The tests check that a first run follows subsort and skips invalid, class-less
 * and repeated tasks, and that failures mark the result rows and the admit's openstatus. They also
 * check that a suspend flag or a held mutex stops a run, and that retry and skip resume from the
 * pending map saved in the context.
 */
package kd.scm.pmm.service.ecinit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.operate.MutexHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.scm.pmm.common.ecinit.entity.EcInitializeArgs;

/**
 * The engine's first run, its failures, the retry and the skip of the failed sub-task.
 */
public class EcInitializeEngineTest extends EcInitTestBase {

    /** task id and the tasks still pending in the saved context, at each run of a probe */
    static final List<String> RUNS = new ArrayList<>();

    /**
     * Id of the sub-task for which Probe throws; null means no probe fails. This field and RUNS
     * are reset before each test.
     */
    static Long failing;

    public static class Probe extends AbstractEcInitializeAction {
        @Override
        public void doExecute() {
            // The row goes to "1" before the failure check and to "2" only after the run is
            // logged, so a passing probe ends at "2".
            getResultManager().getEcInitResult().upateEcInitResultDetail(getSubTaskId(), "1");
            if (getSubTaskId().equals(failing)) {
                throw new KDBizException("probe failed");
            }
            // Reads the context that is saved on the result at the moment the probe runs; "-"
            // means none has been saved yet.
            DynamicObject result = load("pmm_initresult", getContext().getInputArgs().getEcInitResultId());
            String context = result.getString("context");
            RUNS.add(getSubTaskId() + ":" + (context == null ? "-"
                : JSON.parseObject(context).getJSONObject("actionsToBeRunMap").keySet()));
            getResultManager().getEcInitResult().upateEcInitResultDetail(getSubTaskId(), "2");
        }
    }

    @BeforeEach
    void clearRuns() {
        RUNS.clear();
        failing = null;
    }

    private static DynamicObject row(DynamicObject result, int index) {
        return result.getDynamicObjectCollection("entryentity").get(index);
    }

    @Test
    void firstRunFollowsSubsortAndSkipsInvalidRows() {
        DynamicObject config = object("pmm_initconfig", "id", CONFIG_ID);
        // The rows are task 13 at subsort 3, task 11 at subsort 1, an invalid task 14, task 15
        // without a class name, and a second row for task 11.
        Object[][] rows = {{3, true, task(13, Probe.class, null)}, {1, true, task(11, Probe.class, null)},
            {2, false, task(14, Probe.class, null)}, {4, true, task(15, null, null)}, {5, true, task(11, Probe.class, null)}};
        for (Object[] values : rows) {
            DynamicObject row = config.getDynamicObjectCollection("entryentity").addNew();
            row.set("subsort", values[0]);
            row.set("valid", values[1]);
            row.set("task", values[2]);
        }
        MemoryStore.save("pmm_initconfig", config);

        DynamicObject result = run(args());

        // Task 11 runs first although it is listed second; at that point no context is saved yet,
        // and when 13 runs the saved pending map still holds 13. Only two result rows exist, so
        // task 15 and the repeated task 11 get neither a run nor a row.
        assertEquals(List.of("11:-", "13:[13]"), RUNS);
        assertEquals("2", result.getString("status"));
        assertEquals(100, result.getInt("progress"));
        assertEquals(2, result.getDynamicObjectCollection("entryentity").size());
        assertTrue(JSON.parseObject(result.getString("context")).getJSONObject("actionsToBeRunMap").isEmpty());
    }

    @Test
    void failuresAreRecordedOnTheResult() {
        EcInitializeArgs missing = args();
        missing.setTaskConfigId(99L);
        // A config id with no record must throw before any result is stored.
        assertThrows(KDBizException.class, () -> new EcInitializeEngine().doEcInitialize(missing));
        assertFalse(MemoryStore.DATA.containsKey("pmm_initresult"));

        DynamicObject unknown = task(12, null, null, "classname", "kd.scm.pmm.NoSuchAction");
        // Task 12 names a class that cannot be found, so its row goes to "3" with the class name
        // in the detail while row 0 stays "2"; the admit moves to "5", and 12 remains pending.
        DynamicObject result = run(task(11, Probe.class, null), unknown);
        assertEquals("3", result.getString("status"));
        assertEquals("2", row(result, 0).getString("substatus"));
        assertEquals("3", row(result, 1).getString("substatus"));
        assertTrue(row(result, 1).getString("detail").contains("kd.scm.pmm.NoSuchAction"));
        assertEquals("5", load("pmm_ecadmit", ADMIT_ID).getString("openstatus"));
        assertTrue(JSON.parseObject(result.getString("context")).getJSONObject("actionsToBeRunMap").containsKey("12"));

        // The suspend flag is keyed by tenant in the "scm" app cache; a set flag fails the
        // sub-task with the asserted detail prefix, and the engine is expected to clear the flag.
        String suspendKey = RequestContext.get().getTenantId() + "_isSuspending";
        AppCache.get("scm").put(suspendKey, "true");
        result = run(task(11, Probe.class, null));
        assertEquals("3", row(result, 0).getString("substatus"));
        assertTrue(row(result, 0).getString("detail").startsWith("手工执行中止"));
        assertTrue(AppCache.get("scm").get(suspendKey, String.class) == null);

        RUNS.clear();
        // Holding the admit's "open" mutex beforehand makes the engine run nothing and leaves the
        // status at "1" and the row at "0".
        MutexHelper.require("pmm_ecadmit", ADMIT_ID, "open", new StringBuilder());
        result = run(task(11, Probe.class, null));
        assertTrue(RUNS.isEmpty());
        assertEquals("1", result.getString("status"));
        assertEquals("0", row(result, 0).getString("substatus"));
    }

    @Test
    void retryRunsOnlyThePendingSubTasks() {
        failing = 12L;
        DynamicObject failed = run(task(11, Probe.class, null), task(12, Probe.class, null));
        // failing is cleared before the retry so that task 12 passes the second time.
        failing = null;
        RUNS.clear();

        EcInitializeEngine engine = new EcInitializeEngine();
        engine.retryEcInitialize(failed.getLong("id"));

        // The retry runs only 12, which finds no context saved yet on the new result; the newest
        // result by id ends at "2" with one row, and the admit moves to "4".
        assertEquals(List.of("12:-"), RUNS);
        DynamicObject retried = MemoryStore.find("pmm_initresult", null, "id desc").get(0);
        assertEquals("2", retried.getString("status"));
        assertEquals(1, retried.getDynamicObjectCollection("entryentity").size());
        assertEquals("4", load("pmm_ecadmit", ADMIT_ID).getString("openstatus"));
    }

    @Test
    void skipMarksTheFailedRowAndRunsTheRest() {
        save("isc_service_flow", "id", 51L, "enable", "0");
        // Task 12 of type "5" lists the disabled flow 51; skipping it marks row 1 "2" with the
        // asserted detail, enables the flow and runs only 13.
        DynamicObject broken = task(12, Probe.class, null, "type", "5");
        broken.getDynamicObjectCollection("entryentity").addNew().set("flow", 51L);
        failing = 12L;
        DynamicObject failed = run(task(11, Probe.class, null), broken, task(13, Probe.class, null));
        RUNS.clear();

        new EcInitializeEngine().retryBySkipCurrFailedTask(failed.getLong("id"));

        assertEquals(List.of("13:-"), RUNS);
        DynamicObject skipped = row(load("pmm_initresult", failed.getLong("id")), 1);
        assertEquals("2", skipped.getString("substatus"));
        assertEquals("手工标过", skipped.getString("detail"));
        assertEquals("1", load("isc_service_flow", 51L).getString("enable"));
        assertEquals("2", MemoryStore.find("pmm_initresult", null, "id desc").get(0).getString("status"));
    }
}
