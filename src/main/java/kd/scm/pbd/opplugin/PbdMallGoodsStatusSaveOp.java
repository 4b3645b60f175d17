/*
 * Derives each saved mall-goods status record's mall status from completed listing or delisting
 * audits, links each record to its goods, then voids pending monitoring logs for those goods.
 * onPreparePropertys loads the fields the later handlers read. beginOperationTransaction writes
 * mallstatus. endOperationTransaction stores each record in the statusinfo of its pbd_mallgoods
 * row. afterExecuteOperationTransaction reads the mallstatus set earlier to pick the void remark,
 * so that step must stay ahead of it.
 */
package kd.scm.pbd.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.ParamUtil;

public class PbdMallGoodsStatusSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // mallgoods.id is the goods key in every later step, and mallstatus and ecstatus are read
        // or written below, so all three must be loaded.
        e.getFieldKeys().add("mallstatus");
        e.getFieldKeys().add("ecstatus");
        e.getFieldKeys().add("mallgoods.id");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        // Goods shared by several records collapse to one id for the audit query.
        Set<Object> goodsIdSet = new HashSet<>(dynamicObjects.length);
        for (DynamicObject bill : dynamicObjects) {
            goodsIdSet.add(bill.get("mallgoods.id"));
        }
        QFilter qFilter = new QFilter("entryentity.goods.id", "in", goodsIdSet);
        // 只取单据状态为 C 的审核结果
        QFilter billstatusFilter = new QFilter("billstatus", "=", "C");
        // Rows come back ordered by auditdate ascending, so a later audit for the same goods
        // overwrites an earlier one in the map below.
        try (DataSet ds = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                "pmm_ecprodaudit", "entryentity.goods.id,biztype,auditdate", qFilter.and(billstatusFilter).toArray(),
                "auditdate")) {
            Map<Long, String> goodsId2StatusMap = new HashMap<>(dynamicObjects.length);
            // 一个商品可以有多条审核记录，那以最后一条审核记录为准
            for (final Row row : ds) {
                // biztype "1" maps to "1" and "2" maps to "0"; any other biztype leaves the entry
                // unchanged. Example: goods 100 with an audit of biztype 1 and a later one of
                // biztype 2 ends as "0".
                if ("1".equals(row.getString("biztype"))) {
                    goodsId2StatusMap.put(row.getLong("entryentity.goods.id"), "1");
                }
                if ("2".equals(row.getString("biztype"))) {
                    goodsId2StatusMap.put(row.getLong("entryentity.goods.id"), "0");
                }
            }
            // Boolean.parseBoolean yields false for null or any text other than "true" in any
            // case.
            final String mallstatusEqEcstatusStr = ParamUtil
                    .getSysCtrlParam("UUPIH+47DAK", "mallstatus_eq_ecstatus");
            boolean mallstatusEqEcstatus = Boolean.parseBoolean(mallstatusEqEcstatusStr);
            // bizType 1上架审核 2下架审核
            for (DynamicObject bill : dynamicObjects) {
                String ecstatus = bill.getString("ecstatus");
                // An e-commerce status of "0" forces mall status "0", whatever the audits say.
                if ("0".equals(ecstatus)) {
                    bill.set("mallstatus", ecstatus);
                } else {
                    // With no completed audit, the parameter picks the default: true gives "1",
                    // false gives "0".
                    String latestMallstatus = goodsId2StatusMap
                            .getOrDefault(bill.getLong("mallgoods.id"), (mallstatusEqEcstatus) ? "1" : "0");
                    // mallstatus 商城状态 0下架1上架
                    bill.set("mallstatus", latestMallstatus);
                }
            }
        }

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        // Keyed by goods id, so if two records share goods, the later one in the array wins.
        Map<Long, DynamicObject> goodsId2StatusInfoMap = new HashMap<>(objs.length << 2);
        for (DynamicObject obj : objs) {
            goodsId2StatusInfoMap.put(obj.getLong("mallgoods.id"), obj);
        }
        // 同步状态信息到 pbd_mallgoods
        DynamicObject[] mallGoodsDyns = BusinessDataServiceHelper
                .load("pbd_mallgoods", "id, mallgoods.id,statusinfo",
                        new QFilter[] {new QFilter("id", "in", goodsId2StatusInfoMap.keySet())});
        // Each loaded goods row gets its matching status record as statusinfo.
        for (DynamicObject mallGoodsDyn : mallGoodsDyns) {
            mallGoodsDyn.set("statusinfo", goodsId2StatusInfoMap.get(mallGoodsDyn.getLong("id")));
        }
        SaveServiceHelper.save(mallGoodsDyns);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        Set<Long> goodsIds = new HashSet<>(16);
        DynamicObject[] objs = e.getDataEntities();
        // Each goods id maps to the mall status set in beginOperationTransaction.
        Map<Long, String> goodsStatusMap = new HashMap<>(16);// 上下架状态 0 下架 1 上架
        for (DynamicObject obj : objs) {

            goodsIds.add(obj.getLong("mallgoods.id"));
            goodsStatusMap.put(obj.getLong("mallgoods.id"), obj.getString("mallstatus"));
        }
        // Nothing is queried or saved when no record was processed.
        if (goodsIds.size() > 0) {
            // 作废监控日志
            QFilter qFilter = new QFilter("goodsid", "in", goodsIds);
            QFilter dealStatusQFilter = new QFilter("dealstatus", "=", "A");
            qFilter.and(dealStatusQFilter);
            // Only logs still in dealstatus "A" for these goods are loaded.
            DynamicObject[] pmm_goodsrulelogs =
                    BusinessDataServiceHelper.load("pmm_goodsrulelog", "remark,result,goodsid,dealstatus,id",
                            qFilter.toArray());
            for (DynamicObject info : pmm_goodsrulelogs) {
                long goodsid = info.getLong("goodsid");
                if (goodsIds.contains(goodsid)) {
                    // Every matched log is moved to "C", and its remark says why.
                    info.set("dealstatus", "C");
                    String bizType = goodsStatusMap.get(goodsid);

                    // The delisting message is the default and is replaced when the goods' mall
                    // status is "1".
                    String msg = ResManager.loadKDString("电商端已下架商品，作废历史监控日志。",
                            "PbdMallGoodsStatusSaveOp_0", "scm-pbd-opplugin");
                    if ("1".equals(bizType)) {
                        msg = ResManager.loadKDString("商品相关信息调整，未达到阈值或已重新生成新的监控日志，作废历史监控日志。",
                                "PbdMallGoodsStatusSaveOp_1", "scm-pbd-opplugin");
                    }
                    info.set("remark", msg);
                }
            }
            // Saves only when at least one log was loaded.
            if (pmm_goodsrulelogs.length > 0) {
                SaveServiceHelper.save(pmm_goodsrulelogs);
            }
        }

    }
}
