package kd.bos.form.operate;

import kd.bos.servicehelper.MemoryStore;

/**
 * Stand-in for the platform's network mutex: one holder per entity, id and operation.
 */
public class MutexHelper {

    public static boolean require(String entityName, Object pk, String operation, StringBuilder errMsg) {
        if (MemoryStore.MUTEXES.add(entityName + "/" + operation + "/" + pk)) {
            return true;
        }
        errMsg.append(entityName).append(' ').append(pk).append(" is locked by ").append(operation).append('.');
        return false;
    }

    public static void release(String entityName, String operation, String pk) {
        MemoryStore.MUTEXES.remove(entityName + "/" + operation + "/" + pk);
    }
}
