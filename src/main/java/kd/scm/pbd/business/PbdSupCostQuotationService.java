package kd.scm.pbd.business;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.ezylang.evalex.BaseException;
import com.ezylang.evalex.Expression;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.exception.KDBizException;
import kd.scm.pbd.common.utils.PbdCostModelUtil;

/**
 * 供应商成本数据采集表
 */
public class PbdSupCostQuotationService {

    private static final Set<String> FORMULA_ITEMTYPES = new HashSet<>(Arrays.asList("9", "10", "11"));
    private static final String TOTAL_ITEMTYPE = "11";

    public static void processData(DynamicObject[] dataEntities) {
        for (DynamicObject data : dataEntities) {
            Map<String, DynamicObject> modelRows = new HashMap<>();
            for (DynamicObject modelRow : data.getDynamicObjectCollection("costmodel.treeentryentity")) {
                modelRows.put(modelRow.getString("key"), modelRow);
            }
            Map<String, DynamicObject> rows = new LinkedHashMap<>();
            for (DynamicObject row : data.getDynamicObjectCollection("treeentryentity")) {
                String key = row.getString("key");
                DynamicObject modelRow = modelRows.get(key);
                if (modelRow == null) {
                    continue;
                }
                rows.put(key, row);
                if (isFormula(modelRow) || StringUtils.isNotBlank(row.getString("value"))) {
                    continue;
                }
                if (modelRow.getBoolean("supplierrequire")) {
                    String messagePattern = ResManager.loadKDString("请填写{0}项目的值。",
                            "PbdSupCostQuotationService_0", "scm-pbd-business", new Object[0]);
                    throw new KDBizException(MessageFormat.format(messagePattern, row.getString("costitem.name")));
                }
                row.set("value", modelRow.get("defaultvalue"));
            }
            Map<String, BigDecimal> values = new HashMap<>();
            for (Map.Entry<String, DynamicObject> entry : rows.entrySet()) {
                DynamicObject modelRow = modelRows.get(entry.getKey());
                boolean total = TOTAL_ITEMTYPE.equals(modelRow.getString("itemtype"));
                if (!total && !isFormula(modelRow)) {
                    continue;
                }
                BigDecimal value = getValue(entry.getKey(), rows, modelRows, values, new HashSet<>());
                if (total) {
                    data.set("price", value);
                }
            }
        }
    }

    private static boolean isFormula(DynamicObject modelRow) {
        return FORMULA_ITEMTYPES.contains(modelRow.getString("itemtype"))
                && StringUtils.isNotBlank(modelRow.getString("calformula_tag"));
    }

    /**
     * The value of a row; a formula row is computed from the rows its formula names, formula rows
     * included, and keeps the result.
     */
    private static BigDecimal getValue(String key, Map<String, DynamicObject> rows, Map<String, DynamicObject> modelRows,
            Map<String, BigDecimal> values, Set<String> computing) {
        BigDecimal value = values.get(key);
        if (value != null) {
            return value;
        }
        DynamicObject row = rows.get(key);
        DynamicObject modelRow = modelRows.get(key);
        if (!isFormula(modelRow)) {
            value = row.getBigDecimal("value");
        } else {
            if (!computing.add(key)) {
                String messagePattern = ResManager.loadKDString("{0}项目的计算公式存在循环引用。",
                        "PbdSupCostQuotationService_1", "scm-pbd-business", new Object[0]);
                throw new KDBizException(MessageFormat.format(messagePattern, row.getString("costitem.name")));
            }
            CRFormula formula = SerializationUtils.fromJsonString(modelRow.getString("calformula_tag"), CRFormula.class);
            Expression expression = new Expression(formula.getExpression());
            for (String formulaKey : PbdCostModelUtil.tranExpression(formula.getExpression())) {
                if (rows.containsKey(formulaKey)) {
                    expression.with(formulaKey, getValue(formulaKey, rows, modelRows, values, computing));
                }
            }
            try {
                value = expression.evaluate().getNumberValue();
            } catch (BaseException ex) {
                throw new KDBizException(ex.getMessage());
            }
            row.set("value", value);
        }
        values.put(key, value);
        return value;
    }
}
