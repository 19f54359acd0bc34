/*
 * Tests PmmGoodsClassUpdateGoodInfoService.doExecute directly, with a CommonParam that holds the
 * changed category ids and their new long numbers. The first test checks which goods get
 * rewritten, and the second checks the parameter checks and that a refused save comes back as a
 * KDBizException.
 */
package kd.scm.pmm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.pmm.service.ecinit.EcInitTestBase;

/**
 * A goods category change writes the new long number into the goods of those categories.
 */
class GoodsClassUpdateTest extends EcInitTestBase {

    /**
     * Either argument may be null, so the tests can leave one parameter out.
     */
    private static CommonParam param(Object list, Object map) {
        CommonParam param = new CommonParam();
        param.put("categoryIdList", list);
        param.put("categoryIdAndLongNumberMap", map);
        return param;
    }

    @Test
    void updatesTheLongNumberOfTheCategoriesGoods() throws Exception {
        save("pmm_prodmanage", "id", 1L, "category", 31L, "catlongnumber", "old");
        save("pmm_prodmanage", "id", 2L, "category", 32L, "catlongnumber", "old");
        save("pmm_prodmanage", "id", 3L, "category", 33L, "catlongnumber", "old");

        // Categories 31 and 32 are listed, but only 31 has a long number in the map.
        DtxResponse response = new PmmGoodsClassUpdateGoodInfoService()
            .doExecute(param(List.of(31L, 32L), Map.of(31L, "01.31")), null);

        assertEquals(Boolean.TRUE, response.get("success"));
        // Goods 1 gets "01.31"; goods 2, whose category is listed but has no entry in the map, is
        // expected to end up with null; goods 3, whose category 33 is not listed, keeps "old".
        assertEquals("01.31", load("pmm_prodmanage", 1L).getString("catlongnumber"));
        assertNull(load("pmm_prodmanage", 2L).getString("catlongnumber"));
        assertEquals("old", load("pmm_prodmanage", 3L).getString("catlongnumber"));
    }

    @Test
    void rejectsWrongParametersAndAFailedSave() {
        PmmGoodsClassUpdateGoodInfoService service = new PmmGoodsClassUpdateGoodInfoService();
        // A plain Map that is not a CommonParam is rejected with a message naming CommonParam;
        // each missing parameter is named in its own message.
        assertTrue(assertThrows(KDBizException.class, () -> service.doExecute(Map.of(), null)).getMessage()
            .contains("CommonParam"));
        assertTrue(assertThrows(KDBizException.class, () -> service.doExecute(param(null, Map.of()), null))
            .getMessage().contains("categoryIdList"));
        assertTrue(assertThrows(KDBizException.class, () -> service.doExecute(param(List.of(31L), null), null))
            .getMessage().contains("categoryIdAndLongNumberMap"));

        save("pmm_prodmanage", "id", 1L, "category", 31L);
        // refuse makes the platform's save of goods 1 fail, so the error must carry the asserted
        // prefix together with the refusal text.
        OperationServiceHelper.refuse("pmm_prodmanage", "save", 1L);
        String msg = assertThrows(KDBizException.class,
            () -> service.doExecute(param(List.of(31L), Map.of(31L, "01")), null)).getMessage();
        assertTrue(msg.startsWith("商品分类更新商品长名称失败") && msg.contains("refused"), msg);
    }
}
