/*
 * Validates and completes cost models before the submit transaction runs. For each model it fixes
 * the original id, indexes tree rows by id and by key, and requires exactly one total row of item
 * type 11. It rebuilds each row's dotted serial number and leaf flag from the pid chain and writes
 * leafcount and maxdepth to the header. Leaf rows of item types 9, 10 and 11 must carry a formula
 * whose keys all point at existing leaf rows. Finally the quotation template is regenerated when
 * auto mode is on or none exists, or else compared with the tree; any failure cancels the
 * operation with a message.
 */
package kd.scm.pbd.opplugin.costmodel;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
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
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.pbd.business.PbdCostModelSpreadService;
import kd.scm.pbd.common.utils.GZIPUtils;
import kd.scm.pbd.common.utils.PbdCostModelUtil;
import kd.scm.pbd.common.utils.SpreadUtils;

/**
 * @Description 成本模型提交
 */
public class PbdCostModelSubmitOp extends AbstractOperationServicePlugIn {

    private static final String CALFORMULA = "calformula";
    private static final String INSERTENTRY = "insertentry";
    private static final String CALFORMULA_TAG = "calformula_tag";
    /**
     * Item types whose leaf rows must carry a calculation formula; type 11 is also the total item
     * that populateMaps counts.
     */
    private static final Set<String> validItemTypes = new HashSet<>(Arrays.asList("9", "10", "11"));

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Declares the header and tree-row fields that the checks below read or write, including
        // pid, key and calformula_tag, so they are loaded on the data entities.
        e.getFieldKeys().add("originalid");
        e.getFieldKeys().add("version");
        e.getFieldKeys().add("treeentryentity");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("leafcount");
        e.getFieldKeys().add("maxdepth");
        e.getFieldKeys().add("spreadjson_tag");
        e.getFieldKeys().add("spreadjson");
        e.getFieldKeys().add("isautospread");
        e.getFieldKeys().add("treeentryentity");
        e.getFieldKeys().add("treeentryentity.id");
        e.getFieldKeys().add("treeentryentity.pid");
        e.getFieldKeys().add("treeentryentity.isleaf");
        e.getFieldKeys().add("treeentryentity.serialnumber");

        e.getFieldKeys().add("treeentryentity.defaultvalue");
        e.getFieldKeys().add("treeentryentity.valueclas");
        e.getFieldKeys().add("treeentryentity.calformula");
        e.getFieldKeys().add("treeentryentity.calformula_tag");
        e.getFieldKeys().add("treeentryentity.testvalue");
        e.getFieldKeys().add("treeentryentity.unit");
        e.getFieldKeys().add("treeentryentity.supplierrequire");
        e.getFieldKeys().add("treeentryentity.ispricecomparable");
        e.getFieldKeys().add("treeentryentity.itemtype");
        e.getFieldKeys().add("treeentryentity.costitem.id");
        e.getFieldKeys().add("treeentryentity.costitem.name");
        e.getFieldKeys().add("treeentryentity.key");
        e.getFieldKeys().add("treeentryentity.bizobject");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();

        // Each model is handled in turn. A formula failure or an exception returns at once and
        // leaves later models unchecked, while the total-item and template checks only set the
        // cancel flag and let the loop go on.
        for (DynamicObject data : dataEntities) {
            try {
                // 处理原始ID和版本号
                processOriginalIdAndVersion(data);

                // 构建层级关系和保存节点映射
                DynamicObjectCollection treeentryentity = data.getDynamicObjectCollection("treeentryentity");
                // Rows with a null id go into neither map; keyToObjectMap is the map that formula
                // keys are resolved against.
                Map<Object, DynamicObject> idToObjectMap = new HashMap<>();
                Map<Object, DynamicObject> keyToObjectMap = new HashMap<>();

                // 初始化映射并检查总计费用要求
                populateMaps(treeentryentity, idToObjectMap, keyToObjectMap, e);

                // 生成层级编号并统计叶子节点
                int leafCount = processHierarchyAndLeafNodes(treeentryentity, idToObjectMap, data);

                // 更新叶子节点数量
                data.set("leafcount", leafCount);

                // 校验计算公式
                if (!validateFormulas(data, treeentryentity, keyToObjectMap, dataEntities.length, e)) {
                    // The cancel message was already set inside validateFormulas; returning here
                    // skips the template step and any later models.
                    e.setCancel(true);
                    return;
                }

                // spreadjson_tag holds the template text. When it is empty or auto mode is on, a
                // new template is built from the freshly numbered tree and auto mode is forced on.
                String spreadjson = data.getString("spreadjson_tag");
                // 生成/校验报价模板
                if (StringUtils.isEmpty(spreadjson) || data.getBoolean("isautospread")) {
                    spreadjson = getSpreadjson(data);
                    data.set("spreadjson_tag", spreadjson);
                    data.set("isautospread", true);
                } else {
                    // 校验
                    if (!data.getBoolean("isautospread")) {
                        // A hand-set template is kept only if its header cells match the tree; on
                        // a mismatch the cancel flag is set, but the loop continues to the next
                        // model.
                        boolean isSame = checkSpreadJson(spreadjson, data);
                        if (!isSame) {
                            // 报价模板设置和成本结构明细不一致，请重新设置并更新报价模板。
                            String messagePattern = ResManager.loadKDString("报价模板设置和成本结构明细不一致，请重新设置并更新报价模板。",
                                    "PbdCostModelSubmitOp_9",
                                    "scm-pbd-opplugin", new Object[]{});
                            e.setCancelMessage(messagePattern);
                            e.setCancel(true);
                        }
                    }
                }
            } catch (Exception ex) {
                // Any runtime error, such as a tree deeper than ten levels in
                // generateHierarchyNumbers, becomes a cancel message naming the model, and the
                // remaining models are skipped.
                handleException(e, ex, data);
                return;
            }
        }
    }

    /**
     * 校验
     * 
     * @param spreadJson
     * @param costmodel
     * @return
     */
    private boolean checkSpreadJson(String spreadJson, DynamicObject costmodel) {

        // Rebuilds a dotted key for every header cell of the template and checks that the
        // key-to-text map equals the tree's serialnumber-to-cost-item-name map. The leading custom
        // columns (cusCols) are skipped, so cost columns run for leafcount columns and rows run
        // for maxdepth levels; both header values were set earlier in the same submit.
        Map<String, Object> cusCols = PbdCostModelSpreadService.getcusCols();
        JSONObject object = SpreadUtils.toJsonObject(spreadJson);
        // A template that cannot be parsed into an object is not compared and passes.
        if (object == null) {
            return true;
        }

        int maxDepth = costmodel.getInt("maxdepth");
        int leafcount = costmodel.getInt("leafcount");
        JSONObject sheets = (JSONObject)object.get("sheets");
        // Only the first sheet is examined; an empty sheets object makes next() throw, which the
        // caller turns into a cancel.
        Map.Entry<String, Object> entry = sheets.entrySet().iterator().next();

        JSONObject sheet = (JSONObject)entry.getValue();
        JSONObject data = (JSONObject)sheet.get("data");
        JSONObject dataTable = (JSONObject)data.get("dataTable");
        Map<String, Object> oldMap = new HashMap<>();
        Map<String, String> keyMap = new HashMap<>();
        // 校验
        for (int i = 0; i < maxDepth; i++) {
            JSONObject rowCells = (JSONObject)dataTable.get(i + "");
            // 第i层没有数据
            if (rowCells == null) {
                continue;
            }
            // 前一个
            int colindex = 1;
            String lastKey = "";
            // colindex numbers the cells within one parent, and lastKey is the key given to the
            // column on the left in this row.
            for (int j = cusCols.size(), size = leafcount + cusCols.size(); j < size; j++) {
                JSONObject billjson = (JSONObject)rowCells.get(j + "");

                // 同一层级 多列
                if (billjson != null && billjson.get("value") != null && j > cusCols.size()) {
                    colindex++;
                }

                String key = keyMap.get(j + "");
                // 前一个是上一级
                if (!StringUtils.isEmpty(key) && !StringUtils.isEmpty(lastKey) && !lastKey.startsWith(key)) {
                    // 新的下一级
                    colindex = 1;
                }

                // A column with no key yet has met its first header row and takes the bare index.
                if (key == null) {// 第一次初始化
                    key = colindex + "";
                } else {
                    String[] keys = key.split("\\.");
                    // 当前层级<小于
                    if (keys.length < i + 2) {
                        key = key + "." + colindex;
                    }
                }
                keyMap.put(j + "", key);
                // Only cells with a value are recorded, so a spanned empty cell puts its key into
                // keyMap but nothing into oldMap.
                if (billjson != null && billjson.get("value") != null) {
                    oldMap.put(key, billjson.get("value"));
                }

                lastKey = key;
            }
        }
        Map<String, Object> newMap = new HashMap<>();
        DynamicObjectCollection col = costmodel.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject centry : col) {

            // The expected side holds every tree row that has a cost item, keyed by the
            // serialnumber assigned earlier in this submit and mapped to the item name; rows
            // without a cost item are left out.
            if (centry.getDynamicObject("costitem") != null) {
                newMap.put(centry.getString("serialnumber"), centry.getDynamicObject("costitem").getString("name"));
            }
        }
        // The template matches only when both maps have the same keys and equal values, so each
        // header text must equal the cost item name.
        return compareMaps(oldMap, newMap);
    }

    /**
     * Two-way map equality in which a null value matches only null; two null maps count as equal.
     */
    private boolean compareMaps(Map<String, Object> map1, Map<String, Object> map2) {
        if (map1 == null && map2 == null) {
            return true;
        }

        if (map1 == null || map2 == null) {
            return false;
        }

        if (map1.size() != map2.size()) {
            return false;
        }

        for (Map.Entry<String, Object> entry : map1.entrySet()) {
            if (!map2.containsKey(entry.getKey())) {
                return false;
            }

            Object value1 = entry.getValue();
            Object value2 = map2.get(entry.getKey());

            if (value1 == null) {
                if (value2 != null) {
                    return false;
                }
            } else {
                // Values are compared with equals called on map1's value, so a number in the
                // template never equals a string name.
                if (!value1.equals(value2)) {
                    return false;
                }
            }
        }

        for (Object key : map2.keySet()) {
            if (!map1.containsKey(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the template text from the model and stores it as "base64" followed by the Base64
     * form of its GZIP-compressed bytes. A null template text is returned as null and written to
     * spreadjson_tag as is.
     */
    private String getSpreadjson(DynamicObject data) {
        String strjson = PbdCostModelSpreadService.createSpreadModel(data);
        if (strjson == null) {
            return null;
        }
        String ssjson = Base64.getEncoder().encodeToString(GZIPUtils.compress(strjson));

        ssjson = "base64" + ssjson;
        return ssjson;
    }

    /**
     * 处理原始ID和版本号
     */
    private void processOriginalIdAndVersion(DynamicObject data) {
        Long originalid = data.getLong("originalid");
        String version = data.getString("version");

        // The first version "001", or a model with no original id yet (0), points originalid at
        // its own id; other versions keep theirs.
        if ("001".equals(version) || originalid == 0L) {
            data.set("originalid", data.getLong("id"));
        }
    }

    /**
     * 初始化映射并检查总计费用要求
     */
    private void populateMaps(DynamicObjectCollection treeentryentity, Map<Object, DynamicObject> idToObjectMap,
            Map<Object, DynamicObject> keyToObjectMap, BeforeOperationArgs e) {
        // Counts total-item rows (item type 11); exactly one is required.
        int totalItemCount = 0;
        for (DynamicObject obj : treeentryentity) {
            Object id = obj.get("id");
            Object key = obj.get("key");

            // The key map uses each row's key, so when two rows share a key the later row wins.
            if (id != null) {
                idToObjectMap.put(id, obj);
                keyToObjectMap.put(key, obj);
            }

            if ("11".equals(obj.getString("itemtype"))) {
                totalItemCount++;
            }

        }
        // Zero or several totals set a message and the cancel flag but do not stop the caller, so
        // numbering and the later checks still run and may replace the message.
        if (totalItemCount == 0 || totalItemCount > 1) {
            String msg = null;
            if (totalItemCount == 0) {
                msg = ResManager.loadKDString("当前成本模型一级成本项目中未设置成本项目总计",
                        "PbdCostModelSubmitOp_1",
                        "scm-pbd-opplugin", new Object[] {});
            }
            if (totalItemCount > 1) {
                msg = ResManager.loadKDString("当前成本模型成本总计字段设置错误，存在多条项目总计成本项",
                        "PbdCostModelSubmitOp_2",
                        "scm-pbd-opplugin", new Object[] {});
            }
            e.setCancelMessage(msg);
            e.setCancel(true);
        }
    }

    /**
     * 生成层级编号并统计叶子节点
     */
    private int processHierarchyAndLeafNodes(DynamicObjectCollection treeentryentity,
            Map<Object, DynamicObject> idToObjectMap, DynamicObject data) {
        // Numbers are built first from the pid chain, a step that also writes maxdepth; each row
        // then gets its number and leaf flag by position.
        List<String> serialNumbers = generateHierarchyNumbers(treeentryentity, idToObjectMap, data);
        int leafCount = 0;

        for (int i = 0; i < treeentryentity.size(); i++) {
            DynamicObject currentNode = treeentryentity.get(i);
            // The leaf state depends on the next row's level, so the collection must list each
            // parent directly before its children.
            boolean isLeaf = isLeafNode(i, treeentryentity, idToObjectMap);

            currentNode.set("isleaf", isLeaf);
            currentNode.set("serialnumber", serialNumbers.get(i));

            if (isLeaf) {
                leafCount++;
            }
        }
        return leafCount;
    }

    // 校验计算公式
    private boolean validateFormulas(DynamicObject data, DynamicObjectCollection treeentryentity,
            Map<Object, DynamicObject> keyToObjectMap, int dataEntitiesSize, BeforeOperationArgs e) {
        // Must run after processHierarchyAndLeafNodes, because it reads the isleaf flags set
        // there.
        for (DynamicObject dynamicObject : treeentryentity) {
            String itemType = dynamicObject.getString("itemtype");
            boolean containsFormulas = validItemTypes.contains(itemType);

            // Non-leaf rows get their fields cleared by the utility and are never checked for
            // formulas.
            if (!dynamicObject.getBoolean("isleaf")) {
                PbdCostModelUtil.clearNonLeafNodeFields(dynamicObject);
                continue;
            }

            // A leaf of item type 9, 10 or 11 needs calformula text; the first row that fails
            // stops the check with a message naming its cost item.
            if (containsFormulas) {
                String formulas = dynamicObject.getString(CALFORMULA);
                if (StringUtils.isEmpty(formulas)) {
                    String messagePattern = ResManager.loadKDString("请按要求填写{0}项目计算公式",
                            "PbdCostModelSubmitOp_8",
                            "scm-pbd-opplugin", new Object[] {});
                    e.setCancelMessage(MessageFormat.format(messagePattern, dynamicObject.getString("costitem.name")));
                    return false;
                }
                if (!validateLeafNodeFormula(data, dynamicObject, keyToObjectMap, dataEntitiesSize, e)) {
                    return false;
                }
            }
        }
        return true;
    }

    // 校验叶子节点计算公式
    private boolean validateLeafNodeFormula(DynamicObject data, DynamicObject dynamicObject,
            Map<Object, DynamicObject> keyToObjectMap, int dataEntitiesSize, BeforeOperationArgs e) {
        String formula = dynamicObject.getString(CALFORMULA_TAG);
        if (StringUtils.isEmpty(formula)) {
            return true;
        }

        // calformula_tag holds the formula serialized as JSON; when it is empty, only the
        // calformula text check above applies.
        CRFormula formulaObj = SerializationUtils.fromJsonString(formula, CRFormula.class);
        List<String> formulaKeys = PbdCostModelUtil.tranExpression(formulaObj.getExpression());

        for (String key : formulaKeys) {
            // Every key the expression refers to must match a row key in this model, and that row
            // must be a leaf. The first bad key decides the message, which tells apart a key no
            // longer in the tree from one that belongs to a parent row.
            if (!keyToObjectMap.containsKey(key) || !keyToObjectMap.get(key).getBoolean("isleaf")) {
                String errorMsg =
                    generateErrorMessage(data, dynamicObject, keyToObjectMap.containsKey(key), dataEntitiesSize);
                e.setCancelMessage(errorMsg);
                return false;
            }
        }
        return true;
    }

    // 根据条件生成错误消息
    private String generateErrorMessage(DynamicObject data, DynamicObject dynamicObject, boolean keyExists,
            int dataEntitiesSize) {
        // Picks one of four messages, for a missing key or a non-leaf key. Each comes in a short
        // form for a single model and a form that also names the model when several are submitted.
        String messagePattern;
        Object[] params;

        if (!keyExists) {
            if (dataEntitiesSize == 1) {
                messagePattern = ResManager.loadKDString("{0}项目的公式设置包含已删除节点，请重新设置",
                        "PbdCostModelSubmitOp_3",
                        "scm-pbd-opplugin", new Object[] {});
                params = new Object[] {dynamicObject.get("costitem.name")};
            } else {
                messagePattern = ResManager.loadKDString("{0}成本方案中的{1}项目的公式设置包含已删除节点，请重新设置",
                        "PbdCostModelSubmitOp_4",
                        "scm-pbd-opplugin", new Object[] {});
                params = new Object[] {data.get("name"), dynamicObject.get("costitem.name")};
            }
        } else {
            if (dataEntitiesSize == 1) {
                messagePattern = ResManager.loadKDString("{0}项目的公式设置包含非末级节点，请重新设置",
                        "PbdCostModelSubmitOp_5",
                        "scm-pbd-opplugin", new Object[] {});
                params = new Object[] {dynamicObject.get("costitem.name")};
            } else {
                messagePattern = ResManager.loadKDString("{0}成本方案中的{1}项目的公式设置包含非末级节点，请重新设置",
                        "PbdCostModelSubmitOp_6",
                        "scm-pbd-opplugin", new Object[] {});
                params = new Object[] {data.get("name"), dynamicObject.get("costitem.name")};
            }
        }

        return MessageFormat.format(messagePattern, params);
    }

    // 异常处理
    private void handleException(BeforeOperationArgs e, Exception ex, DynamicObject data) {
        // The message names the model and repeats the exception text, which may be null.
        String errorMsg = MessageFormat.format(
                ResManager.loadKDString("成本方案{0}提交时发生异常: {1}", "PbdCostModelSubmitOp_7",
                        "scm-pbd-opplugin", new Object[] {}),
                data.get("name"), ex.getMessage());
        e.setCancelMessage(errorMsg);
        e.setCancel(true);
    }

    // ----------------------------------- public 公共方法 -----------------------------------

    // 判断某行数据是否为末级
    public boolean isLeafNode(int currentIndex, DynamicObjectCollection entryCol,
            Map<Object, DynamicObject> idToObjectMap) {
        // The last row, and any index past it, counts as a leaf.
        if (currentIndex >= entryCol.size() - 1) {
            return true;
        }

        int currentLevel = getHierarchyLevel(currentIndex, entryCol, idToObjectMap);
        int nextLevel = getHierarchyLevel(currentIndex + 1, entryCol, idToObjectMap);

        // A row is a leaf when the next row is not deeper. Example with levels 1, 2, 2, 1: row 0
        // is not a leaf, and rows 1, 2 and 3 are.
        return nextLevel <= currentLevel;
    }

    /**
     * 生成所有节点的层级编码，同时更新最大深度
     */
    public List<String> generateHierarchyNumbers(DynamicObjectCollection entryCol,
            Map<Object, DynamicObject> idToObjectMap, DynamicObject data) {
        List<String> numbers = new ArrayList<>(entryCol.size());
        // There is one counter per level, so ten levels are supported; a deeper row indexes past
        // the array and throws.
        int[] levelCounters = new int[10];
        int previousLevel = 0;
        int maxDepth = 0;

        for (int i = 0; i < entryCol.size(); i++) {
            int currentLevel = getHierarchyLevel(i, entryCol, idToObjectMap);
            maxDepth = Math.max(maxDepth, currentLevel);

            // Returning to the same or a shallower level zeroes the counters below this level, so
            // a new branch restarts its children at 1.
            if (currentLevel <= previousLevel) {
                for (int j = currentLevel; j < levelCounters.length; j++) {
                    levelCounters[j] = 0;
                }
            }

            levelCounters[currentLevel - 1]++;

            StringBuilder numberBuilder = new StringBuilder();
            // Example for levels 1, 2, 2, 1, 2: the numbers are 1, 1.1, 1.2, 2, 2.1. At the fourth
            // row the level-2 counter is zeroed and the level-1 counter becomes 2.
            for (int j = 0; j < currentLevel; j++) {
                if (j > 0) {
                    numberBuilder.append(".");
                }
                numberBuilder.append(levelCounters[j]);
            }

            numbers.add(numberBuilder.toString());
            previousLevel = currentLevel;
        }

        // 更新单据头中的最大深度
        data.set("maxdepth", maxDepth);

        return numbers;
    }

    /**
     * 获取指定行的层级深度
     */
    private int getHierarchyLevel(int selectedRow, DynamicObjectCollection entryCol,
            Map<Object, DynamicObject> idToObjectMap) {
        // The depth is 1 plus the number of parent hops found through pid. The walk stops at a
        // null pid, a pid equal to Integer 0, or a pid whose row is not in the map.
        int level = 1;
        DynamicObject current = entryCol.get(selectedRow);

        while (current != null) {
            Object pid = current.get("pid");
            // equals(0) matches only an Integer zero; a zero of another type reaches the map
            // lookup and stops there when no row has that id.
            if (pid == null || pid.equals(0)) {
                break;
            }

            DynamicObject parent = idToObjectMap.get(pid);
            if (parent == null) {
                break;
            }

            current = parent;
            level++;
        }

        return level;
    }
}
