package kd.bos.dataentity.metadata.dynamicobject;

/**
 * Stand-in for the platform's entity type: it carries the entity name.
 */
public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
