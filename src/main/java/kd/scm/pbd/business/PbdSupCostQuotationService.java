package kd.scm.pbd.business;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 供应商成本数据采集表
 */
public class PbdSupCostQuotationService {

    public static void processData(DynamicObject[] dataEntities) {
    }
}
