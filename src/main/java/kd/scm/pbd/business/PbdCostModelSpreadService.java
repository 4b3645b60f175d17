package kd.scm.pbd.business;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 成本模型报价模板
 */
public class PbdCostModelSpreadService {

    public static String createSpreadModel(DynamicObject costModel) {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public static Map<String, Object> getcusCols() {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
