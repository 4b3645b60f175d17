/*
 * Prepares cost models before they are saved. For each bill it fixes originalid and derives each
 * tree row's level from its pid chain. It then writes outline serial numbers, leaf flags, the leaf
 * count and the maximum depth back onto the bill. Finally it rebuilds the spreadsheet model when
 * none is stored or auto-spread is on, storing it gzip-compressed and Base64-encoded behind a text
 * prefix. The id map built first is shared by the level, numbering and leaf steps.
 */
package kd.scm.pbd.opplugin.costmodel;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.pbd.business.PbdCostModelSpreadService;
import kd.scm.pbd.common.utils.GZIPUtils;

public class PbdCostModelSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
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
		// 遍历数据实体，并处理每一个数据项
		for (DynamicObject data : dataEntities) {
			processOriginalIdAndVersion(data);
			DynamicObjectCollection treeentryentity = data.getDynamicObjectCollection("treeentryentity");
			// 初始化映射表用于快速查找节点
			Map<Object, DynamicObject> idToObjectMap = new HashMap<>();
			Map<Object, DynamicObject> keyToObjectMap = new HashMap<>();
			populateMaps(treeentryentity, idToObjectMap, keyToObjectMap);
			// 处理层级和叶子节点
			data.set("leafcount", processHierarchyAndLeafNodes(treeentryentity, idToObjectMap, data));

			String spreadjson = data.getString("spreadjson_tag");
			// A non-empty spread with isautospread off is kept as stored. Otherwise it is rebuilt
			// from the bill, which by now carries the new serial numbers and leaf flags, and the
			// flag is forced on. A null model from the service is stored as null.
			if (StringUtils.isEmpty(spreadjson) || data.getBoolean("isautospread")) {
				spreadjson = getSpreadjson(data);
				data.set("spreadjson_tag", spreadjson);
				data.set("isautospread", true);
			}
		}
	}

private String getSpreadjson(DynamicObject data) {
	String strjson = PbdCostModelSpreadService.createSpreadModel(data);

	if (strjson == null) {
		return null;
	}
	// The stored form is the literal prefix "base64" followed by the Base64 text of the gzip
	// bytes, so the prefix has to be stripped before the rest can be decoded.
	String ssjson = Base64.getEncoder().encodeToString(GZIPUtils.compress(strjson));
	// 增加 base64 前缀
	ssjson = "base64" + ssjson;
	return ssjson;

}

	private void processOriginalIdAndVersion(DynamicObject data) {
		Long originalid = data.getLong("originalid");
		String version = data.getString("version");
		// 如果版本为"001"或originalid为0，则将originalid设置为当前数据项的id
		if ("001".equals(version) || originalid.longValue() == 0) {
			// The first version, or a bill with no originalid yet, takes its own id as originalid,
			// which is the key the audit step uses to find the previous latest record.
			data.set("originalid", data.getLong("id"));
		}
	}

	private void populateMaps(DynamicObjectCollection treeentryentity, Map<Object, DynamicObject> idToObjectMap, Map<Object, DynamicObject> keyToObjectMap) {
		for (DynamicObject obj : treeentryentity) {
			Object id = obj.get("id");
			Object key = obj.get("key");
			// Rows without an id are left out of the maps, so a pid that points at them is treated
			// as having no parent.
			if (id != null) {
				idToObjectMap.put(id, obj);
				keyToObjectMap.put(key, obj);
			}
		}
	}

	private int processHierarchyAndLeafNodes(DynamicObjectCollection treeentryentity, Map<Object, DynamicObject> idToObjectMap, DynamicObject data) {
		// Numbers are generated first; this call also writes maxdepth onto the bill as a side
		// effect.
		List<String> serialNumbers = generateHierarchyNumbers(treeentryentity, idToObjectMap, data);
		int leafCount = 0;
		for (int i = 0; i < treeentryentity.size(); i++) {
			DynamicObject currentNode = treeentryentity.get(i);
			boolean isLeaf = isLeafNode(i, treeentryentity, idToObjectMap);
			currentNode.set("isleaf", isLeaf);
			currentNode.set("serialnumber", serialNumbers.get(i));
			if (isLeaf) {
				leafCount++;
			}
		}
		return leafCount;
	}

	/**
	 * 判断当前行是否为叶子节点。
	 *
	 * @param currentIndex 当前行索引
	 * @param entryCol     单据体分录数据集合
	 * @return 是否是叶子节点
	 */
	public boolean isLeafNode(int currentIndex, DynamicObjectCollection entryCol, Map<Object, DynamicObject> idToObjectMap) {
		// 如果已经是最后一个元素，则直接返回true
		if (currentIndex >= entryCol.size() - 1) {
			return true;
		}

		// Rows are assumed to be in tree order, so a row is a leaf when the next row is not
		// deeper. For levels 1,2,2,1, row 0 is not a leaf and rows 1, 2 and 3 are, giving a leaf
		// count of 3.
		final int currentLevel = getHierarchyLevel(currentIndex, entryCol, idToObjectMap);
		final int nextLevel = getHierarchyLevel(currentIndex + 1, entryCol, idToObjectMap);

		// 当前层级大于等于下一个层级，则当前节点为叶子节点
		return (nextLevel <= currentLevel);
	}

	/**
	 * 生成单据体分录的层级编号。
	 *
	 * @param entryCol 单据体分录数据集合
	 * @return 编号列表
	 */
	public List<String> generateHierarchyNumbers(DynamicObjectCollection entryCol, Map<Object, DynamicObject> idToObjectMap, DynamicObject data) {
		final List<String> numbers = new ArrayList<>(entryCol.size());
		// There are eleven counters because getHierarchyLevel returns at most 11 (the root plus
		// ten steps up), so currentLevel - 1 always stays in range.
		final int[] levelCounters = new int[11];
		int previousLevel = 0;
		int maxDepth = 0;

		// 遍历分录集合，生成层级编号
		for (int i = 0; i < entryCol.size(); i++) {
			// For levels 1,2,2,1,2 the numbers come out as 1, 1.1, 1.2, 2, 2.1. Stepping back to
			// the same or a shallower level clears every counter below it, so the next deeper row
			// restarts at 1.
			final int currentLevel = getHierarchyLevel(i, entryCol, idToObjectMap);
			maxDepth = Math.max(maxDepth, currentLevel);

			// 当前层级小于等于前一个层级时，重置当前及更深层级的计数器
			if (currentLevel <= previousLevel) {
				for (int j = currentLevel; j < levelCounters.length; j++) {
					levelCounters[j] = 0;
				}
			}

			// 增加当前层级的计数器
			levelCounters[currentLevel - 1]++;

			// 构建层级编号字符串
			final StringBuilder numberBuilder = new StringBuilder();
			for (int j = 0; j < currentLevel; j++) {
				if (j > 0) {
					numberBuilder.append(".");
				}
				numberBuilder.append(levelCounters[j]);
			}
			numbers.add(numberBuilder.toString());

			previousLevel = currentLevel;

		}
		data.set("maxdepth", maxDepth);
		return numbers;
	}


	/**
	 * 沿父节点链向上查找，计算指定行的层级（根节点为1，最多向上查找10次）。
	 */
	private int getHierarchyLevel(final int selectedRow, final DynamicObjectCollection entryCol, Map<Object, DynamicObject> idToObjectMap) {
		int level = 1;
		DynamicObject current = entryCol.get(selectedRow);

		// The walk stops at a null or 0 pid, at a pid missing from the id map, or after ten steps,
		// which also keeps a cyclic pid chain from looping forever.
		for (int loopCount = 0; current != null && loopCount < 10; loopCount++) {
			Object pid = current.get("pid");

			if (pid == null || pid.equals(0)) {
				break; // No parent, this is the root
			}

			DynamicObject parent = idToObjectMap.get(pid);

			if (parent == null) {
				break; // Parent not found, treat as root
			}

			current = parent;
			level++;
		}
		return level;
	}

}
