package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MemoryStore;

/**
 * Stand-in for the platform's operations: "save" stores, "delete" removes, "enable" and "release"
 * set enable "1", "disable" sets "0", any other passes for each record found. An id not found, or
 * one that the operation refuses, is an error row.
 */
public class OperationServiceHelper {

    /**
     * Has the entity's operation refuse those ids, as the platform's operation plug-ins can; with no
     * ids, the operation throws, as when the service behind it can't be reached.
     */
    public static void refuse(String entityName, String operation, Object... pks) {
        if (pks.length == 0) {
            MemoryStore.REFUSED.add(entityName + "/" + operation);
        }
        for (Object pk : pks) {
            MemoryStore.REFUSED.add(entityName + "/" + operation + "/" + MemoryStore.id(pk));
        }
    }

    public static OperationResult executeOperate(String operation, String entityName, DynamicObject[] dataEntities) {
        return executeOperate(operation, entityName, dataEntities, OperateOption.create());
    }

    /**
     * The option is ignored in this stub, and no validators or operation plug-ins run, unlike the
     * platform, which hands the option's variables to the plug-ins of the operation.
     */
    public static OperationResult executeOperate(String operation, String entityName, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject obj : dataEntities) {
            if ("save".equals(operation) && !refused(entityName, operation, obj.getPkValue(), result)) {
                MemoryStore.save(entityName, obj);
                result.getSuccessPkIds().add(obj.getPkValue());
            } else if (!"save".equals(operation)) {
                operate(operation, entityName, obj.getPkValue(), result);
            }
        }
        return result;
    }

    public static OperationResult executeOperate(String operation, String entityName, Object[] pks,
                                                 OperateOption option) {
        if (MemoryStore.REFUSED.contains(entityName + "/" + operation)) {
            throw new KDBizException(operation + " of " + entityName + " can't be reached.");
        }
        OperationResult result = new OperationResult();
        for (Object pk : pks) {
            operate(operation, entityName, pk, result);
        }
        return result;
    }

    private static void operate(String operation, String entityName, Object pk, OperationResult result) {
        if (refused(entityName, operation, pk, result)) {
            return;
        }
        DynamicObject stored = MemoryStore.get(entityName, pk);
        if (stored == null) {
            result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(entityName + " " + pk + " not found."));
            return;
        }
        if ("delete".equals(operation)) {
            MemoryStore.remove(entityName, pk);
        } else if ("enable".equals(operation) || "release".equals(operation)) {
            stored.set("enable", "1");
        } else if ("disable".equals(operation)) {
            stored.set("enable", "0");
        }
        result.getSuccessPkIds().add(pk);
    }

    private static boolean refused(String entityName, String operation, Object pk, OperationResult result) {
        if (!MemoryStore.REFUSED.contains(entityName + "/" + operation + "/" + MemoryStore.id(pk))) {
            return false;
        }
        result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(operation + " of " + entityName + " " + pk + " was refused."));
        return true;
    }
}
