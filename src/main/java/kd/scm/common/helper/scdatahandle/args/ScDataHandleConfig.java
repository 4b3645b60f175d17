package kd.scm.common.helper.scdatahandle.args;

/**
 * The config of a data handle request, read from JSON.
 */
public class ScDataHandleConfig {

    private String entityKey;
    private String operateKey;

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }
}
