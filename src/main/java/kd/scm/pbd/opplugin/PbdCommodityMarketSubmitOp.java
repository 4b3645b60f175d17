/*
 * Prepares the commodity market analysis submit operation. It asks for the market entry, data
 * source, price model, number, market and status fields to be loaded. It then registers
 * PbdCommodityMarketSubmitValidator, which runs its checks on those loaded entities. No data is
 * changed by this plugin.
 */
package kd.scm.pbd.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.pbd.opplugin.validator.PbdCommodityMarketSubmitValidator;

/**
 * @Description 商品库市场分析表提交操作插件
 *
 */
public class PbdCommodityMarketSubmitOp extends AbstractOperationServicePlugIn {

    private static final String MARKET_ENTRY = "marketentry";
    private static final String DATASOURCE = "datasource";
    private static final String PRICEMODEL = "price_model";
    private static final String MARKET = "market";
    private static final String DATA_STATUS = "status";

    /**
     * 在准备操作属性时调用，向字段键集合中添加需要处理的字段。
     *
     * @param e 准备操作属性事件参数，包含当前操作的相关数据
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only fields listed here are loaded on the entities the validator receives, so any
        // further field it reads has to be added to this list.
        e.getFieldKeys().add(MARKET_ENTRY);
        e.getFieldKeys().add(DATASOURCE);
        e.getFieldKeys().add(PRICEMODEL);
        e.getFieldKeys().add("number");
        e.getFieldKeys().add(MARKET);
        e.getFieldKeys().add(DATA_STATUS);
    }

    /**
     * 在添加验证器时调用，添加自定义验证器到验证器集合中。
     *
     * @param e 添加验证器事件参数，包含验证器集合等相关数据
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PbdCommodityMarketSubmitValidator());
    }
}
