package kd.bos.servicehelper.coderule;

import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;

/**
 * Stand-in for the platform's code rules: the bos_coderule record whose bizobject is the entity.
 */
public class CodeRuleServiceHelper {

    public static CodeRuleInfo getCodeRule(String entityName, DynamicObject dataEntity, String orgId) {
        List<DynamicObject> rules = MemoryStore.find("bos_coderule",
            new QFilter("bizobject", "=", entityName).toArray(), null);
        return rules.isEmpty() ? null : new CodeRuleInfo(rules.get(0).getPkValue());
    }
}
