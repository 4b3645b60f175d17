package kd.scm.pbd.business;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 电商商品映射
 */
public class PbdMallGoodsServiceHelper {

    public static Map<String, Long> getBdMeasureUnitsMap(Set<String> unitNames) {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public static void categoryMapping(DynamicObject[] goods) {
    }

    public static void brandMapping(DynamicObject[] goods) {
    }

    public static void unitAutoCreateAndMapping(DynamicObject[] goods) {
    }
}
