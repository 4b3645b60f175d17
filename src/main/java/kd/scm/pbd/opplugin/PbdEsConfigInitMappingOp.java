/*
 * Initializes a search index for each saved index configuration after the operation transaction
 * has finished. onPreparePropertys loads the header, parameter-entry and mapping-entry fields that
 * EsConfig reads. afterExecuteOperationTransaction then wraps each entity in an EsConfig, picks an
 * EsConfigService by the entity's region and calls initIndex. A failure on one entity does not
 * stop the loop: that entity's id leaves the success list and the whole result is marked failed,
 * and each later failure overwrites the earlier message.
 */
package kd.scm.pbd.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.service.EsConfigService;
import kd.scm.pbd.domain.service.PbdDomainServiceFactory;

/**
 * 初始化mapping
 */
public final class PbdEsConfigInitMappingOp extends AbstractOperationServicePlugIn {

    /**
     * 添加初始化字段，预防加载插件取不到字段
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("region");
        e.getFieldKeys().add("filtercondition");
        e.getFieldKeys().add("indexentity");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("indexkey");
        e.getFieldKeys().add("esoutput");
        e.getFieldKeys().add("parentesconfig");
        e.getFieldKeys().add("ishandlebyparent");
        e.getFieldKeys().add("indexparamentry.paramname");
        e.getFieldKeys().add("indexparamentry.paramvalue");
        e.getFieldKeys().add("indexparamentry.paramtype");
        e.getFieldKeys().add("entryentity.isprimarykey");

        // Fields of the mapping record referenced by each entry row are listed by their dotted
        // path so they are loaded together with the row.
        e.getFieldKeys().add("entryentity.esmapping");
        e.getFieldKeys().add("entryentity.esmapping.number");
        e.getFieldKeys().add("entryentity.esmapping.datatype");
        e.getFieldKeys().add("entryentity.esmapping.indexentity");
        e.getFieldKeys().add("entryentity.esmapping.mappingfield");
        e.getFieldKeys().add("entryentity.esmapping.withpinyin");
        e.getFieldKeys().add("entryentity.esmapping.nests");
        e.getFieldKeys().add("entryentity.esmapping.estokenizertype");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // 添加索引配置后，初始化es索引
        for (DynamicObject dynamicObject : e.getDataEntities()) {
            EsConfig esConfig = new EsConfig(dynamicObject);
            try {
                // The service is resolved again for every entity, so entities from different
                // regions in one batch can be handled by different implementations.
                EsConfigService esConfigService = PbdDomainServiceFactory.serviceOf(EsConfigService.class,
                        esConfig.getRegion());
                esConfigService.initIndex(esConfig);
            } catch (Exception exception) {
                // 手动移除id，把反馈信息返回给用户
                getOperationResult().getSuccessPkIds().remove(dynamicObject.get("id"));
                // Once any entity fails, the operation as a whole reports failure, even if the
                // other entities were initialized.
                getOperationResult().setSuccess(false);
                getOperationResult().setMessage(exception.getMessage());
            }
        }

    }
}
