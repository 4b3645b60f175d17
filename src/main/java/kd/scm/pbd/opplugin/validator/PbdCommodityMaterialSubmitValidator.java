/*
 * Checks commodity material mapping records on submit. A record needs at least one mapping entry
 * row, a non-empty material number and a non-empty data source. When the record has a number, it
 * must also be the only record for that material number and data source, leaving out itself and
 * rows with status "A". The checks do not stop at the first failure, so one record can collect
 * several messages.
 */
package kd.scm.pbd.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PbdCommodityMaterialSubmitValidator extends AbstractValidator {

    private static final String MATERIAL_MAPPING = "material_mapping";
    private static final String DATASOURCE = "datasource";
    private static final String MATERIAL_NUMBER = "material.number";
    private static final String MATERIAL_NAME = "material.name";

    private static final String SCM_PBD_OPPLUGIN = "scm-pbd-opplugin";

    @Override
    public void validate() {

        for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
            DynamicObject dynamicObject = rowDataEntity.getDataEntity();
            // 匹配项分录
            DynamicObjectCollection materialMapping = dynamicObject.getDynamicObjectCollection(MATERIAL_MAPPING);
            // The error is added but processing goes on, so the later field checks still report.
            int size = materialMapping.size();

            if (size <= 0) {
                this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请选择匹配项和匹配值", "PbdCommodityMaterialSubmitValidator_1", SCM_PBD_OPPLUGIN, new Object[0]));
            }

            // 物料编号不能为空
            String materialNumber = dynamicObject.getString(MATERIAL_NUMBER);
            if (materialNumber == null || materialNumber.isEmpty()) {
                this.addErrorMessage(rowDataEntity, ResManager.loadKDString("物料编号不能为空", "PbdCommodityMaterialSubmitValidator_2", SCM_PBD_OPPLUGIN, new Object[0]));
            }
            // The material name is read only to fill the duplicate-mapping message.
            String name = dynamicObject.getString(MATERIAL_NAME);
            String datasourceName = dynamicObject.getString(DATASOURCE);

            // 数据来源不能为空
            if (datasourceName == null || datasourceName.isEmpty()) {
                this.addErrorMessage(rowDataEntity, ResManager.loadKDString("数据源不能为空", "PbdCommodityMaterialSubmitValidator_3", SCM_PBD_OPPLUGIN, new Object[0]));
            }

            // The duplicate lookup below runs only when this number is not null. An empty-string
            // number still runs it, matching every other record with the same material and source.
            String number = dynamicObject.getString("number");
            // 修改
            if (number != null) {
                QFilter qf = new QFilter(MATERIAL_NUMBER, "=", materialNumber).and("number", "!=", number)
                        .and("datasource", "=", datasourceName)
                        .and("status", "!=", "A");
                // A single row with only the datasource field is fetched. Any non-null result
                // means another record already maps this material and source. The lookup runs even
                // when the number or source checks above have already failed.
                DynamicObject existingMaterialDataSource = QueryServiceHelper.queryOne("pbd_commodity_material", DATASOURCE, new QFilter[]{qf});
                if (existingMaterialDataSource != null) {
                    this.addErrorMessage(rowDataEntity,
                            ResManager.loadKDString("物料{0}已维护映射规则，请在原单据上修改",
                                    "PbdCommodityMaterialSubmitValidator_4",
                                    SCM_PBD_OPPLUGIN, new Object[]{name}));
                }
            }
        }
    }

}
