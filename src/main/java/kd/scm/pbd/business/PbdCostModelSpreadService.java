package kd.scm.pbd.business;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 成本模型报价模板
 */
public class PbdCostModelSpreadService {

    public static String createSpreadModel(DynamicObject costModel) {
        DynamicObjectCollection treeentryentity = costModel.getDynamicObjectCollection("treeentryentity");
        if (treeentryentity.isEmpty()) {
            return null;
        }
        Map<String, Object> cusCols = getcusCols();
        JSONObject dataTable = new JSONObject(true);
        int col = 0;
        for (Object title : cusCols.values()) {
            putCell(dataTable, 0, col++, title);
        }
        // A tree row sits on the row of its level, over the column of its first leaf.
        int leafIndex = 0;
        for (DynamicObject entry : treeentryentity) {
            DynamicObject costitem = entry.getDynamicObject("costitem");
            if (costitem != null) {
                int level = entry.getString("serialnumber").split("\\.").length;
                putCell(dataTable, level - 1, cusCols.size() + leafIndex, costitem.getString("name"));
            }
            if (entry.getBoolean("isleaf")) {
                leafIndex++;
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("dataTable", dataTable);
        JSONObject sheet = new JSONObject(true);
        sheet.put("name", "Sheet1");
        sheet.put("rowCount", costModel.getInt("maxdepth"));
        sheet.put("columnCount", cusCols.size() + leafIndex);
        sheet.put("data", data);
        JSONObject sheets = new JSONObject(true);
        sheets.put("Sheet1", sheet);
        JSONObject spread = new JSONObject(true);
        spread.put("sheets", sheets);
        return spread.toJSONString();
    }

    public static Map<String, Object> getcusCols() {
        Map<String, Object> cusCols = new LinkedHashMap<>();
        cusCols.put("seq", "序号");
        cusCols.put("material", "物料");
        return cusCols;
    }

    private static void putCell(JSONObject dataTable, int row, int col, Object value) {
        JSONObject rowCells = dataTable.getJSONObject(String.valueOf(row));
        if (rowCells == null) {
            rowCells = new JSONObject(true);
            dataTable.put(String.valueOf(row), rowCells);
        }
        JSONObject cell = new JSONObject(true);
        cell.put("value", value);
        rowCells.put(String.valueOf(col), cell);
    }
}
