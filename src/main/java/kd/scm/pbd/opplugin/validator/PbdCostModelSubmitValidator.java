/*
 * Checks each cost model's tree entry rows on submit. For each record it maps row keys to rows and
 * requires exactly one row of item type "11". It then looks at every leaf row whose type is "9",
 * "10" or "11". Each such row needs calformula text, and every key named in the expression parsed
 * from its calformula_tag JSON must belong to an existing leaf row. All messages for a record are
 * joined into one string and added as a single error. Along the way, non-leaf rows are cleared
 * through PbdCostModelUtil.clearNonLeafNodeFields, which changes the data being submitted.
 */
package kd.scm.pbd.opplugin.validator;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.pbd.common.utils.PbdCostModelUtil;

/**
 * 成本模型提交校验
 */
public class PbdCostModelSubmitValidator extends AbstractValidator {

    /**
     * calformula is only tested for being empty. calformula_tag holds the JSON that is parsed into
     * a CRFormula to find the referenced keys.
     */
    private static final String CALFORMULA = "calformula";
    private static final String CALFORMULA_TAG = "calformula_tag";

    /**
     * Leaf rows of these item types must carry formulas. "11" is also the total-item type that
     * checkTotalCostitem counts.
     */
    private static final Set<String> validItemTypes = new HashSet<>(Arrays.asList("9", "10", "11"));

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();

            // 校验错误消息
            StringBuilder errorMsg = new StringBuilder();

            // Any exception from the checks, such as bad formula JSON, is turned into a message
            // for this record, and the loop goes on to the next record.
            try {
                // 获取明细
                DynamicObjectCollection treeentryentity = data.getDynamicObjectCollection("treeentryentity");
                // Built fresh for each record, so keys from one model never resolve against
                // another model's rows.
                Map<Object, DynamicObject> keyToObjectMap = new HashMap<>();

                // 填充映射
                populateMaps(treeentryentity, keyToObjectMap);

                // 校验是否有且只有一个成本总计项目
                checkTotalCostitem(errorMsg, treeentryentity);

                // 校验公式设置
                validateFormulas(errorMsg, data, treeentryentity, keyToObjectMap, dataEntities.length);

            } catch (Exception ex) {
                // Appended after any messages gathered before the throw, so both can show up in
                // one error.
                handleException(errorMsg, ex, data);
            }

            // 添加错误消息
            if (errorMsg.length() != 0) {
                // All messages for the record are added as one concatenated error.
                this.addErrorMessage(dataEntity, errorMsg.toString());
            }
        }
    }

    // 填充映射
    private void populateMaps(DynamicObjectCollection treeentryentity, Map<Object, DynamicObject> keyToObjectMap) {
        // Rows with a null key are left out of the map, so formula references to them count as
        // deleted nodes. When two rows share a key, the later row wins.
        for (DynamicObject obj : treeentryentity) {
            Object key = obj.get("key");

            // 填充key, obj映射
            if (key != null) {
                keyToObjectMap.put(key, obj);
            }
        }
    }

    // 校验是否有且只有一个成本总计项目
    private void checkTotalCostitem(StringBuilder errorMsg, DynamicObjectCollection treeentryentity) {

        // Counts rows whose item type is "11" across every level of the tree.
        int totalItemCount = 0;
        for (DynamicObject obj : treeentryentity) {
            if ("11".equals(obj.getString("itemtype"))) {
                totalItemCount++;
            }
        }

        // Returns only when the count is exactly one. A count of 0 appends the "not set" message,
        // and 2 or more appends the "multiple" message.
        if (totalItemCount != 0 && totalItemCount <= 1) {
            return;
        }

        if (totalItemCount == 0) {
            errorMsg.append(ResManager.loadKDString("当前成本模型一级成本项目中未设置成本项目总计", "PbdCostModelSubmitOp_1", "scm-pbd-opplugin", new Object[0]));
        }
        if (totalItemCount > 1) {
            errorMsg.append(ResManager.loadKDString("当前成本模型成本总计字段设置错误，存在多条项目总计成本项",
                    "PbdCostModelSubmitOp_2", "scm-pbd-opplugin", new Object[0]));
        }
    }

    // 校验公式设置
    private void validateFormulas(StringBuilder errorMessage, DynamicObject data, DynamicObjectCollection treeentryentity, Map<Object, DynamicObject> keyToObjectMap, int dataEntitiesSize) {
        // 检查每个节点的公式设置
        for (DynamicObject dynamicObject : treeentryentity) {
            String itemType = dynamicObject.getString("itemtype");

            boolean containsFormulas = validItemTypes.contains(itemType);

            // Non-leaf rows are cleared and skipped whatever their type, so their formulas are
            // never checked.
            if (!dynamicObject.getBoolean("isleaf")) {
                PbdCostModelUtil.clearNonLeafNodeFields(dynamicObject);
                continue;
            }

            if (containsFormulas) {
                // 校验公式是否为空
                String formulas = dynamicObject.getString(CALFORMULA);
                // An empty calformula adds a message, but the tag is still checked below. A row
                // with empty text and a non-empty tag gets both checks.
                if (StringUtils.isEmpty(formulas)) {

                    String messagePattern = ResManager.loadKDString("请按要求填写{0}项目计算公式",
                            "PbdCostModelSubmitOp_8", "scm-pbd-opplugin", new Object[0]);
                    errorMessage.append(MessageFormat.format(messagePattern,
                            dynamicObject.getString("costitem.name")));


                }
                // 校验叶子节点是否合规
                validateLeafNodeFormula(errorMessage, data, dynamicObject, keyToObjectMap, dataEntitiesSize);
            }
        }
    }

    // 校验叶子节点是否合规
    private void validateLeafNodeFormula(StringBuilder errorMessage, DynamicObject data, DynamicObject dynamicObject, Map<Object, DynamicObject> keyToObjectMap, int dataEntitiesSize) {
        // This reads the tag field, not calformula, so the reference check depends only on the
        // JSON.
        String formula = dynamicObject.getString(CALFORMULA_TAG);

        // 如果公式为空，直接返回
        if (StringUtils.isEmpty(formula)) {
            return;
        }

        // Malformed JSON throws here and is caught in validate, which reports it as a submit
        // exception.
        CRFormula formulaObj = SerializationUtils.fromJsonString(formula, CRFormula.class);
        // 转换表达式
        List<String> formulaKeys = PbdCostModelUtil.tranExpression(formulaObj.getExpression());
        // Every referenced key is checked on its own, so a key that is missing twice in an
        // expression produces two messages.
        for (String key : formulaKeys) {
            // 判断当前key是否存在
            if (keyToObjectMap.containsKey(key) && keyToObjectMap.get(key).getBoolean("isleaf")) {
                continue;
            }
            // 处理错误消息
            errorMessage.append(generateErrorMessage(data, dynamicObject, keyToObjectMap.containsKey(key), dataEntitiesSize));
        }
    }

    // 生成错误消息
    private String generateErrorMessage(DynamicObject data, DynamicObject dynamicObject, boolean keyExists, int dataEntitiesSize) {
        // Chooses one of four patterns. A missing key gives the "deleted node" text and an
        // existing non-leaf key gives the "non-leaf node" text. With one record submitted only the
        // item name is shown; with several, the model name is put in front.
        String messagePattern = null;
        Object[] params = null;

        if (!keyExists) {
            if (dataEntitiesSize == 1) {
                messagePattern = ResManager.loadKDString("{0}项目的公式设置包含已删除节点，请重新设置",
                        "PbdCostModelSubmitOp_3", "scm-pbd-opplugin", new Object[0]);
                params = new Object[]{dynamicObject.get("costitem.name")};
            } else {
                messagePattern = ResManager.loadKDString("{0}成本方案中的{1}项目的公式设置包含已删除节点，请重新设置",
                        "PbdCostModelSubmitOp_4", "scm-pbd-opplugin", new Object[0]);
                params = new Object[]{data.get("name"), dynamicObject.get("costitem.name")};
            }
        } else {
            if (dataEntitiesSize == 1) {
                messagePattern = ResManager.loadKDString("{0}项目的公式设置包含非末级节点，请重新设置",
                        "PbdCostModelSubmitOp_5", "scm-pbd-opplugin", new Object[0]);
                params = new Object[]{dynamicObject.get("costitem.name")};
            } else {
                messagePattern = ResManager.loadKDString("{0}成本方案中的{1}项目的公式设置包含非末级节点，请重新设置",
                        "PbdCostModelSubmitOp_6", "scm-pbd-opplugin", new Object[0]);
                params = new Object[]{data.get("name"), dynamicObject.get("costitem.name")};
            }
        }

        // MessageFormat fills {0} and {1} from params in order, so the params order must match
        // each pattern.
        return MessageFormat.format(messagePattern, params);
    }

    // 处理异常
    private void handleException(StringBuilder errorMsg, Exception ex, DynamicObject data) {
        // Names the model and includes the exception message. The message may be null for some
        // exceptions and then prints as "null".
        errorMsg.append(MessageFormat.format(
                ResManager.loadKDString("成本方案{0}提交时发生异常: {1}",
                        "PbdCostModelSubmitOp_7", "scm-pbd-opplugin", new Object[0]),
                data.get("name"), ex.getMessage()));
    }

}
