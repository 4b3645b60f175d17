// Stand-in for the platform: names the parameters of an app.
package kd.bos.entity.param;

public class AppParam {

    private String viewType;
    private long orgId;
    private String appId;

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
