package kd.scm.common.helper.scdatahandle.args;

/**
 * A failed data handle request to run again, keyed by its data log id.
 */
public class ScStoreDataHandleMessageInfo {

    private final String id;
    private ScDataHandleArgs scDataHandleArgs;
    private ScDataHandleConfig scDataHandleConfig;

    public ScStoreDataHandleMessageInfo(String id) {
        this.id = id;
    }

    public void setScDataHandleArgs(ScDataHandleArgs scDataHandleArgs) {
        this.scDataHandleArgs = scDataHandleArgs;
    }

    public void setScDataHandleConfig(ScDataHandleConfig scDataHandleConfig) {
        this.scDataHandleConfig = scDataHandleConfig;
    }
}
