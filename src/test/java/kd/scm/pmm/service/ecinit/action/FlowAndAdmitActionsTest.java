/*
 * Runs the flow, database-link, schema, parameter and admit actions through the base class's run
 * helper. Each run is checked for the status it reports, its failure text, and the records left in
 * MemoryStore, in its parameter map and on the H2 routes. Each test sets up one task with config
 * or task, seeds records with save, and runs it. It then changes the args, the stored records or
 * the refused operations and runs again, so later assertions depend on what earlier runs of the
 * same test wrote. flows, enable and flowRun build the flow entries a task points at and the
 * flow-run history the goods update reads.
 */
package kd.scm.pmm.service.ecinit.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.pmm.common.ecinit.entity.EcInitializeArgs;
import kd.scm.pmm.service.ecinit.EcInitTestBase;

/** The flow, link, schema, parameter and admit sub-tasks as the engine runs them. */
class FlowAndAdmitActionsTest extends EcInitTestBase {

    /**
     * Each id becomes a disabled isc_service_flow record (enable "0") plus a new entryentity row
     * whose flow is that id. The same task comes back, so the call can sit inside config; with no
     * ids the task is returned unchanged.
     */
    private static DynamicObject flows(DynamicObject task, long... ids) {
        for (long id : ids) {
            save("isc_service_flow", "id", id, "enable", "0");
            task.getDynamicObjectCollection("entryentity").addNew().set("flow", id);
        }
        return task;
    }

    /**
     * Reads enable from a fresh load, so it shows what the last run stored; the tests compare it
     * with "0" and "1".
     */
    private static String enable(String entity, long id) {
        return load(entity, id).getString("enable");
    }

    /**
     * Adds one run of the flow numbered FLOW11, the number the goods-update param "FLOW11,10"
     * starts with, with the given status and a creation time in milliseconds. Later calls use
     * later times, so the newest run changes with each call.
     */
    private static void flowRun(String status, long time) {
        save("isc_service_flow_run", "flow", object("isc_service_flow", "number", "FLOW11"), "status", status,
            "createtime", new Date(time));
    }

    @Test
    void goodsUpdateCleansGoodsAndWaitsForTheFlowWhileItsFlowsAreDisabled() {
        // Of these four goods the run keeps only 10 and 12. 11 is a jd good with shelfstatus "0";
        // 9 is dropped while 10, with the same jd number A, stays; and 12 is untouched because its
        // platform sn is not the task's jd.
        save("pmm_prodmanage", "id", 9L, "platform", "jd", "number", "A", "shelfstatus", "1");
        save("pmm_prodmanage", "id", 10L, "platform", "jd", "number", "A", "shelfstatus", "1");
        save("pmm_prodmanage", "id", 11L, "platform", "jd", "number", "B", "shelfstatus", "0");
        save("pmm_prodmanage", "id", 12L, "platform", "sn", "number", "A", "shelfstatus", "0");
        // Task 11 carries the param "FLOW11,10", the platform jd and one entry row for flow 111,
        // which starts disabled.
        config(flows(task(11, EcGoodsUpdateAction.class, "FLOW11,10", "platform", "jd"), 111L));
        flowRun("failed", 1000);
        flowRun("success", 2000);
        // The newest FLOW11 run here is the success at 2000, not the failure at 1000, so the run
        // passes with status "2" and leaves flow 111 enabled.
        assertEquals("2", run(args()).getString("status"));
        assertEquals(Set.of(10L, 12L), MemoryStore.DATA.get("pmm_prodmanage").keySet());
        assertEquals("1", enable("isc_service_flow", 111));
        // A failure at 3000 is now the newest run, so the next run fails with the flow-log message
        // and flow 111 is back at "0".
        flowRun("failed", 3000);
        assertTrue(failure(run(args())).contains("更新商品异常，请查询对应服务流程日志。"));
        assertEquals("0", enable("isc_service_flow", 111));
        EcInitializeArgs args = args();
        // With external search set, the newest run is still the failure at 3000, yet the run
        // passes and flow 111 is enabled again.
        args.setExternalSearch(true);
        assertEquals("2", run(args).getString("status"));
        assertEquals("1", enable("isc_service_flow", 111));
    }

    @Test
    void dbLinkUpdateWritesTheCredentialsAndFailsOnAnUnreachableServer() throws Exception {
        EcInitializeArgs args = args();
        args.setClientId("c");
        // A 60-character secret, checked below against the 49 characters kept in appsecret.
        args.setSecretId("s".repeat(60));
        args.setUserAccount("u");
        args.setUserPwd("p");
        config(task(12, EcIscDBLinkDataUpdateAction.class, null));
        // Gives link 21 a server_port that accepts connections until the try block closes the
        // socket; port 0 lets the system pick a free one.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            save("isc_database_link", "id", 21L, "number", "L21", "server_ip", "127.0.0.1", "server_port",
                server.getLocalPort());
            // The config record is changed in place through MemoryStore.get, pointing datasource
            // at link 21 without another save.
            MemoryStore.get("pmm_initconfig", CONFIG_ID).set("datasource", 21L);
            assertEquals("2", run(args).getString("status"));
        }
        DynamicObject link = load("isc_database_link", 21L);
        // appsecret holds 49 characters of the 60-character secret while appsecret_new holds all
        // 60, and both password and newpwd get p.
        assertEquals(List.of("c", "s".repeat(49), "s".repeat(60), "u", "p", "p"),
            Stream.of("appid", "appsecret", "appsecret_new", "user", "password", "newpwd").map(link::getString).toList());
        // The port of a socket that is closed again at once, so link 22 points at a port with no
        // listener.
        int closed;
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            closed = server.getLocalPort();
        }
        save("isc_database_link", "id", 22L, "number", "L22", "server_ip", "127.0.0.1", "server_port", closed);
        // datasource is cleared in the config record, and link 22 is named instead in a
        // t_mal_initconfig row on the "pur" route.
        MemoryStore.get("pmm_initconfig", CONFIG_ID).set("datasource", null);
        DB.execute(new DBRoute("pur"), "CREATE TABLE t_mal_initconfig (fid BIGINT, fdatasourceid BIGINT)");
        DB.execute(new DBRoute("pur"), "INSERT INTO t_mal_initconfig VALUES (1, 22)");
        assertTrue(failure(run(args)).contains("无法访问电商域名：127.0.0.1"));
        // Link 22 was saved without a user, so "u" here shows the credentials reached the link
        // named by the t_mal_initconfig row, even though the unreachable server failed the run.
        assertEquals("u", load("isc_database_link", 22L).getString("user"));
        // With exceptions ignored, the same unreachable server no longer fails the run.
        args.setIgnoreExcetions(true);
        assertEquals("2", run(args).getString("status"));
    }

    @Test
    void dbLinkCreateRunsTheSchemaSqlOnEipAndItsTestFileInTest() {
        // link13.sql creates t_link13 without IF NOT EXISTS and inserts prod; test_link13.sql only
        // inserts test.
        resource("/ecinit/jd/SCHEMA/link13.sql", "CREATE TABLE t_link13 (v VARCHAR(9));\nINSERT INTO t_link13 VALUES ('prod');\n");
        resource("/ecinit/jd/SCHEMA/test_link13.sql", "INSERT INTO t_link13 VALUES ('test');\n");
        config(task(13, EcIscDatabaseLinkCreateAction.class, "link13.sql"));
        assertEquals("2", run(args()).getString("status"));
        EcInitializeArgs args = args();
        args.setEnv("test");
        assertEquals("2", run(args).getString("status"));
        List<String> values = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("t", new DBRoute("eip"), "select v from t_link13 order by v", null)) {
            ds.forEach(row -> values.add(row.getString("v")));
        }
        // Exactly one prod and one test row: the default run executed link13.sql on the "eip"
        // route, and the run in env test added the test_link13.sql row but no second prod row.
        assertEquals(List.of("prod", "test"), values);
    }

    @Test
    void schemaImportHandsEachFileOfTheZipToTheIntegrationPlatform() {
        // The zip holds a directory entry s/ with no content and two JSON files.
        resource("/ecinit/jd/SCHEMA/isc14.zip", zip("s/", "", "s/a.json", "{\"number\":\"A14\"}", "s/b.json",
            "{\"number\":\"B14\"}"));
        assertEquals("2", run(task(14, EcIscSchemaImportAction.class, "isc14.zip")).getString("status"));
        Map<String, String> found = new HashMap<>();
        MemoryStore.DATA.get("isc_resource").values().forEach(r -> found.put(r.getString("number"), r.getString("content")));
        // Exactly the two files become isc_resource records, each numbered by its JSON number and
        // keeping the whole file as content; the directory entry adds nothing.
        assertEquals(Map.of("A14", "{\"number\":\"A14\"}", "B14", "{\"number\":\"B14\"}"), found);
    }

    @Test
    void schemaReleaseEnablesTheFlowsAndFailsOnOneLeftDisabled() {
        // Flows 151 and 152 start disabled and are both enabled by the first run.
        config(flows(task(15, EcIscSchemaReleaseAction.class, null), 151L, 152L));
        assertEquals("2", run(args()).getString("status"));
        assertEquals(List.of("1", "1"), List.of(enable("isc_service_flow", 151), enable("isc_service_flow", 152)));
        // Flow 152 is disabled again in the store and its release operation is refused, so the
        // second run cannot enable it and fails.
        MemoryStore.get("isc_service_flow", 152L).set("enable", "0");
        OperationServiceHelper.refuse("isc_service_flow", "release", 152L);
        assertTrue(failure(run(args())).contains("部分服务流程启用失败"));
    }

    @Test
    void schemaReleaseOfATaskWithoutFlowRowsFailsUnlessIgnored() {
        // A task named R15 with no entry rows; the failure text starts with that name, and
        // ignoring exceptions lets the same task pass.
        config(task(15, EcIscSchemaReleaseAction.class, null, "name", "R15"));
        assertTrue(failure(run(args())).contains("R15引用的服务流程分录为空"));
        EcInitializeArgs args = args();
        args.setIgnoreExcetions(true);
        assertEquals("2", run(args).getString("status"));
    }

    /**
     * The enable values of three mal_menu records and one mal_tab record, in the fixed order the
     * assertions compare as a list.
     */
    private static List<String> menus() {
        return List.of(enable("mal_menu", 1626983225929133056L), enable("mal_menu", 2019888777052703744L),
            enable("mal_tab", 2117653009243691008L), enable("mal_menu", 2079877852660006912L));
    }

    @Test
    void paramsInitSwitchesMenusTabsAndHomePageToTheParameters() {
        // The menus and the tab must exist before the run, which then switches their enable
        // values.
        for (long id : new long[] {1626983225929133056L, 2019888777052703744L, 2079877852660006912L}) {
            save("mal_menu", "id", id);
        }
        save("mal_tab", "id", 2117653009243691008L);
        // paramvalue starts at N and is checked for Y after the run.
        save("pur_updateparamconfig", "id", 1695541633044568064L, "paramvalue", "N");
        config(task(16, EcParamsInitAction.class, null));
        EcInitializeArgs args = args();
        // Order request is not set here and comes out false in the stored parameters.
        args.setEnableNewEcCheckInvoice(true);
        assertEquals("2", run(args).getString("status"));
        // The parameters are written as a map with exactly these three entries; the auto invoice
        // entry is true although these args never set it.
        assertEquals(Map.of("enable_orderrequest", false, "enable_new_eccheckinvoice", true, "enable_auto_ecinvoice", true),
            MemoryStore.PARAMS.get("UUPIH+47DAK"));
        // Without order request, the first and last values are "0" and the middle two "1".
        assertEquals(List.of("0", "1", "1", "0"), menus());
        assertEquals("Y", load("pur_updateparamconfig", 1695541633044568064L).getString("paramvalue"));
        // Fresh args with order request on; the run's status is not checked, only that every menu
        // and tab flips to the opposite value.
        args = args();
        args.setEnableOrderRequest(true);
        run(args);
        assertEquals(List.of("1", "0", "0", "1"), menus());
    }

    @Test
    void admitUpdateWritesTheArgsAndForJdTheTokenOrFailsOnARefusedSignIn() {
        EcInitializeArgs args = args();
        // Platform sn first: the admit record gets the args but no token.
        args.setPlatform("sn");
        args.setClientId("c17");
        args.setSecretId("s17");
        args.setCurrencyId(5L);
        args.setSkuNum(30);
        args.setCompanyorgId(7L);
        args.setUserAccount("u17");
        args.setUserPwd("p17");
        config(task(17, EcAdmitDataUpdateAction.class, null));
        assertEquals("2", run(args).getString("status"));
        DynamicObject admit = load("pmm_ecadmit", ADMIT_ID);
        // openstatus "4" is written next to the args, although no arg sets it.
        assertEquals(List.of("c17", "s17", 5L, 30, "4"), Stream.of("client_id", "client_secret", "currency_id", "skunum",
            "openstatus").map(admit::get).toList());
        DynamicObject row = admit.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(List.of(7L, "u17", "p17"), List.of(row.get("companyorg_id"), row.get("mallaccount"), row.get("mallpwd")));
        assertNull(row.get("token"));
        args.setPlatform("jd");
        assertEquals("2", run(args).getString("status"));
        admit = load("pmm_ecadmit", ADMIT_ID);
        // Switching to jd updates the single entry row rather than adding one, and now fills token
        // with an uneffectualdate later than the present time.
        assertEquals(1, admit.getDynamicObjectCollection("entryentity").size());
        row = admit.getDynamicObjectCollection("entryentity").get(0);
        assertNotNull(row.get("token"));
        assertTrue(row.getLong("uneffectualdate") > System.currentTimeMillis());
        // An empty password turns the jd sign-in into the RefreshToken failure; ignoring
        // exceptions then lets the run pass.
        args.setUserPwd("");
        assertTrue(failure(run(args)).contains("电商授权获取RefreshToken失败"));
        args.setIgnoreExcetions(true);
        assertEquals("2", run(args).getString("status"));
    }
}
