/*
 * Deletes a platform's goods in pmm_prodmanage through the platform's delete operation, after a
 * query picks their ids. Two selections feed the shared delete step: delisted goods (shelf status
 * 0), and every good but the newest of each number.
 */
package kd.scm.pmm.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.CommonUtil;

/**
 * Clean-up of a platform's mall goods (pmm_prodmanage).
 */
public class PmmMallGoodsUtil {

    /**
     * Deletes the platform's delisted goods, only those of goodsIds when it is not empty.
     */
    public static void delDownloadGoods(List<Long> goodsIds, String platform) {
        QFilter filter = new QFilter("platform", "=", platform).and("shelfstatus", "=", "0");
        // A null or empty goodsIds adds no id filter, so all of the platform's delisted goods go.
        if (goodsIds != null && !goodsIds.isEmpty()) {
            filter.and("id", "in", goodsIds);
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject goods : QueryServiceHelper.query("pmm_prodmanage", "id", filter.toArray())) {
            ids.add(goods.getLong("id"));
        }
        delete(ids);
    }

    /**
     * Of the platform's goods sharing a number, keeps the one with the highest id.
     */
    public static void cleanDuplicateItems(String platform) {
        Set<String> numbers = new HashSet<>();
        List<Object> ids = new ArrayList<>();
        // Sorting by id descending means the first good seen for each number has the highest id,
        // and Set.add fails only for later, lower ids. Example: ids 9, 5 and 3 share number A, so
        // 9 stays and 5 and 3 are deleted.
        for (DynamicObject goods : QueryServiceHelper.query("pmm_prodmanage", "id,number",
            new QFilter("platform", "=", platform).toArray(), "id desc")) {
            if (!numbers.add(goods.getString("number"))) {
                ids.add(goods.getLong("id"));
            }
        }
        delete(ids);
    }

    private static void delete(List<Object> ids) {
        // An empty list skips the operation. A failed delete throws, with every error row's
        // message.
        if (!ids.isEmpty()) {
            CommonUtil.check(OperationServiceHelper.executeOperate("delete", "pmm_prodmanage", ids.toArray(),
                OperateOption.create()));
        }
    }
}
