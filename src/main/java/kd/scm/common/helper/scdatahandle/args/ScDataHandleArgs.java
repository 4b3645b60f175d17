package kd.scm.common.helper.scdatahandle.args;

import java.util.List;

/**
 * The parameters of a data handle request, read from JSON.
 */
public class ScDataHandleArgs {

    private List<Long> pkIds;

    public List<Long> getPkIds() {
        return pkIds;
    }

    public void setPkIds(List<Long> pkIds) {
        this.pkIds = pkIds;
    }
}
