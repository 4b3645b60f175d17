package kd.scm.pbd.common.enums;

/**
 * 数字云征对接平台：val 是平台的 systype，code 是对应的集成云连接格式
 */
public enum DigitalCreditPlatformEnum {

    CREDITPLATFORM_TYC("1", "TianYanCha"),
    CREDITPLATFORM_TYCMONITOR("2", "KD_TYC_MONITOR"),
    CREDITPLATFORM_KDCLOUD("3", "KD_KingdeeCloud"),
    CREDITPLATFORM_QCC("4", "QiChaCha"),
    CREDITPLATFORM_QIXINBAO("5", "QiXinBao"),
    CREDITPLATFORM_OTHER("6", "Other");

    private final String val;
    private final String code;

    DigitalCreditPlatformEnum(String val, String code) {
        this.val = val;
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns null when no platform has the given val.
     */
    public static DigitalCreditPlatformEnum fromVal(String val) {
        for (DigitalCreditPlatformEnum platform : values()) {
            if (platform.val.equals(val)) {
                return platform;
            }
        }
        return null;
    }
}
