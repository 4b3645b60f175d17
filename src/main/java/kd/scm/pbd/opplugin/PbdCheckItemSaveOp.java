/*
 * Forces the status of every check item being saved to "C" just before the save transaction
 * begins, so whatever status the entity held is overwritten.
 */
package kd.scm.pbd.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 质量信息项保存操作插件实现类
 * 继承自AbstractOperationServicePlugIn，用于处理质量信息项保存操作的业务逻辑
 */
public class PbdCheckItemSaveOp extends AbstractOperationServicePlugIn {

    /**
     * 在准备操作属性时触发的方法
     * 用于添加需要处理的字段键
     *
     * @param e 准备操作属性事件参数对象，包含需要处理的字段信息
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Requesting status makes the property available on the entities passed to the transaction
        // hook below.
        e.getFieldKeys().add("status"); // 添加状态字段到处理列表中
    }

    /**
     * 在操作事务开始前触发的方法
     * 用于在保存前修改数据实体的状态
     *
     * @param e 操作事务开始事件参数对象，包含要处理的数据实体
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e); // 调用父类方法
        DynamicObject[] dynamicObjects = e.getDataEntities(); // 获取要处理的数据实体
        // 遍历所有数据实体并将状态设置为C
        for (DynamicObject bill : dynamicObjects) {
            // Entities are only changed in memory here; this hook issues no save call of its own.
            bill.set("status", "C"); // 设置状态为C
        }
    }
}
