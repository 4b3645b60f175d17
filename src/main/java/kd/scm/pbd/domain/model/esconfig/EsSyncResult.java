/*
 * Running totals for one sync call: both counts start at zero, and add is called once per bulk
 * batch with that batch's record count and failed items.
 */
package kd.scm.pbd.domain.model.esconfig;

/**
 * ES数据同步结果
 */
public class EsSyncResult {

    private int sendCount;

    private int failCount;

    public int getSendCount() {
        return sendCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void add(int sent, int failed) {
        sendCount += sent;
        failCount += failed;
    }
}
