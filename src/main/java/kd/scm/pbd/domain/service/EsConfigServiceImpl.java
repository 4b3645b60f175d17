/*
 * Creates indices and syncs records through a search server's REST interface at a fixed base
 * address. initIndex and sync turn an EsConfig into JSON bodies, and every request goes through
 * send, which throws a KDBizException carrying the server's reason when a call fails or is
 * rejected. sync loads the configured records, cuts them into batches, posts each batch as one
 * bulk request and adds the per-item outcomes to an EsSyncResult. A configuration handled by its
 * parent writes its mapping and documents into the parent's index instead of its own.
 */
package kd.scm.pbd.domain.service;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.model.esconfig.EsSyncResult;

/**
 * 通过搜索服务的REST接口实现索引初始化和数据同步
 */
public class EsConfigServiceImpl implements EsConfigService {

    /**
     * Built once and shared by every instance; java.net.http.HttpClient can be used from several
     * threads.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private final String address;

    public EsConfigServiceImpl(String address) {
        this.address = address;
    }

    @Override
    public void initIndex(EsConfig esConfig) {
        Map<String, Object> mappings = Map.of("properties", esConfig.getProperties());
        // The parent index already exists, so only the new field mappings are added to it and no
        // settings are sent; the child's own index key is never created.
        if (esConfig.isUpdate()) {
            send("PUT", "/" + esConfig.getParentIndexKey() + "/_mapping", JSON.toJSONString(mappings), "application/json");
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("settings", esConfig.getSettings());
        body.put("mappings", mappings);
        // The server refuses to create an index that already exists, and send turns that refusal
        // into an exception naming the index.
        send("PUT", "/" + esConfig.getIndexKey(), JSON.toJSONString(body), "application/json");
    }

    @Override
    public EsSyncResult dataSync(EsConfig esConfig) {
        return sync(esConfig, esConfig.getIndexKey(), "index");
    }

    @Override
    public EsSyncResult dataUpdate(EsConfig esConfig) {
        // Updates target the parent index, so each document must already exist there or its item
        // fails.
        return sync(esConfig, esConfig.getParentIndexKey(), "update");
    }

    private EsSyncResult sync(EsConfig esConfig, String index, String action) {
        DynamicObject[] records = BusinessDataServiceHelper.load(esConfig.getIndexEntity(), "id", esConfig.getFilters());
        // A non-positive batch size falls back to a single batch of all records; with no records
        // the loop never runs and both counts stay zero. Example: three records with batch size 2
        // are sent as [0, 2) and then [2, 3).
        int batchSize = esConfig.getBatchSize() > 0 ? esConfig.getBatchSize() : records.length;
        EsSyncResult result = new EsSyncResult();
        for (int start = 0; start < records.length; start += batchSize) {
            int end = Math.min(start + batchSize, records.length);
            StringBuilder body = new StringBuilder();
            for (int i = start; i < end; i++) {
                Map<String, Object> meta = new LinkedHashMap<>();
                meta.put("_index", index);
                meta.put("_id", esConfig.getDocumentId(records[i]));
                Map<String, Object> document = esConfig.toDocument(records[i]);
                // A bulk body is newline-delimited JSON, an action line with index and id followed
                // by the source line, and it must end with a newline; for updates the source is
                // wrapped as {"doc": ...} so only the listed fields change.
                body.append(JSON.toJSONString(Map.of(action, meta))).append('\n')
                        .append(JSON.toJSONString("update".equals(action) ? Map.of("doc", document) : document)).append('\n');
            }
            int failed = 0;
            // Even when the server accepts the batch as a whole, it reports one item per record,
            // keyed by the action name, and items that carry an "error" key count as failed.
            for (Object item : JSON.parseObject(send("POST", "/_bulk", body.toString(), "application/x-ndjson")).getJSONArray("items")) {
                if (((JSONObject) item).getJSONObject(action).containsKey("error")) {
                    failed++;
                }
            }
            // Every record in the batch counts as sent, failed ones included, e.g. a batch of 2
            // with one missing parent document adds 2 sent and 1 failed.
            result.add(end - start, failed);
        }
        return result;
    }

    /**
     * 服务拒绝请求时抛出异常，消息为服务返回的原因
     */
    private String send(String method, String path, String body, String contentType) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(address + path))
                .header("Content-Type", contentType)
                .method(method, HttpRequest.BodyPublishers.ofString(body))
                .build();
        HttpResponse<String> response;
        try {
            response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            // I/O failures are reported with the address first, so a wrong or unreachable address
            // shows in the message.
            throw new KDBizException(address + ": " + e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException clears, so callers
            // further up still see it.
            Thread.currentThread().interrupt();
            throw new KDBizException(address + ": " + e);
        }
        // Any status of 300 or more counts as a rejection; the reason comes from the error object
        // when the body has one, and otherwise the whole body becomes the message.
        if (response.statusCode() >= 300) {
            Object error = JSON.parseObject(response.body()).get("error");
            throw new KDBizException(error instanceof JSONObject ? ((JSONObject) error).getString("reason") : response.body());
        }
        return response.body();
    }
}
