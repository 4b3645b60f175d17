package kd.scm.pbd.domain.model.esconfig;

/**
 * ES数据同步结果
 */
public class EsSyncResult {
}
