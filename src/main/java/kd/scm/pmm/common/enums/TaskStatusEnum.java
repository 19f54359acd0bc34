package kd.scm.pmm.common.enums;

/**
 * Status of an initialization run and of each of its sub-tasks.
 */
public enum TaskStatusEnum {
    TASK_NOSTART("0"),
    TASK_DOING("1"),
    TASK_SUCCESS("2"),
    TASK_FAIL("3");

    private final String value;

    TaskStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
