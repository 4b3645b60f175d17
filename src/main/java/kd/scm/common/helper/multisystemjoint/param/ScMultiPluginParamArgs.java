package kd.scm.common.helper.multisystemjoint.param;

/**
 * The plugin config of a data execute scheme row, read from JSON.
 */
public class ScMultiPluginParamArgs {

    private String executePlugin;

    public String getExecutePlugin() {
        return executePlugin;
    }

    public void setExecutePlugin(String executePlugin) {
        this.executePlugin = executePlugin;
    }
}
