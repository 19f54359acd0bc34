/*
 * Handles a business event for supplier change records (srm_supchange). It turns the event's
 * business keys into change-record ids and finds the suppliers those changes point to. It then
 * collects the ids of the pmm_prodmanage goods belonging to those suppliers and sends them to the
 * full-text search sync in one batch. The event id is returned in every case, including when a
 * non-entity event or a false default-mall-version flag ends the work early.
 */
package kd.scm.pmm.service.event;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.fulltext.utils.PbdMalElasticSearchUtils;
import kd.scm.common.util.MalOrderUtil;

/**
 * Description: 供应商变更生效全文检索更新数据
 */
public class PmmSrmSupplierChangeUpdateFullTextPlugin implements IEventServicePlugin {
    private static final Log logger = LogFactory.getLog(PmmSrmSupplierChangeUpdateFullTextPlugin.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        logger.info("srm_supchange.chgeffect.executePlugin start");
        logger.info("EntityEventNumber:" + evt.getEventNumber() + ", EntityEventId" + evt.getEventId());
        EntityEvent entityEvent = null;
        if (evt instanceof EntityEvent) {
            entityEvent = (EntityEvent) evt;
        }
        // Only an EntityEvent carries business keys, so any other event returns at once.
        if (entityEvent == null) {
            logger.info("srm_supchange.chgeffect.executePlugin: evt == null");
            return evt.getEventId();
        }
        List<Long> pkIds = new ArrayList<>(entityEvent.getBusinesskeys().size());
        // Each key is parsed with Long.valueOf, so a non-numeric key throws NumberFormatException
        // before any query runs.
        for (String businesskey : entityEvent.getBusinesskeys()) {
            pkIds.add(Long.valueOf(businesskey));
        }

        updateProdFullText(pkIds);

        return evt.getEventId();
    }

    private void updateProdFullText(List<Long> pkIds) {
        if (!MalOrderUtil.getDefaultMalVersion()) {
            logger.info("srm_supchange.chgeffect.executePlugin end");
            return;
        }
        List<Long> supplierPkIds = new ArrayList<>(pkIds.size());
        // Maps each change record to the supplier it refers to; try-with-resources closes the
        // DataSet.
        try (DataSet rows = QueryServiceHelper.queryDataSet(getClass().getName(),
                "srm_supchange", "id,supplier.supplier.id",
                new QFilter[] {new QFilter("id", "in", pkIds)}, null)) {
            for (Row row : rows) {
                // A record whose supplier is duplicated adds the same id again, which the "in"
                // filter below tolerates.
                supplierPkIds.add(row.getLong("supplier.supplier.id"));
            }
        }
        DynamicObjectCollection pmmProdManageArray = QueryServiceHelper.query("pmm_prodmanage",
                "id,supplier",
                new QFilter[] {new QFilter("supplier", "in", supplierPkIds)});
        logger.info("商城版本参数为新版本，同步商品基础资料数据。");

        List<Long> goodsIds = new ArrayList<>(pmmProdManageArray.size());
        for (DynamicObject dyo : pmmProdManageArray) {
            goodsIds.add(dyo.getLong("id"));
        }
        // The sync call is skipped when the suppliers own no goods.
        if (!goodsIds.isEmpty()) {
            PbdMalElasticSearchUtils.MalGoodsBatchSync("pmm_prodmanage",goodsIds);
        }

        logger.info("srm_supchange.chgeffect.executePlugin end");
    }
}
