// Stand-in for the platform: a dynamic plug-in, kept as a bos_dynplugin record whose number is the class name.
package kd.bos.service.dynplugin;

public class DynPlugin {

    private Long fid;
    private String interfacetype;
    private String eventmethod;
    private String className;
    private String codeType;
    private String client;

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public String getInterfacetype() {
        return interfacetype;
    }

    public void setInterfacetype(String interfacetype) {
        this.interfacetype = interfacetype;
    }

    public String getEventmethod() {
        return eventmethod;
    }

    public void setEventmethod(String eventmethod) {
        this.eventmethod = eventmethod;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getCodeType() {
        return codeType;
    }

    public void setCodeType(String codeType) {
        this.codeType = codeType;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }
}
