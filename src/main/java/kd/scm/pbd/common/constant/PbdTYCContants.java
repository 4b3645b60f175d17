package kd.scm.pbd.common.constant;

/**
 * 工商信息对接常量：集成云连接的默认并发数和各平台集成云数据源的固定id
 */
public class PbdTYCContants {

    public static final int max_tps = 100;

    public static final Long database_id_tyc = 1000001L;
    public static final Long database_id_tycmonitor = 1000002L;
    public static final Long database_id_kd_cloud = 1000003L;
    public static final Long database_id_qichacha = 1000004L;
    public static final Long database_id_qixinbao = 1000005L;
}
