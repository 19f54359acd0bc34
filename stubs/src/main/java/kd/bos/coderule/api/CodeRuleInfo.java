package kd.bos.coderule.api;

/**
 * Stand-in for the platform's code rule: the bos_coderule record found.
 */
public class CodeRuleInfo {

    private final Object id;

    public CodeRuleInfo(Object id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "CodeRuleInfo{id=" + id + "}";
    }
}
