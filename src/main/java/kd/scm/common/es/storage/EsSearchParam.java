/*
 * A search held as a list of field filters, empty by default. The setter keeps the list it is
 * given, so later changes to that list show here.
 */
package kd.scm.common.es.storage;

import java.util.ArrayList;
import java.util.List;

public class EsSearchParam {

    private List<EsFilterField> esFilterFields = new ArrayList<>();

    public List<EsFilterField> getEsFilterFields() {
        return esFilterFields;
    }

    public void setEsFilterFields(List<EsFilterField> esFilterFields) {
        this.esFilterFields = esFilterFields;
    }
}
