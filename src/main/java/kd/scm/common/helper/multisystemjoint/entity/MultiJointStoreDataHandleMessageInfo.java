package kd.scm.common.helper.multisystemjoint.entity;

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

    public void setMultiParamArgs(ScMultiParamArgs multiParamArgs) {
        this.multiParamArgs = multiParamArgs;
    }

    public void setMultiDataHandleConfig(MultiDataHandleConfig multiDataHandleConfig) {
        this.multiDataHandleConfig = multiDataHandleConfig;
    }
}
