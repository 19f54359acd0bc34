/*
 * Runs the address, address-relation, class-standard, class-update, brand and goods ES actions
 * through the base class's run helper. H2 row counts on each route and MemoryStore records show
 * where their SQL landed and what they changed. Zipped or plain SQL is registered under /ecinit/jd
 * with resource, and failure is compared with the full message text. esRun reseeds the ES configs
 * and triggers before each run.
 */
package kd.scm.pmm.service.ecinit.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.malcore.util.MalSysParamUtil;
import kd.scm.pmm.common.ecinit.entity.EcInitializeArgs;
import kd.scm.pmm.service.ecinit.EcInitTestBase;

class SqlAndIndexActionsTest extends EcInitTestBase {

    /**
     * A preset trigger id that the ES run leaves disabled while preset trigger 5 is enabled.
     */
    private static final long SKIPPED = 1615980237177370624L;

    /**
     * H2 labels the count column N, which the case-insensitive Row lookup still finds as n.
     */
    private static long count(DBRoute route, String table) {
        try (DataSet ds = DB.queryDataSet("t", route, "select count(*) n from " + table, null)) {
            return ds.iterator().next().getLong("n");
        }
    }

    @Test // Every .sql entry of the zip named first in param runs on "pur" / basedata, past one batch
    void importsAddressZipsOnTheirRoutes() {
        // The SQL starts with a -- line, splits CREATE TABLE over two lines and has a .txt entry
        // beside it, yet all 501 rows must arrive.
        resource("/ecinit/jd/ADDR/a4.zip", zip("a.sql", "-- addr\nCREATE TABLE t_a4 (id INT,\nname VARCHAR(9));\n"
            + "INSERT INTO t_a4 VALUES (1, 'x');\n".repeat(501), "a.txt", "junk"));
        resource("/ecinit/jd/ADDR/a6.zip", zip("b.sql", "CREATE TABLE t_a6 (id INT);\nINSERT INTO t_a6 VALUES (1);\n"));

        // Task 4 names a6.zip second, while task 6 runs it on basedata, where exactly one row of
        // t_a6 is expected.
        DynamicObject result = run(task(4, EcAddressImportAction.class, "a4.zip,a6.zip"),
            task(6, EcBdAddressImport4JdAction.class, "a6.zip"));

        assertEquals("2", result.getString("status"));
        assertEquals(501, count(new DBRoute("pur"), "t_a4"));
        assertEquals(1, count(DBRoute.basedata, "t_a6"));
    }

    @Test // The address-relation zip runs on "pur"
    void importsAddressRelationZipOnPur() {
        resource("/ecinit/jd/ADDR/a5.zip", zip("r.sql", "CREATE TABLE t_a5 (id INT);\nINSERT INTO t_a5 VALUES (1);\n"));

        assertEquals("2", run(task(5, EcAddressRelationImportAction.class, "a5.zip")).getString("status"));
        assertEquals(1, count(new DBRoute("pur"), "t_a5"));
    }

    @Test // A blank param or a platform without an ADDR folder fails the run with the action's message
    void addressImportsFailOnBlankParamOrMissingFolder() {
        // Only the jd platform has an ADDR resource, so sn has no such folder.
        resource("/ecinit/jd/ADDR/none.txt", "");
        // Each action is paired with the noun its missing-file message uses.
        Object[][] cases = {{EcAddressImportAction.class, "地址"}, {EcAddressRelationImportAction.class, "电商地址匹配"},
            {EcBdAddressImport4JdAction.class, "行政区划四级地址"}};
        for (Object[] c : cases) {
            Class<?> action = (Class<?>) c[0];
            // For EcAddressImportAction this gives
            // "EcAddressImportAction.doExecute：找不到指定的地址预置SQL文件". It ends in "。" for a blank param
            // and in "路径。" when the folder is missing.
            String msg = action.getSimpleName() + ".doExecute：找不到指定的" + c[1] + "预置SQL文件";
            assertEquals(msg + "。", failure(run(task(4, action, null))));
            // The configured task is then run with platform sn through args.
            config(task(4, action, "a.zip"));
            EcInitializeArgs args = args();
            args.setPlatform("sn");
            assertEquals(msg + "路径。", failure(run(args)));
        }
    }

    @Test // The class standards are saved again; a refused save does not fail the sub-task
    void resavesClassStandardsDespiteARefusedSave() {
        resource("/ecinit/jd/CLASS/j7.sql", "CREATE TABLE t_j7 (id INT);\n");
        long refused = 944842054167432192L, saved = 1368845073734704128L;
        save("bd_goodsclassstandard", "id", refused, "name", "a");
        save("bd_goodsclassstandard", "id", saved, "name", "b");
        // Both records are taken from the store before the run, so their identity can be compared
        // afterwards.
        DynamicObject refusedBefore = MemoryStore.get("bd_goodsclassstandard", refused);
        DynamicObject savedBefore = MemoryStore.get("bd_goodsclassstandard", saved);
        OperationServiceHelper.refuse("bd_goodsclassstandard", "save", refused);

        assertEquals("2", run(task(7, EcClassStandardSqlExecuteAction.class, "j7.sql")).getString("status"));
        // The refused record is still the same object, while the saved one was replaced in the
        // store, and the status is still "2".
        assertSame(refusedBefore, MemoryStore.get("bd_goodsclassstandard", refused));
        assertNotSame(savedBefore, MemoryStore.get("bd_goodsclassstandard", saved));
    }

    @Test // The newest run of the named flow decides: success passes, failed fails naming the platform
    void waitsForTheNewestRunOfTheFlow() {
        DynamicObject flow = object("isc_service_flow", "id", 81L, "number", "FLOW");
        save("isc_service_flow_run", "flow", flow, "status", "failed", "createtime", new Date(1000));
        save("isc_service_flow_run", "flow", flow, "status", "success", "createtime", new Date(2000));
        // The newest run overall, at 3000, failed but belongs to flow OTHER, so it does not
        // decide; FLOW's newest run is the success at 2000.
        save("isc_service_flow_run", "flow", object("isc_service_flow", "id", 82L, "number", "OTHER"),
            "status", "failed", "createtime", new Date(3000));

        assertEquals("2", run(task(8, EcClassUpdate4JdAction.class, "FLOW,10")).getString("status"));
        save("isc_service_flow_run", "flow", flow, "status", "failed", "createtime", new Date(4000));
        // After FLOW fails at 4000, the message names the jd platform as 京东.
        assertEquals("更新“京东”分类异常，请查询对应服务流程日志。", failure(run(args())));
    }

    @Test // The brand SQL is imported only while mdr_item_brand has no code rule
    void importsBrandSqlOnlyWithoutCodeRule() {
        resource("/ecinit/jd/SCHEMA/j9.sql", "CREATE TABLE IF NOT EXISTS t_j9 (id INT);\nINSERT INTO t_j9 VALUES (1);\n");
        // A code rule for another bizobject does not stop the import.
        save("bos_coderule", "bizobject", "other");

        assertEquals("2", run(task(9, EcGoodsBrandCodeRuleCreateAction.class, "j9.sql")).getString("status"));
        save("bos_coderule", "bizobject", "mdr_item_brand");
        // The second run passes without importing. The CREATE uses IF NOT EXISTS, so an import
        // would have added a second row, yet the count stays 1.
        assertEquals("2", run(args()).getString("status"));
        assertEquals(1, count(DBRoute.basedata, "t_j9"));
    }

    /**
     * Saves the same four records with enable "0" before each run, so every call starts from all
     * disabled. It returns their enable values in the order config 1, config 2, trigger 5,
     * SKIPPED.
     */
    private static List<String> esRun() {
        save("pbd_esconfig", "id", 1L, "ispreset", "1", "indexkey", "k", "enable", "0");
        save("pbd_esconfig", "id", 2L, "ispreset", "0", "indexkey", "k", "enable", "0");
        save("pbd_data_sync_trigger", "id", 5L, "ispreset", "1", "enable", "0");
        save("pbd_data_sync_trigger", "id", SKIPPED, "ispreset", "1", "enable", "0");
        assertEquals("2", run(args()).getString("status"));
        return List.of(load("pbd_esconfig", 1L).getString("enable"), load("pbd_esconfig", 2L).getString("enable"),
            load("pbd_data_sync_trigger", 5L).getString("enable"), load("pbd_data_sync_trigger", SKIPPED).getString("enable"));
    }

    @Test // Mode "es" enables presets and cycles triggers, a twice-failed or unreachable mapping falls back to "db", "db" touches nothing
    void initialisesEsPresetsOrFallsBackToDb() {
        // A mutable map, since search_mode is put back to es further down.
        Map<String, Object> params = new HashMap<>(Map.of("search_mode", "es"));
        MemoryStore.PARAMS.put("UUPIH+47DAK", params);
        config(task(10, EcGoodsEsInitAction.class, null));

        // In es mode the preset config 1 and trigger 5 are enabled, while the non-preset config 2
        // and SKIPPED stay off.
        assertEquals(List.of("1", "0", "1", "0"), esRun());
        assertEquals("es", MalSysParamUtil.getSearchMode());
        // Refusing initmapping for config 1 leaves the next run in db mode.
        OperationServiceHelper.refuse("pbd_esconfig", "initmapping", 1L);
        esRun();
        assertEquals("db", MalSysParamUtil.getSearchMode());
        // In db mode a run enables nothing.
        assertEquals(List.of("0", "0", "0", "0"), esRun());

        params.put("search_mode", "es");
        MemoryStore.REFUSED.clear();
        // After the earlier refusals are cleared, initmapping is refused this time with no id
        // named.
        OperationServiceHelper.refuse("pbd_esconfig", "initmapping");
        esRun();
        assertEquals("db", MalSysParamUtil.getSearchMode());
    }
}
