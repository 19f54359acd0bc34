package kd.scm.common.ecapi.enums;

/**
 * The e-commerce platforms a mall can be opened on.
 */
public enum EcPlatformEnum {
    ECPLATFORM_JD("jd", "京东"),
    ECPLATFORM_SN("sn", "苏宁");

    private final String val;

    private final String name;

    EcPlatformEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    /**
     * The platform of that value, or null when there is none.
     */
    public static EcPlatformEnum fromVal(String val) {
        for (EcPlatformEnum platform : values()) {
            if (platform.val.equals(val)) {
                return platform;
            }
        }
        return null;
    }
}
