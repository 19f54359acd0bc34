package kd.isc.iscb.service;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;

/**
 * Stand-in for the integration platform's resource import: keeps each resource as an
 * isc_resource record (number, content).
 */
public class IscResourceService {

    /**
     * Keeps the resource, replacing one of the same number only when override is on.
     */
    public void importResourceWithPattern(String json, boolean override) {
        String number = JSON.parseObject(json).getString("number");
        List<DynamicObject> found = MemoryStore.find("isc_resource", new QFilter("number", "=", number).toArray(), null);
        if (!found.isEmpty() && !override) {
            return;
        }
        DynamicObject resource = found.isEmpty() ? BusinessDataServiceHelper.newDynamicObject("isc_resource")
            : found.get(0).copy();
        resource.set("number", number);
        resource.set("content", json);
        MemoryStore.save("isc_resource", resource);
    }
}
