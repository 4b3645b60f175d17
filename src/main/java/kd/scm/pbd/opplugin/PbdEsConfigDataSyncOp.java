/*
 * For each ES configuration row in the operation, EsConfig wraps it and the EsConfigService chosen
 * for the row's region runs either an update or a full sync, depending on what EsConfig reports.
 * The result is serialized to JSON and set as the operation's message. The field list registered
 * beforehand covers the header, the mapping entries and their nested mapping attributes, index
 * parameters and sort entries, so EsConfig can read them from the loaded rows.
 */
package kd.scm.pbd.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.model.esconfig.EsSyncResult;
import kd.scm.pbd.domain.service.EsConfigService;
import kd.scm.pbd.domain.service.PbdDomainServiceFactory;

import net.sf.json.JSONObject;

/**
 * @Description 数据同步操作插件
 */
public final class PbdEsConfigDataSyncOp extends AbstractOperationServicePlugIn {

    /**
     * Every key added here is loaded onto the rows before beginOperationTransaction builds an
     * EsConfig from them.
     */
    @Override
    @SuppressWarnings("all")
    public void onPreparePropertys(PreparePropertysEventArgs e){
        e.getFieldKeys().add("region");
        e.getFieldKeys().add("indexentity");
        e.getFieldKeys().add("filtercondition");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("indexkey");
        e.getFieldKeys().add("parentesconfig");
        e.getFieldKeys().add("ishandlebyparent");
        e.getFieldKeys().add("batchsize");
        // Fields of the referenced mapping record on each entry row, loaded through the esmapping
        // reference.
        e.getFieldKeys().add("entryentity.isprimarykey");
        e.getFieldKeys().add("entryentity.esmapping");
        e.getFieldKeys().add("entryentity.esmapping.number");
        e.getFieldKeys().add("entryentity.esmapping.datatype");
        e.getFieldKeys().add("entryentity.esmapping.indexentity");
        e.getFieldKeys().add("entryentity.esmapping.mappingfield");
        e.getFieldKeys().add("entryentity.esmapping.withpinyin");
        e.getFieldKeys().add("entryentity.esmapping.nests");
        e.getFieldKeys().add("entryentity.esmapping.estokenizertype");

        e.getFieldKeys().add("entryentity.esmapping.boost");
        e.getFieldKeys().add("entryentity.esmapping.aggs");
        e.getFieldKeys().add("entryentity.esmapping.coerce");
        e.getFieldKeys().add("entryentity.esmapping.copy_to");
        e.getFieldKeys().add("entryentity.esmapping.doc_values");
        e.getFieldKeys().add("entryentity.esmapping.dynamic");
        e.getFieldKeys().add("entryentity.esmapping.eager_global_ordinals");
        e.getFieldKeys().add("entryentity.esmapping.enabled");
        e.getFieldKeys().add("entryentity.esmapping.fielddata");
        e.getFieldKeys().add("entryentity.esmapping.format");
        e.getFieldKeys().add("entryentity.esmapping.ignore_above");
        e.getFieldKeys().add("entryentity.esmapping.ignore_malformed");
        e.getFieldKeys().add("entryentity.esmapping.index_options");
        e.getFieldKeys().add("entryentity.esmapping.index");
        e.getFieldKeys().add("entryentity.esmapping.meta");
        e.getFieldKeys().add("entryentity.esmapping.normalizer");
        e.getFieldKeys().add("entryentity.esmapping.null_value");
        e.getFieldKeys().add("entryentity.esmapping.search_analyzer");
        e.getFieldKeys().add("entryentity.esmapping.similarity");
        e.getFieldKeys().add("entryentity.esmapping.store");
        e.getFieldKeys().add("entryentity.esmapping.term_vector");

        // Index parameter rows, each read as a name, a value and a type.
        e.getFieldKeys().add("indexparamentry.paramname");
        e.getFieldKeys().add("indexparamentry.paramvalue");
        e.getFieldKeys().add("indexparamentry.paramtype");

        // Sort entry rows: sorted property number, nested number, direction and script.
        e.getFieldKeys().add("essortentry.espropertysortnumber");
        e.getFieldKeys().add("essortentry.espropertynestsnumber");
        e.getFieldKeys().add("essortentry.essortby");
        e.getFieldKeys().add("essortentry.script");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Runs inside the operation transaction, one service call per selected row.
        for (DynamicObject dynamicObject : e.getDataEntities()) {
            EsConfig esConfig = new EsConfig(dynamicObject);
            EsSyncResult esSyncResult;
            // EsConfig decides between an incremental update and a full sync for each row.
            if (esConfig.isUpdate()) {
                esSyncResult = PbdDomainServiceFactory.serviceOf(EsConfigService.class, esConfig.getRegion()).dataUpdate(esConfig);
            } else {
                esSyncResult = PbdDomainServiceFactory.serviceOf(EsConfigService.class, esConfig.getRegion()).dataSync(esConfig);
            }
            // Each row overwrites the message, so with several rows only the last row's result
            // remains.
            this.getOperationResult().setMessage(JSONObject.fromObject(esSyncResult).toString());
        }
    }
}
