package kd.scm.pbd.common.enums;

/**
 * 大宗商品行情数据来源
 */
public enum PbdCommodityMarketEnum {

    MYSTEEL("mysteel", "我的钢铁网"),
    SMM("smm", "上海有色网"),
    CUSTOM("custom", "自定义");

    private final String value;
    private final String name;

    PbdCommodityMarketEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * The display name of the data source; an unknown value is returned as it is, null as "".
     */
    public static String getEnumName(String value) {
        for (PbdCommodityMarketEnum market : values()) {
            if (market.value.equals(value)) {
                return market.name;
            }
        }
        return value == null ? "" : value;
    }
}
