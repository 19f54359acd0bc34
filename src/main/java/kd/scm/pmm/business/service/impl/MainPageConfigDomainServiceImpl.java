/*
 * Reads one home page config record and turns its entry rows into floors. getFloors sorts the
 * rows, cuts out one page, and then queries pmm_prodmanage once per floor. Each query asks for the
 * goods of that floor's category, plus any equality filters carried by the config's search param.
 * getBaseMainPageConfig returns the header fields and the row count. Both methods go through load,
 * which throws when the id has no record.
 */
package kd.scm.pmm.business.service.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.pmm.business.model.mainpageconfig.BaseMainPageConfigInfo;
import kd.scm.pmm.business.model.mainpageconfig.Floors;
import kd.scm.pmm.business.model.mainpageconfig.MainPageConfig;
import kd.scm.pmm.business.service.MainPageConfigDomainService;

/**
 * The home page config (pmm_mainpageconfig): its floors, in floorsort order, each with the goods
 * of its category.
 */
public class MainPageConfigDomainServiceImpl implements MainPageConfigDomainService {

    @Override
    public Floors getFloors(MainPageConfig mainPageConfig, int start, int size) {
        // The rows are copied into a new list, so sorting them leaves the loaded entry collection
        // in its own order.
        List<DynamicObject> rows = new ArrayList<>(load(mainPageConfig).getDynamicObjectCollection("entryentity"));
        rows.sort(Comparator.comparingInt(row -> row.getInt("floorsort")));
        // The total counts every entry row, not just the rows of the page returned.
        Floors floors = new Floors(rows.size());
        // Both ends are clamped to the row count. With 5 rows, start 3 and size 4 give the rows at
        // index 3 and 4, and start 10 gives an empty page. A negative start or size makes subList
        // throw.
        for (DynamicObject row : rows.subList(Math.min(start, rows.size()), Math.min(start + size, rows.size()))) {
            long categoryId = row.getLong("category.id");
            QFilter filter = new QFilter("category", "=", categoryId);
            if (mainPageConfig.getEsSearchParam() != null) {
                // Each search filter is ANDed in as an equality on its field, so all of them must
                // hold at once.
                for (EsFilterField field : mainPageConfig.getEsSearchParam().getEsSearchParam().getEsFilterFields()) {
                    filter.and(field.getFieldName(), "=", field.getValue());
                }
            }
            List<Map<String, Object>> goods = new ArrayList<>();
            // Runs one query per floor on the page and fetches only id and name.
            for (DynamicObject good : QueryServiceHelper.query("pmm_prodmanage", "id,name", filter.toArray())) {
                // A capacity of 2 fits the two keys each goods map holds.
                Map<String, Object> item = new HashMap<>(2);
                item.put("id", good.getLong("id"));
                item.put("name", good.getString("name"));
                goods.add(item);
            }
            floors.getFloors().add(new Floors.Floor(row.getString("floorname"), categoryId, goods));
        }
        return floors;
    }

    @Override
    public BaseMainPageConfigInfo getBaseMainPageConfig(MainPageConfig mainPageConfig) {
        DynamicObject config = load(mainPageConfig);
        // The floor count is the number of entry rows before any sorting or paging.
        return new BaseMainPageConfigInfo(config.getLong("id"), config.getString("number"), config.getString("name"),
            config.getDynamicObjectCollection("entryentity").size());
    }

    private static DynamicObject load(MainPageConfig mainPageConfig) {
        // The null check below turns an unknown id into a KDBizException that names the id.
        DynamicObject config = BusinessDataServiceHelper.loadSingle(mainPageConfig.getId(), "pmm_mainpageconfig");
        if (config == null) {
            throw new KDBizException("pmm_mainpageconfig not found: " + mainPageConfig.getId());
        }
        return config;
    }
}
