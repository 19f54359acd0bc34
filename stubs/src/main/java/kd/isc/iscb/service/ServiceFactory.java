package kd.isc.iscb.service;

/**
 * Stand-in for the integration platform's service factory, which its dispatch calls.
 */
public class ServiceFactory {

    public static Object getService(String name) {
        switch (name) {
            case "IscResourceService":
                return new IscResourceService();
            case "ISCDataCopyService":
                return new ISCDataCopyService();
            default:
                return null;
        }
    }
}
