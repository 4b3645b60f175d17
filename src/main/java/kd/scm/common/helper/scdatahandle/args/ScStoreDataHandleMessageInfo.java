package kd.scm.common.helper.scdatahandle.args;

import java.util.Objects;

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

    public String getId() {
        return id;
    }

    public ScDataHandleArgs getScDataHandleArgs() {
        return scDataHandleArgs;
    }

    public void setScDataHandleArgs(ScDataHandleArgs scDataHandleArgs) {
        this.scDataHandleArgs = scDataHandleArgs;
    }

    public ScDataHandleConfig getScDataHandleConfig() {
        return scDataHandleConfig;
    }

    public void setScDataHandleConfig(ScDataHandleConfig scDataHandleConfig) {
        this.scDataHandleConfig = scDataHandleConfig;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ScStoreDataHandleMessageInfo && Objects.equals(id, ((ScStoreDataHandleMessageInfo) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
