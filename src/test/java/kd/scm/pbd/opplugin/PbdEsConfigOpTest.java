/*
 * Runs the search configuration operations end to end against a local search server started in a
 * temporary directory, with pbd.es.address pointed at it for the whole class. Configurations are
 * built in memory with a primary-key keyword field, a text field with a whitespace analyzer and a
 * nested price field, goods records are put into the store, and results are read back from the
 * server over HTTP. Each test uses its own index names, so tests do not see one another's indices.
 */
package kd.scm.pbd.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.SearchServer;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class PbdEsConfigOpTest {

    private static SearchServer server;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the server take any free port, which is read back through address().
        server = SearchServer.start(Files.createTempDirectory("pbd-search-test"), 0);
        System.setProperty("pbd.es.address", server.address());
    }

    @AfterAll
    static void stopServer() throws Exception {
        // Clearing the property keeps later test classes from reaching a closed server.
        System.clearProperty("pbd.es.address");
        server.close();
    }

    @BeforeEach
    void clearStore() {
        Store.clear();
    }

    private static DynamicObject row(String entity, Object... values) {
        DynamicObject obj = new DynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    /**
     * Entry collections are given their parent record so each row knows which record owns it.
     */
    private static DynamicObjectCollection rows(String name, DynamicObject parent, DynamicObject... items) {
        DynamicObjectCollection collection = new DynamicObjectCollection(name, parent);
        collection.addAll(List.of(items));
        return collection;
    }

    /**
     * Returns the mapping record so callers can add a tokenizer or nest rows to it.
     */
    private static DynamicObject mapping(DynamicObject config, String number, String type, String field, boolean pk) {
        DynamicObject entry = row("entryentity", "isprimarykey", pk,
                "esmapping", row("pbd_esmapping", "number", number, "datatype", type, "mappingfield", field));
        config.getDynamicObjectCollection("entryentity").add(entry);
        return entry.getDynamicObject("esmapping");
    }

    private static DynamicObject config(long id, String index, String filter) {
        // Batch size 2 makes three matching records go out in two bulk requests.
        DynamicObject config = row("pbd_esconfig", "id", id, "number", "CFG-" + id, "indexkey", index,
                "indexentity", row("bos_entityobject", "number", "pbd_goods"), "filtercondition", filter, "batchsize", 2L);
        // The replica count is typed as a number, and the server reports it back as "0" in the
        // index settings.
        config.set("indexparamentry", rows("indexparamentry", config,
                row("indexparamentry", "paramname", "number_of_replicas", "paramvalue", "0", "paramtype", "number")));
        mapping(config, "goodsid", "keyword", "id", true);
        mapping(config, "name", "text", "name", false).set("estokenizertype", "whitespace");
        DynamicObject prices = mapping(config, "prices", "nested", "priceentry", false);
        // The qty nest reads the qty field of each price entry row.
        prices.set("nests", rows("nests", prices, row("nests", "number", "qty", "datatype", "integer", "mappingfield", "qty")));
        return config;
    }

    /**
     * One price entry row is added per quantity, and the supplier is stored as a plain id.
     */
    private static void saveGoods(long id, String name, String status, long supplier, Long... quantities) {
        DynamicObject goods = row("pbd_goods", "id", id, "name", name, "status", status, "supplier", supplier);
        for (Long qty : quantities) {
            goods.getDynamicObjectCollection("priceentry").add(row("priceentry", "qty", qty));
        }
        Store.save(goods);
    }

    private static OperationResult run(String op, DynamicObject... configs) {
        return OperationServiceHelper.executeOperate(op, "pbd_esconfig", configs, OperateOption.create());
    }

    /**
     * Only the parsed JSON body is returned and the HTTP status is ignored, so a missing index or
     * document shows through keys such as "found".
     */
    private static JSONObject get(String path) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(server.address() + path)).build(), HttpResponse.BodyHandlers.ofString());
        return JSON.parseObject(response.body());
    }

    @Test
    void initMappingCreatesIndexFromEntryRowsAndParams() throws Exception {
        OperationResult result = run("initmapping", config(1L, "goods_a", null), config(2L, "goods_b", null));

        assertTrue(result.isSuccess());
        // Both configurations succeed in one call, and the index's mappings and settings match the
        // entry and parameter rows.
        assertEquals(List.of(1L, 2L), result.getSuccessPkIds());
        JSONObject index = get("/goods_b").getJSONObject("goods_b");
        JSONObject properties = index.getJSONObject("mappings").getJSONObject("properties");
        assertEquals("keyword", properties.getJSONObject("goodsid").getString("type"));
        assertEquals("text", properties.getJSONObject("name").getString("type"));
        assertEquals("whitespace", properties.getJSONObject("name").getString("analyzer"));
        assertEquals("nested", properties.getJSONObject("prices").getString("type"));
        assertEquals("integer", properties.getJSONObject("prices").getJSONObject("properties").getJSONObject("qty").getString("type"));
        assertEquals("0", index.getJSONObject("settings").getJSONObject("index").getString("number_of_replicas"));
    }

    @Test
    void initMappingOfExistingIndexFailsWithServerMessageAndOthersGoOn() throws Exception {
        // The first run creates goods_c, so the second run hits an existing index.
        run("initmapping", config(3L, "goods_c", null));

        OperationResult result = run("initmapping", config(3L, "goods_c", null), config(4L, "goods_d", null));

        assertFalse(result.isSuccess());
        assertEquals(List.of(4L), result.getSuccessPkIds());
        // The server's reason is passed through as the operation message, while config 4 in the
        // same call is still indexed.
        assertTrue(result.getMessage().contains("goods_c") && result.getMessage().contains("already exists"), result.getMessage());
        assertTrue(get("/goods_d").containsKey("goods_d"));
    }

    @Test
    void dataSyncSendsFilteredRecordsInBatchesAsDocuments() throws Exception {
        saveGoods(11L, "Bolt", "C", 1L, 10L, 100L);
        saveGoods(12L, "Nut", "C", 2L);
        saveGoods(13L, "Draft", "A", 1L);
        saveGoods(14L, "Wire", "C", 1L, 5L);
        DynamicObject config = config(5L, "goods_e", "[[\"status\", \"=\", \"C\"]]");
        run("initmapping", config);

        // The filter status = C picks goods 11, 12 and 14, and with batch size 2 they go as [11,
        // 12] and [14]: three sent, none failed.
        OperationResult result = run("datasync", config);

        assertTrue(result.isSuccess());
        JSONObject sync = JSON.parseObject(result.getMessage());
        assertEquals(3, sync.getIntValue("sendCount"));
        assertEquals(0, sync.getIntValue("failCount"));
        JSONObject bolt = get("/goods_e/_doc/11").getJSONObject("_source");
        assertEquals("Bolt", bolt.getString("name"));
        // Nested rows come back in entry order.
        assertEquals(List.of(10, 100), bolt.getJSONArray("prices").stream().map(p -> ((JSONObject) p).getIntValue("qty")).toList());
        assertTrue(get("/goods_e/_doc/14").getBooleanValue("found"));
        assertFalse(get("/goods_e/_doc/13").getBooleanValue("found"));
    }

    @Test
    void dataSyncOfConfigHandledByParentUpdatesParentDocuments() throws Exception {
        saveGoods(21L, "Bolt", "C", 1L);
        saveGoods(22L, "Draft", "A", 1L);
        saveGoods(23L, "Nut", "C", 2L);
        DynamicObject parent = config(6L, "goods_f", "[[\"status\", \"=\", \"C\"]]");
        run("initmapping", parent);
        run("datasync", parent);
        // The child's parent reference carries only id 6; the parent is stored so that its index
        // key can be found.
        Store.save(parent);
        DynamicObject child = row("pbd_esconfig", "id", 7L, "indexkey", "goods_supplier",
                "parentesconfig", row("pbd_esconfig", "id", 6L), "ishandlebyparent", true,
                "indexentity", row("bos_entityobject", "number", "pbd_goods"), "filtercondition", "[[\"supplier\", \"=\", 1]]");
        mapping(child, "goodsid", "keyword", "id", true);
        mapping(child, "supplierid", "keyword", "supplier", false);
        // Initializing the child only adds supplierid to goods_f's mapping.
        assertTrue(run("initmapping", child).isSuccess());

        OperationResult result = run("datasync", child);

        JSONObject sync = JSON.parseObject(result.getMessage());
        assertEquals(2, sync.getIntValue("sendCount"));
        // Supplier 1 matches goods 21 and 22, but 22 was kept out of the parent index by its
        // status, so its update fails: 2 sent, 1 failed.
        assertEquals(1, sync.getIntValue("failCount"));
        JSONObject bolt = get("/goods_f/_doc/21").getJSONObject("_source");
        assertEquals("Bolt", bolt.getString("name"));
        // The child's field is merged into the existing parent document, which keeps its name.
        assertEquals("1", bolt.getString("supplierid"));
        assertEquals("keyword", get("/goods_f/_mapping").getJSONObject("goods_f").getJSONObject("mappings")
                .getJSONObject("properties").getJSONObject("supplierid").getString("type"));
        assertFalse(get("/goods_f/_doc/22").getBooleanValue("found"));
        // No index with the child's own key is ever created.
        assertFalse(get("/goods_supplier").containsKey("goods_supplier"));
    }

    @Test
    void dataSyncOfUnreadableFilterFailsWithParserMessage() {
        // The filter lacks a comma and its outer closing bracket, and the parser's message becomes
        // the operation message.
        OperationResult result = run("datasync", config(9L, "goods_h", "[[\"status\", \"=\" \"C\"]"));

        assertFalse(result.isSuccess());
        assertEquals("unclosed jsonArray", result.getMessage());
    }

    @Test
    void regionWithItsOwnAddressUsesIt() {
        // A region-specific address overrides the class-wide one; the request to it fails, and the
        // message starts with that address because send reports I/O failures that way.
        System.setProperty("pbd.es.address.eu", "http://127.0.0.1:9");
        try {
            DynamicObject config = config(8L, "goods_g", null);
            config.set("region", "eu");
            OperationResult result = run("initmapping", config);

            assertFalse(result.isSuccess());
            assertTrue(result.getMessage().startsWith("http://127.0.0.1:9:"), result.getMessage());
        } finally {
            // Clearing the property in finally keeps the override from leaking into other tests.
            System.clearProperty("pbd.es.address.eu");
        }
    }
}
