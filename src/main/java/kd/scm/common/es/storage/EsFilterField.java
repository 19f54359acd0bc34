package kd.scm.common.es.storage;

/**
 * One filter of a goods search: the field and the value it must have.
 */
public class EsFilterField {

    private String fieldName;

    private Object value;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
