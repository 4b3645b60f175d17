// Stand-in for the platform: the bind of a dynamic plug-in to a form (and an operation key),
// kept as a bos_dynpluginbind record.
package kd.bos.service.dynplugin;

public class DynPluginBind {

    private Long fid;
    private Long dynpluginId;
    private String objecttype;
    private String operationkey;

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public Long getDynpluginId() {
        return dynpluginId;
    }

    public void setDynpluginId(Long dynpluginId) {
        this.dynpluginId = dynpluginId;
    }

    public String getObjecttype() {
        return objecttype;
    }

    public void setObjecttype(String objecttype) {
        this.objecttype = objecttype;
    }

    public String getOperationkey() {
        return operationkey;
    }

    public void setOperationkey(String operationkey) {
        this.operationkey = operationkey;
    }
}
