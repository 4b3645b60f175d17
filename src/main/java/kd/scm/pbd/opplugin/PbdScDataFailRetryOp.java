/*
 * Retries failed data-handling records after the transaction. Each record's config_tag and
 * params_tag JSON is parsed twice. The first parse builds single-system handling message infos and
 * the second builds multi-system joint ones, each added to its own set. A record whose JSON fits
 * only one shape is still retried through that path. After the loop, each set that is not empty
 * runs as one batch through its own task helper.
 */
package kd.scm.pbd.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.helper.multisystemjoint.business.MultiJointFailTaskHelper;
import kd.scm.common.helper.multisystemjoint.entity.MultiDataHandleConfig;
import kd.scm.common.helper.multisystemjoint.entity.MultiJointStoreDataHandleMessageInfo;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.scdatahandle.ScDataHandleTaskHelper;
import kd.scm.common.helper.scdatahandle.args.ScDataHandleArgs;
import kd.scm.common.helper.scdatahandle.args.ScDataHandleConfig;
import kd.scm.common.helper.scdatahandle.args.ScStoreDataHandleMessageInfo;

public final class PbdScDataFailRetryOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(PbdScDataFailRetryOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("state");
        // config_tag and params_tag hold the JSON text parsed into config and argument objects
        // below.
        e.getFieldKeys().add("config_tag");
        e.getFieldKeys().add("params_tag");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // LinkedHashSet keeps the records in their selection order and is sized to the record
        // count.
        Set<ScStoreDataHandleMessageInfo> scStoreDataHandleMessageInfos =
                new LinkedHashSet<>(e.getDataEntities().length);
        Set<MultiJointStoreDataHandleMessageInfo> multiJointStoreDataHandleMessageInfoSet =
                new LinkedHashSet<>(e.getDataEntities().length);
        for (DynamicObject failData : e.getDataEntities()) {
            // The record id string identifies the failed log in both message infos.
            String scDataLogId = failData.getString("id");

            try {
                String config = failData.getString("config_tag");
                ScDataHandleConfig scDataHandleConfig = JSONObject.parseObject(config, ScDataHandleConfig.class);
                String params = failData.getString("params_tag");
                ScDataHandleArgs scDataHandleArgs = JSONObject.parseObject(params, ScDataHandleArgs.class);

                ScStoreDataHandleMessageInfo scStoreDataHandleMessageInfo =
                        new ScStoreDataHandleMessageInfo(scDataLogId);
                scStoreDataHandleMessageInfo.setScDataHandleArgs(scDataHandleArgs);
                scStoreDataHandleMessageInfo.setScDataHandleConfig(scDataHandleConfig);
                scStoreDataHandleMessageInfos.add(scStoreDataHandleMessageInfo);
            } catch (Throwable throwable) {
                log.error("存在无法反序列化的实体，但是不影响可以正常序列化的请求执行" + throwable.getMessage());
            }

            try {
                MultiJointStoreDataHandleMessageInfo jointStoreDataHandleMessageInfo =
                        new MultiJointStoreDataHandleMessageInfo(scDataLogId);
                String config = failData.getString("config_tag");
                MultiDataHandleConfig multiDataHandleConfig = JSONObject.parseObject(config,
                        MultiDataHandleConfig.class);
                String params = failData.getString("params_tag");
                ScMultiParamArgs scMultiParamArgs = JSONObject.parseObject(params, ScMultiParamArgs.class);

                jointStoreDataHandleMessageInfo.setMultiParamArgs(scMultiParamArgs);
                jointStoreDataHandleMessageInfo.setMultiDataHandleConfig(multiDataHandleConfig);

                multiJointStoreDataHandleMessageInfoSet.add(jointStoreDataHandleMessageInfo);
            } catch (RuntimeException runtimeException) {
                log.error("存在无法反序列化的实体，但是不影响可以正常序列化的请求执行" + runtimeException.getMessage());
            }
        }
        // Each helper is called only when its set has at least one message.
        if (!scStoreDataHandleMessageInfos.isEmpty()) {
            ScDataHandleTaskHelper.batchExecuteTask(scStoreDataHandleMessageInfos);
        }
        if (!multiJointStoreDataHandleMessageInfoSet.isEmpty()) {
            MultiJointFailTaskHelper.batchExecuteTask(multiJointStoreDataHandleMessageInfoSet);
        }
    }
}
