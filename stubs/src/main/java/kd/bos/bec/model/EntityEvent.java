package kd.bos.bec.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's entity event: the ids of the records it is about.
 */
public class EntityEvent extends KDBizEvent {

    private List<String> businesskeys = new ArrayList<>();

    public List<String> getBusinesskeys() {
        return businesskeys;
    }

    public void setBusinesskeys(List<String> businesskeys) {
        this.businesskeys = businesskeys;
    }
}
