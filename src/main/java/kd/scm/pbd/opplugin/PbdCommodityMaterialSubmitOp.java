/*
 * Prepares the commodity material submit operation. It requests the material, mapping entry, data
 * source and number fields, then registers PbdCommodityMaterialSubmitValidator to check the
 * entities before submit. Nothing is written here.
 */
package kd.scm.pbd.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.pbd.opplugin.validator.PbdCommodityMaterialSubmitValidator;

/**
 * @Description 商品库物料表提交操作插件
 *
 */
public class PbdCommodityMaterialSubmitOp extends AbstractOperationServicePlugIn {

    private static final String MATERIAL_MAPPING = "material_mapping";
    private static final String DATA_SOURCE = "datasource";

    /**
     * 在准备操作属性时调用，向字段键集合中添加需要处理的字段。
     *
     * @param e 准备操作属性事件参数，包含当前操作的相关数据
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only fields listed here are loaded for the validator, so any further field it reads has
        // to be added to this list.
        e.getFieldKeys().add("material");
        e.getFieldKeys().add(MATERIAL_MAPPING);
        e.getFieldKeys().add(DATA_SOURCE);
        e.getFieldKeys().add("number");
    }

    /**
     * 在添加验证器时调用，添加自定义验证器到验证器集合中。
     *
     * @param e 添加验证器事件参数，包含验证器集合等相关数据
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PbdCommodityMaterialSubmitValidator());
    }
}
