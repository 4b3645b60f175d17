package kd.scm.pbd.domain.model.esconfig;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * ES索引配置
 */
public class EsConfig {

    private final DynamicObject esConfig;

    public EsConfig(DynamicObject esConfig) {
        this.esConfig = esConfig;
    }

    public String getRegion() {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public boolean isUpdate() {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
