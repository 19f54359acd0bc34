/*
 * Tests call the module's services by name through DispatchServiceHelper, as another app would,
 * against the in-memory store that the base class resets and fills. They cover importing
 * integration-schema zips into isc_resource, both overriding and not. They also cover serving
 * home-page floors with their goods, paging and field filters. Finally, they save, list and
 * resolve goods-to-material mappings.
 */
package kd.scm.pmm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.scm.pmm.service.ecinit.EcInitTestBase;

/**
 * The module's services, called through the platform's dispatch as other apps call them.
 */
class DispatchedServicesTest extends EcInitTestBase {

    private static Object call(String service, String method, Object... args) {
        // Every call targets cloud "scm" and app "pmm"; the service and method are plain strings,
        // so a mismatch only shows when the test runs.
        return DispatchServiceHelper.invokeBizService("scm", "pmm", service, method, args);
    }

    private static DynamicObject ref(long id, Object... pairs) {
        // Builds a reference object carrying an id plus optional fields, such as a material
        // together with its enable flag.
        DynamicObject ref = object("ref", pairs);
        ref.set("id", id);
        return ref;
    }

    private static String resourceContent(String number) {
        // Returns the content of the first isc_resource record with that number; get() fails the
        // test when no such record exists.
        return MemoryStore.DATA.get("isc_resource").values().stream()
            .filter(r -> number.equals(r.getString("number"))).findFirst().get().getString("content");
    }

    @Test
    void importsEachFileOfTheSchemaZip() {
        // schema.zip holds two JSON files and an empty "flows/" directory entry; only the two
        // files are expected to become resources.
        resource("/isc/schema.zip", zip("a.json", "{\"number\":\"A\",\"v\":1}", "flows/", "",
            "flows/b.json", "{\"number\":\"B\"}"));
        resource("/isc/schema2.zip", zip("a.json", "{\"number\":\"A\",\"v\":2}"));

        // The first import creates A at v 1 and B.
        call("PmmEcIscSchemaManageService", "updateEcIscSchema", "/isc/schema.zip");
        assertEquals(2, MemoryStore.DATA.get("isc_resource").size());
        assertEquals("B", JSON.parseObject(resourceContent("B")).getString("number"));

        // The non-override import must keep the existing A at v 1, while the overriding import of
        // the same zip replaces it with v 2.
        call("PmmEcIscSchemaManageService", "updateEcIscSchemaNotOverride", "/isc/schema2.zip");
        assertEquals(1, JSON.parseObject(resourceContent("A")).getIntValue("v"));
        call("PmmEcIscSchemaManageService", "updateEcIscSchema", "/isc/schema2.zip");
        assertEquals(2, JSON.parseObject(resourceContent("A")).getIntValue("v"));

        // A zip that is not on the classpath must surface as a KDBizException whose message starts
        // with the asserted prefix.
        KDBizException e = assertThrows(KDBizException.class,
            () -> call("PmmEcIscSchemaManageService", "updateEcIscSchema", "/isc/none.zip"));
        assertTrue(e.getMessage().startsWith("EcIscSchemaImportAction.doExecute执行导入集成方案异常"));
    }

    @Test
    void servesTheHomePageFloors() {
        DynamicObject config = object("pmm_mainpageconfig", "id", 5L, "number", "HOME", "name", "Home");
        // Floors are added out of order as 4, 2, 1, 3, and floor n gets category 30+n, so F2
        // points to 32 (Pen, Ink) and F3 points to 33 (Desk).
        int[] sorts = {4, 2, 1, 3};
        for (int sort : sorts) {
            DynamicObject floor = config.getDynamicObjectCollection("entryentity").addNew();
            floor.set("floorname", "F" + sort);
            floor.set("floorsort", sort);
            floor.set("category", ref(30 + sort));
        }
        MemoryStore.save("pmm_mainpageconfig", config);
        save("pmm_prodmanage", "id", 41L, "name", "Pen", "category", ref(32), "brand", "X");
        save("pmm_prodmanage", "id", 42L, "name", "Ink", "category", ref(32), "brand", "Y");
        save("pmm_prodmanage", "id", 43L, "name", "Desk", "category", ref(33), "brand", "X");

        // With the arguments 1 and 2, the test expects a total of 4 and a page that starts with F2
        // holding two goods, followed by F3 holding Desk.
        JSONObject floors = JSON.parseObject((String) call("PmmMainPageConfigService", "getFloors", 5L, 1, 2));
        assertEquals(4, floors.getIntValue("total"));
        assertEquals("F2", floors.getJSONArray("floors").getJSONObject(0).getString("name"));
        assertEquals(2, floors.getJSONArray("floors").getJSONObject(0).getJSONArray("goods").size());
        assertEquals("Desk", floors.getJSONArray("floors").getJSONObject(1).getJSONArray("goods").getJSONObject(0)
            .getString("name"));

        JSONObject base = JSON.parseObject((String) call("PmmMainPageConfigService", "getBaseMainPageConfig", 5L));
        assertEquals("HOME", base.getString("number"));
        assertEquals(4, base.getIntValue("floorCount"));

        Map<String, Object> search = new HashMap<>();
        // esFilterFields is a JSON string of field-value filters; brand Y must leave only Ink on
        // F2.
        search.put("esFilterFields", "[{\"fieldName\":\"brand\",\"value\":\"Y\"}]");
        floors = JSON.parseObject((String) call("PmmMainPageConfigService", "getFloors", 5L, 1, 1, search));
        assertEquals("Ink", floors.getJSONArray("floors").getJSONObject(0).getJSONArray("goods").getJSONObject(0)
            .getString("name"));
        assertEquals(1, floors.getJSONArray("floors").getJSONObject(0).getJSONArray("goods").size());

        // A config id that has no record is expected to throw.
        assertThrows(KDBizException.class, () -> call("PmmMainPageConfigService", "getFloors", 6L, 0, 1));
    }

    @Test
    void savesAndListsGoodsMaterialMappings() {
        // Goods 101 exists and already has mapping 7 to material 209, while category 301 maps to
        // an enabled 202 and a disabled 203.
        save("pmm_prodmanage", "id", 101L);
        save("bd_material", "id", 201L, "enable", "1");
        save("pmm_prodmatmapping", "id", 7L, "goods", ref(101), "material", ref(209, "enable", "1"));
        save("pmm_prodmatmapping", "category", ref(301), "material", ref(202, "enable", "1"));
        save("pmm_prodmatmapping", "category", ref(301), "material", ref(203, "enable", "0"));

        Map<Long, Long> mappings = new HashMap<>();
        mappings.put(101L, 201L);
        mappings.put(102L, 201L);
        // Only 101 comes back, because 102 has no goods record; mapping 7 is updated in place to
        // 201, so the count stays at 3, and a null map gives an empty result.
        assertEquals(Map.of(101L, 201L), call("IPmmMatMappingService", "syncProdMaterialMapping", mappings));
        assertEquals(201L, load("pmm_prodmatmapping", 7L).getLong("material.id"));
        assertEquals(3, MemoryStore.DATA.get("pmm_prodmatmapping").size());
        assertEquals(Map.of(), call("IPmmMatMappingService", "syncProdMaterialMapping", new Object[] {null}));

        // Listing by category keeps only the enabled material 202 and drops 203, whose enable is
        // "0".
        assertEquals(Map.of(301L, List.of(202L)),
            call("IPmmMatMappingService", "getMaterialIdsByGoodsCategoryMapping", 301L));
    }

    @Test
    void resolvesGoodsByOwnCategoryPurchaseTypeThenAudit() {
        save("pmm_prodmatmapping", "goods", ref(101), "material", ref(201, "enable", "1"), "modifytime", new Date(2));
        save("pmm_prodmatmapping", "category", ref(301), "material", ref(202, "enable", "1"), "modifytime", new Date(2));
        save("pmm_prodmatmapping", "goods", ref(101), "category", ref(301), "material", ref(206, "enable", "1"),
            "modifytime", new Date(1));
        save("pmm_prodmatmapping", "purchasetype", ref(401), "material", ref(203, "enable", "1"));
        save("pmm_prodmatmapping", "goods", ref(104), "material", ref(204, "enable", "0"));
        DynamicObject audit = save("pmm_prodaudit", "billstatus", "C", "protocolid", ref(9, "billno", "P1"));
        DynamicObject row = audit.getDynamicObjectCollection("entryentity").addNew();
        row.set("goods", ref(105));
        row.set("material", ref(205));
        row.set("entryresult", "1");
        MemoryStore.save("pmm_prodaudit", audit);

        List<Map<String, Object>> args = List.of(
            Map.of("goodsId", 101L, "categoryId", 301L, "purchaseTypeId", 401L),
            Map.of("goodsId", 102L, "categoryId", 301L, "purchaseTypeId", 401L),
            Map.of("goodsId", 103L, "categoryId", 399L, "purchaseTypeId", 401L),
            Map.of("goodsId", 104L),
            Map.of("goodsId", 105L, "categoryId", 301L, "protocolNo", "P1"));
        // Expected: 101 takes its own 201 over the older goods-plus-category row 206; 102 falls
        // back to category 301's 202; 103's category 399 has no mapping, so it takes purchase type
        // 401's 203; 104 has only a disabled material and is absent; 105 takes the audit's 205.
        assertEquals(Map.of(101L, 201L, 102L, 202L, 103L, 203L, 105L, 205L),
            call("IPmmMatMappingService", "queryProdMaterialMapping", args));
    }
}
