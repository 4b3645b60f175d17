/*
 * Exercises saving data execute schemes. A valid operate-event scheme must be stored and bound as
 * a dynamic plugin to its form's operation, and saving again must not add a second binding.
 * Invalid schemes must fail, each with its own message, and leave neither a scheme nor a binding.
 * Setup stores form meta 900 (number pbd_checkitem) and plugin-type service 501, which every
 * scheme references.
 */
package kd.scm.pbd.opplugin.multijoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class PbdDataExecuteSchemeSaveOpTest {

    /**
     * The class every scheme names as its execute plugin; bindings are counted by this number.
     */
    private static final String PLUGIN = "kd.scm.pbd.opplugin.PbdCheckItemSaveOp";

    /**
     * The referenced form and service are stored again after clearing, since the store is shared
     * by all tests.
     */
    @BeforeEach
    void clearStore() {
        Store.clear();
        DynamicObject form = new DynamicObject("bos_formmeta");
        form.set("id", 900L);
        form.set("number", "pbd_checkitem");
        DynamicObject service = new DynamicObject("pbd_service");
        service.set("id", 501L);
        service.set("servicetype", "plugin");
        Store.save(form, service);
    }

    /**
     * A null operateKey leaves a required field empty. The configured plugin lands in the entry
     * row's config JSON, where the deployment check reads it.
     */
    private static DynamicObject scheme(String operateKey, String configuredPlugin) {
        DynamicObject scheme = new DynamicObject("pbd_dataexecutescheme");
        scheme.set("executetype", "operateevent");
        scheme.set("operatekey", operateKey);
        scheme.set("executeinterface", Store.reference("bos_formmeta", 900L));
        scheme.set("executeplugin", PLUGIN);
        scheme.set("executeservice", Store.reference("pbd_service", 501L));
        DynamicObject row = new DynamicObject("entryentity");
        // A class that does not exist here makes the deployment check fail with a "class not
        // deployed" message naming it.
        row.set("executeserviceconfig", "{\"executePlugin\":\"" + configuredPlugin + "\"}");
        scheme.getDynamicObjectCollection("entryentity").add(row);
        return scheme;
    }

    private static OperationResult save(DynamicObject... schemes) {
        return OperationServiceHelper.executeOperate("save", "pbd_dataexecutescheme", schemes, OperateOption.create());
    }

    /**
     * Counts bindings for PLUGIN on object type 900, the form meta's id, with the given operation
     * key.
     */
    private static int binds(String operateKey) {
        return QueryServiceHelper.query("bos_dynpluginbind", "id", new QFilter("dynplugin.number", "=", PLUGIN)
                .and("objecttype", "=", 900L).and("operationkey", "=", operateKey).toArray()).size();
    }

    @Test
    void validSchemeIsSavedAndBoundToItsFormOperationOnce() {
        OperationResult result = save(scheme("audit", PLUGIN));
        assertTrue(result.isSuccess());
        assertEquals(1, BusinessDataServiceHelper.load("pbd_dataexecutescheme", "id", null).length);
        assertEquals(1, binds("audit"));

        // A second audit scheme for the same form adds no audit binding; the submit scheme adds
        // exactly one.
        assertTrue(save(scheme("audit", PLUGIN), scheme("submit", PLUGIN)).isSuccess());
        assertEquals(1, binds("audit"));
        assertEquals(1, binds("submit"));
        // One dynamic plugin record serves all bindings of the same class.
        assertEquals(1, BusinessDataServiceHelper.load("bos_dynplugin", "id", null).length);
    }

    @Test
    void invalidSchemesFailWithTheirMessageAndAreNeitherSavedNorBound() {
        OperationResult result = save(scheme(null, PLUGIN), scheme("audit", "kd.scm.pbd.NotDeployedPlugin"));

        assertFalse(result.isSuccess());
        // Both schemes report errors, in input order: first the missing fields, then the failed
        // deployment check.
        assertEquals(2, result.getAllErrorOrValidateInfo().size());
        assertEquals("operatekey、executeinterface，等字段没有录入数据。",
                result.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("插件部署检查失败，class not deployed: kd.scm.pbd.NotDeployedPlugin",
                result.getAllErrorOrValidateInfo().get(1).getMessage());
        assertEquals(0, BusinessDataServiceHelper.load("pbd_dataexecutescheme", "id", null).length);
        assertEquals(0, BusinessDataServiceHelper.load("bos_dynpluginbind", "id", null).length);
    }
}
