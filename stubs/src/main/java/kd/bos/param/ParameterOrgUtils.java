package kd.bos.param;

/**
 * Stand-in for the platform's parameter orgs: one root org.
 */
public class ParameterOrgUtils {

    public static Long getParamRootOrgId() {
        return 100000L;
    }
}
