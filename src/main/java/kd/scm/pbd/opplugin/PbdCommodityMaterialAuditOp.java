/*
 * After commodity materials are audited, rebuilds each material's links to commodity index
 * records. For each audited entity it reloads the material with its data source and mapping rows.
 * It builds a filter requiring the index's source_name to equal that data source and each mapped
 * category field to equal its value. The matching index ids replace the material's index code
 * rows, and all changed materials are saved in one batch.
 */
package kd.scm.pbd.opplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 商品库物料审核操作插件，处理审核完成后的逻辑
 *
 */
public class PbdCommodityMaterialAuditOp extends AbstractOperationServicePlugIn {

    /**
     * Entity queried for index records whose ids become the material's index codes.
     */
    private static final String INDEX = "pbd_commodity_index";
    private static final String INDEX_CODES = "material_index_codes";
    private static final String MATERIAL_MAPPING = "material_mapping";
    private static final String DATA_SOURCE = "datasource";

    /**
     * 在准备操作属性时调用
     * @param e 准备操作属性事件参数，包含当前操作的相关数据
     */
    @Override
    public final void onPreparePropertys(PreparePropertysEventArgs e){
        e.getFieldKeys().add("material");
        e.getFieldKeys().add(DATA_SOURCE);
        e.getFieldKeys().add("status");
        e.getFieldKeys().add(MATERIAL_MAPPING);
        e.getFieldKeys().add(MATERIAL_MAPPING + ".category");
        e.getFieldKeys().add(MATERIAL_MAPPING + ".category_value");
        e.getFieldKeys().add(INDEX_CODES + ".indexcode");
        e.getFieldKeys().add(INDEX_CODES);
    }

    /**
     * 操作事务结束后调用
     *
     * @param e 操作事务结束事件参数，包含当前操作的相关数据
     */
    @Override
    public final void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        // Only the audit key triggers the rewrite; any other key falls through to the empty
        // default.
        switch (operationKey) {
            case "audit":
                DynamicObject[] materials = e.getDataEntities();
                List<DynamicObject> materialList = new ArrayList<>(materials.length);
                for (DynamicObject material : materials) {
                    // The material is reloaded by id with the nested category and category value
                    // references. This reloaded object, not the operation's entity, is the one
                    // changed and saved.
                    DynamicObject dy = BusinessDataServiceHelper.loadSingle("pbd_commodity_material",
                            "material.number,datasource,material_mapping.category,material_mapping.category_value,material_index_codes.indexcode",
                            new QFilter("id", "=", material.get("id")).toArray());
                    if (dy == null) {
                        continue;
                    }
                    String sourceName = dy.getString(DATA_SOURCE);
                    DynamicObjectCollection materialIndexCodes = dy.getDynamicObjectCollection(INDEX_CODES);
                    DynamicObjectCollection materialMapping = dy.getDynamicObjectCollection(MATERIAL_MAPPING);
                    // A material with no mapping rows is skipped and left unsaved, so its existing
                    // index codes stay as they are.
                    if (materialMapping == null || materialMapping.isEmpty()) {
                        continue;
                    }
                    List<Long> indexIds = handleMaterialMappingUpdate(materialMapping, sourceName);
                    // Existing rows are always cleared, so when no index matches, the material is
                    // saved with no index codes at all.
                    materialIndexCodes.clear();
                    for (Long indexId : indexIds) {
                        DynamicObject dynamicObject = materialIndexCodes.addNew();
                        dynamicObject.set("indexcode_id", indexId);
                    }
                    materialList.add(dy);
                }
                // One batch save covers every material that reached the end of the loop; skipped
                // ones are not included.
                SaveServiceHelper.save(materialList.toArray(new DynamicObject[0]));
                break;
            default:
                break;
        }
    }

    /**
     * 查询物料映射对应的指标ID
     *
     * @param materialMapping 物料映射数据项集合，包含更新后的物料分类信息
     * @param sourceName 数据源名称
     * @return 匹配的指标ID集合
     */
    private List<Long> handleMaterialMappingUpdate(DynamicObjectCollection materialMapping, String sourceName) {
        // 构建查询过滤器，根据物料映射数据过滤指标数据
        QFilter mappingFilter = buildMaterialMappingFilter(materialMapping, sourceName);

        // 查询符合条件的指标数据
        DynamicObjectCollection indexMappings = QueryServiceHelper.query(INDEX, "id,number", new QFilter[]{mappingFilter});

        // 如果未找到有效的指标数据，返回空集合
        if (indexMappings == null || indexMappings.isEmpty()) {
            // An empty result lets the caller clear the material's codes without adding any.
            return Collections.emptyList();
        }

        // 提取指标ID，用于更新物料指标代码集合
        List<Long> newIndexCodes = new ArrayList<>();
        for (DynamicObject index : indexMappings) {
            newIndexCodes.add(index.getLong("id"));
        }
        return newIndexCodes;
    }

    /**
     * 构建物料映射过滤器
     *
     * @param materialMapping 物料映射数据项集合，包含更新后的物料分类信息
     * @param sourceName 数据源名称
     * @return 构建的过滤器
     */
    private QFilter buildMaterialMappingFilter(DynamicObjectCollection materialMapping, String sourceName) {
        QFilter compositeFilter = new QFilter("source_name", "=", sourceName);
        for (DynamicObject mapping : materialMapping) {
            // Each mapping row becomes one equality condition. Its field name is the category
            // number in lower case, and its value is the category value number, so category
            // numbers serve as field names on the index entity.
            String categoryNumber = mapping.getString("category.number").toLowerCase();
            String categoryValueNumber = mapping.getString("category_value.number");
            // Conditions are combined with AND. With two rows for categories A and B, an index
            // matches only when source_name, field a and field b all equal the expected values.
            compositeFilter.and(new QFilter(categoryNumber, "=", categoryValueNumber));
        }
        return compositeFilter;
    }
}
