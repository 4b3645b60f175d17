// Stand-in for the platform's part when a user runs an operation: takes one JSON file (see
// README), puts its records, parameters and SQL in place, runs the operation (or an upgrade
// service) and prints the result, the store, the parameters and the queries asked for.
package host;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Store is emptied first, so records saved by an earlier run in the same JVM are dropped before
 * this input's records are loaded.
 */
public final class RunOperation {

    public static void main(String[] args) throws Exception {
        JSONObject input = JSON.parseObject(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8), Feature.OrderedField);
        System.out.println(JSON.toJSONString(run(input), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
    }

    public static Map<String, Object> run(JSONObject input) throws Exception {
        Store.clear();
        JSONObject store = input.getJSONObject("store");
        if (store != null) {
            for (String entity : store.keySet()) {
                for (Object record : store.getJSONArray(entity)) {
                    Store.save(toRecord(entity, (JSONObject) record));
                }
            }
        }
        JSONObject params = input.getJSONObject("params");
        if (params != null) {
            for (String appId : params.keySet()) {
                AppParam appParam = new AppParam();
                appParam.setAppId(appId);
                SystemParamServiceHelper.saveAppParameter(appParam, params.getJSONObject(appId));
            }
        }
        for (Object sql : input.getJSONArray("sql") == null ? new JSONArray() : input.getJSONArray("sql")) {
            DB.execute(new DBRoute(input.getString("dbKey")), (String) sql);
        }
        Map<String, Object> output = new LinkedHashMap<>();
        if (input.containsKey("upgrade")) {
            IUpgradeService service = (IUpgradeService) Class.forName(input.getString("upgrade")).getDeclaredConstructor().newInstance();
            // The upgrade service is built through its no-argument constructor and always gets the
            // same arguments here: 1.0, 1, the dbKey and an empty string, whatever class is named.
            output.put("result", service.beforeExecuteSqlWithResult("1.0", "1", input.getString("dbKey"), ""));
        } else {
            String entity = input.getString("entity");
            List<DynamicObject> data = new ArrayList<>();
            for (Object record : input.getJSONArray("data") == null ? new JSONArray() : input.getJSONArray("data")) {
                data.add(toRecord(entity, (JSONObject) record));
            }
            OperateOption option = OperateOption.create();
            JSONObject options = input.getJSONObject("option");
            if (options != null) {
                options.forEach((name, value) -> option.setVariableValue(name, String.valueOf(value)));
            }
            OperationResult result = OperationServiceHelper.executeOperate(input.getString("operation"), entity,
                    data.toArray(new DynamicObject[0]), option);
            output.put("result", result);
        }
        Map<String, Object> records = new LinkedHashMap<>();
        Map<String, Object> parameters = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, DynamicObject>> entity : Store.all().entrySet()) {
            List<Object> list = new ArrayList<>();
            for (DynamicObject obj : entity.getValue().values()) {
                list.add(toMap(obj, new IdentityHashMap<>()));
                if (SystemParamServiceHelper.ENTITY.equals(entity.getKey())) {
                    // Each record of the parameter entity is moved out of the store listing and
                    // into params under its id, so an entity that holds only parameters does not
                    // appear under store at all.
                    parameters.put(String.valueOf(obj.getPkValue()), list.remove(0));
                }
            }
            if (!list.isEmpty()) {
                records.put(entity.getKey(), list);
            }
        }
        output.put("store", records);
        output.put("params", parameters);
        Map<String, Object> shown = new LinkedHashMap<>();
        for (Object sql : input.getJSONArray("show") == null ? new JSONArray() : input.getJSONArray("show")) {
            List<Object> rows = new ArrayList<>();
            try (DataSet dataSet = DB.queryDataSet("RunOperation", new DBRoute(input.getString("dbKey")), (String) sql, null)) {
                for (Row row : dataSet) {
                    rows.add(row.getValues());
                }
            }
            shown.put((String) sql, rows);
        }
        output.put("show", shown);
        return output;
    }

    /** A JSON object inside a record is a referenced record, an array an entry collection. */
    public static DynamicObject toRecord(String entity, JSONObject json) {
        DynamicObject obj = new DynamicObject(entity);
        for (Map.Entry<String, Object> field : json.entrySet()) {
            Object value = field.getValue();
            if (value instanceof JSONObject) {
                value = toRecord("", (JSONObject) value);
            } else if (value instanceof JSONArray) {
                DynamicObjectCollection rows = new DynamicObjectCollection(field.getKey(), obj);
                for (Object row : (JSONArray) value) {
                    DynamicObject rowObj = toRecord(field.getKey(), (JSONObject) row);
                    rowObj.setParent(obj);
                    rows.add(rowObj);
                }
                value = rows;
            } else if (value instanceof Integer) {
                value = ((Integer) value).longValue();
            }
            obj.set(field.getKey(), value);
        }
        return obj;
    }

    private static Object toMap(DynamicObject obj, Map<DynamicObject, Boolean> seen) {
        if (seen.put(obj, Boolean.TRUE) != null) {
            return obj.getPkValue();
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> field : obj.getValues().entrySet()) {
            Object value = field.getValue();
            if (value instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toMap(row, seen));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = toMap((DynamicObject) value, seen);
            } else if (value instanceof Date) {
                value = value.toString();
            } else if (value instanceof BigDecimal) {
                value = ((BigDecimal) value).toPlainString();
            }
            map.put(field.getKey(), value);
        }
        seen.remove(obj);
        return map;
    }
}
