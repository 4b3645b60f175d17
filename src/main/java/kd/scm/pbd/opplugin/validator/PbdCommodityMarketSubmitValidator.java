/*
 * Checks commodity market records on submit. Each record must have at least one market entry row.
 * It is also rejected when another saved record already shares its price model and data source,
 * has a different number, and has a status other than "A". That lookup runs once per record.
 */
package kd.scm.pbd.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pbd.common.enums.PbdCommodityMarketEnum;

public class PbdCommodityMarketSubmitValidator extends AbstractValidator {

    /**
     * Field keys, used both to read the entity and to build the duplicate query filter.
     */
    private static final String MARKET_ENTRY = "marketentry";
    private static final String MARKET = "market.number";
    private static final String DATASOURCE = "datasource";
    private static final String PRICEMODEL = "price_model";
    private static final String DATA_STATUS = "status";
    private static final String NUMBER = "number";

    @Override
    public void validate() {

        for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
            DynamicObject dynamicObject = rowDataEntity.getDataEntity();
            // 当前行市场分录
            DynamicObjectCollection currentMarkets = dynamicObject.getDynamicObjectCollection(MARKET_ENTRY);
            // Does not stop processing, so the duplicate check below still runs and both messages
            // can appear.
            if (currentMarkets.isEmpty()) {
                this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请配置所需市场数据","PbdCommodityMarketSubmitValidator_1", "scm-pbd-opplugin", new Object[0]));
            }
            // 当前行数据来源
            String datasourceName = dynamicObject.getString(DATASOURCE);
            // Excluded in the filter so that resubmitting a record does not match itself.
            String currentNumber = dynamicObject.getString(NUMBER);

            // 同一价格模式下, 如果数据来源重复则需要在原单据修改
            QFilter filter = new QFilter(PRICEMODEL, "=", dynamicObject.getString(PRICEMODEL))
                    .and(NUMBER, "!=", currentNumber)
                    .and(DATASOURCE, "=", datasourceName).and(DATA_STATUS, "!=", "A");
            // Only whether any row comes back matters, so a single field is loaded. The message
            // shows the data source through PbdCommodityMarketEnum.getEnumName rather than its raw
            // value.
            DynamicObject[] sameMarkets = BusinessDataServiceHelper.load("pbd_commodity_market", MARKET, new QFilter[]{filter});
            if (sameMarkets.length != 0) {
                this.addErrorMessage(rowDataEntity,
                        ResManager.loadKDString("''{0}''已存在市场配置信息，请在原单据上修改",
                                "PbdCommodityMarketSubmitValidator_2", "scm-pbd-opplugin",
                                new Object[]{PbdCommodityMarketEnum.getEnumName(datasourceName)}));
            }
        }
    }

}
