/*
 * Builds a new implementation instance on every call, chosen by a name equal to the interface's
 * simple name.
 */
package kd.scm.pmm.service;

/**
 * The platform's dispatch finds this app's services here by name.
 */
public class ServiceFactory {

    public static Object getService(String name) {
        switch (name) {
            case "PmmEcIscSchemaManageService":
                return new PmmEcIscSchemaManageServiceImpl();
            case "PmmMainPageConfigService":
                return new PmmMainPageConfigServiceImpl();
            case "IPmmMatMappingService":
                return new PmmMatMappingServiceImpl();
            // An unknown name gives null, not an exception. A null name makes the String switch
            // throw NullPointerException.
            default:
                return null;
        }
    }
}
