/*
 * Feeds business events to PmmSrmSupplierChangeUpdateFullTextPlugin and checks that it returns the
 * event id and which goods land in MemoryStore.INDEX. Nothing is indexed until the newmalversion
 * parameter is true, and then a plain KDBizEvent still indexes nothing.
 */
package kd.scm.pmm.service.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.servicehelper.MemoryStore;
import kd.scm.pmm.service.ecinit.EcInitTestBase;

/**
 * A supplier change re-syncs the changed suppliers' goods into the full-text index.
 */
class SupplierChangeFullTextTest extends EcInitTestBase {

    /**
     * handleEvent returns the event id, 77 in every assertion.
     */
    private static Object handle(KDBizEvent event) {
        event.setEventId(77L);
        return new PmmSrmSupplierChangeUpdateFullTextPlugin().handleEvent(event);
    }

    private static EntityEvent changeOf(String... ids) {
        EntityEvent event = new EntityEvent();
        event.setBusinesskeys(List.of(ids));
        return event;
    }

    @Test
    void indexesTheGoodsOfTheChangedSuppliers() {
        // Change 1 points at srm_supplier 10, whose supplier is 100; only goods 41 has supplier
        // 100.
        save("srm_supchange", "id", 1L, "supplier", object("srm_supplier", "id", 10L, "supplier", 100L));
        save("pmm_prodmanage", "id", 41L, "supplier", 100L);
        save("pmm_prodmanage", "id", 42L, "supplier", 200L);

        assertEquals(77L, handle(changeOf("1")));
        assertTrue(MemoryStore.INDEX.isEmpty());

        MemoryStore.PARAMS.put("UUPIH+47DAK", Map.of("newmalversion", true));
        assertEquals(77L, handle(new KDBizEvent()));
        assertTrue(MemoryStore.INDEX.isEmpty());
        assertEquals(77L, handle(changeOf("1")));
        // Only 41 is indexed, matched through 100 rather than 10.
        assertEquals(List.of(41L), List.copyOf(MemoryStore.INDEX.get("pmm_prodmanage").keySet()));
    }
}
