package kd.scm.common.helper.multisystemjoint.entity;

/**
 * The config of a multi-system joint request, read from JSON.
 */
public class MultiDataHandleConfig {

    private String executeInterface;
    private String operateKey;

    public String getExecuteInterface() {
        return executeInterface;
    }

    public void setExecuteInterface(String executeInterface) {
        this.executeInterface = executeInterface;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }
}
