/*
 * Saves the given data entities with a single SaveServiceHelper.save call.
 */
package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SRMStoreDataTraceHelper {

    public static void saveStoreData(DynamicObject[] dataEntities) {
        SaveServiceHelper.save(dataEntities);
    }
}
