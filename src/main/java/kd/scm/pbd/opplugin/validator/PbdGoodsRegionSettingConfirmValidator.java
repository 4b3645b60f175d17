/*
 * Checks goods region settings on confirm. A record is skipped when its region restriction equals
 * ALL_REGIONS. Otherwise its entry addresses must not repeat, none may be a leaf administrative
 * division, and no address may contain another. The last two checks use each address's longnumber
 * and level, queried from bd_admindivision by the set of distinct address ids. A record can
 * collect up to all three kinds of message.
 */
package kd.scm.pbd.opplugin.validator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.malcore.enums.MalRegionRestriction;

/**
 * 货物区域确认的校验
 */
public class PbdGoodsRegionSettingConfirmValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject dyn = extendedDataEntity.getDataEntity();
            if(MalRegionRestriction.ALL_REGIONS.getVal().equals(dyn.getString("regionrestriction"))) {
                continue;
            }
            //写入值的实体集合
            DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
            Set<Long> addressIds = new HashSet<>();
            //校验区域的唯一性
            for(DynamicObject dynamicObject : entryentity) {
                // One message is added for each repeat, so an address that appears three times
                // gives two errors.
                if(addressIds.contains(dynamicObject.getLong("address"))) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("存在重复区域，请重新选择。",
                            "PbdGoodsRegionSettingConfirmValidator_0", "scm-pbd-opplugin", new Object[0]));
                }
                addressIds.add(dynamicObject.getLong("address"));
            }
            //是否包含末级地址
            boolean hasLeaf = false;
            //结果集存放
            List<String> addressLongNumber = new ArrayList<>(addressIds.size());
            // Only the distinct ids are queried. try-with-resources closes the DataSet even if a
            // row read fails.
            try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_admindivision", "id,longnumber,level", new QFilter[]{new QFilter("id", "in", addressIds)}, null)) {
                for(Row row : dataSet) {
                    addressLongNumber.add(row.getString("longnumber"));
                    // hasLeaf stays true once any row matches, so at most one leaf message is
                    // added per record.
                    if(this.checkRegionIsLeaf(row.getString("longnumber"), row.getInteger("level"))) {
                        hasLeaf = true;
                    }
                }
            }
            //校验结果
            if(hasLeaf) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("不支持选择末级地址，请重新选择。",
                        "PbdGoodsRegionSettingConfirmValidator_1", "scm-pbd-opplugin", new Object[0]));
            }
            // Runs on the longnumbers gathered from the query, which have no repeated ids because
            // they come from the id set.
            boolean checked = checkRegionSetExclusive(addressLongNumber);
            if(!checked){
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("存在区域互斥，请重新选择。",
                        "PbdGoodsRegionSettingConfirmValidator_2", "scm-pbd-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 校验区域是否为末级地址
     */
    private boolean checkRegionIsLeaf(String longNumber, int level) {
        //缺省是4级地址获取
        int leafLevel = 4;
        // The leaf level is 4 by default and 3 for longnumbers that start with any of these four
        // prefixes.
        if(
                longNumber.startsWith("00123.") ||
                longNumber.startsWith("003134.") ||
                longNumber.startsWith("002675.") ||
                longNumber.startsWith("00141.")
        ){
            //以下地区3级地址为末级地址
            leafLevel = 3;
        }
        // Needs an exact match. For example, a level-4 division under the default rule is a leaf,
        // while levels 1 to 3 are not.
        return leafLevel == level;
    }

    /**
     *
     * 校验区域互斥
     *
     * @return true -- 不存在互斥 false -- 存在互斥
     */
    private static boolean checkRegionSetExclusive(List<String> longCodes) {
        //按长度排序longCodes
        longCodes.sort(Comparator.comparingInt(String::length));

        //两两校验是否冲突
        for (int i = 0; i < longCodes.size(); i++) {
            // Compares each pair once and returns false on the first conflict, after sorting the
            // list in place by string length.
            for (int j = i + 1; j < longCodes.size(); j++) {
                if (isRegionConflict(longCodes.get(i), longCodes.get(j))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 判断地址是否有冲突
     * @return true -- 冲突 false -- 没有
     */
    private static boolean isRegionConflict(String longCode1, String longCode2) {
        // 相同地址视为冲突
        if (longCode1.equals(longCode2)) {
            // Two ids that share one longnumber count as a conflict.
            return true;
        }
        //校验上级目录是否与下级目录有冲突
        if (longCode1.startsWith(longCode2 + ".")) {
            // The appended "." stops false matches. "1.2.5" conflicts with "1.2", but "1.23" does
            // not.
            return true;
        }
        //校验下级目录是否与上级目录有冲突
        if (longCode2.startsWith(longCode1 + ".")) {
            // Checked in both directions, so the result does not depend on argument order.
            return true;
        }
        //没有冲突
        return false;
    }
}
