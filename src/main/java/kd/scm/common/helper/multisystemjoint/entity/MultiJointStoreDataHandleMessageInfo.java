package kd.scm.common.helper.multisystemjoint.entity;

import java.util.Objects;

import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;

/**
 * A failed multi-system joint request to run again, keyed by its data log id.
 */
public class MultiJointStoreDataHandleMessageInfo {

    private final String id;
    private ScMultiParamArgs multiParamArgs;
    private MultiDataHandleConfig multiDataHandleConfig;

    public MultiJointStoreDataHandleMessageInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public ScMultiParamArgs getMultiParamArgs() {
        return multiParamArgs;
    }

    public void setMultiParamArgs(ScMultiParamArgs multiParamArgs) {
        this.multiParamArgs = multiParamArgs;
    }

    public MultiDataHandleConfig getMultiDataHandleConfig() {
        return multiDataHandleConfig;
    }

    public void setMultiDataHandleConfig(MultiDataHandleConfig multiDataHandleConfig) {
        this.multiDataHandleConfig = multiDataHandleConfig;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MultiJointStoreDataHandleMessageInfo
                && Objects.equals(id, ((MultiJointStoreDataHandleMessageInfo) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
