package kd.scm.pbd.opplugin.multijoint;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据执行方案保存后的操作业务规则
 */
public class PbdDataExecuteSchemeOperateHelper {

    public static void assembleOpBizRule(DynamicObject[] dataEntities) {
    }
}
