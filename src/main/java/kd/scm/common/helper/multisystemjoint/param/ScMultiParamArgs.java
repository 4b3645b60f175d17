package kd.scm.common.helper.multisystemjoint.param;

import java.util.List;

/**
 * The parameters of a multi-system joint request, read from JSON.
 */
public class ScMultiParamArgs {

    private List<Long> pkIds;

    public List<Long> getPkIds() {
        return pkIds;
    }

    public void setPkIds(List<Long> pkIds) {
        this.pkIds = pkIds;
    }
}
