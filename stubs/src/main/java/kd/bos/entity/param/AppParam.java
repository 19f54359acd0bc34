package kd.bos.entity.param;

/**
 * Stand-in for the platform's app parameter address: view type, org and app.
 */
public class AppParam {

    private String viewType;

    private Long orgId;

    private String appId;

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
