/*
 * Requires every record saved in one batch to share the same source value; it collects the
 * distinct sources and fails the whole operation with an exception instead of flagging single
 * records.
 */
package kd.scm.pbd.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

/**
 * 商城商品保存校验：不允许同时保存多个电商平台的商品
 */
public class PbdMallGoodsSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // A null source counts as one distinct value, so null plus "x" makes two and fails; an
        // empty batch gives size zero and passes.
        Set<String> sourceSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dyn = extendedDataEntity.getDataEntity();
            sourceSet.add(dyn.getString("source"));
        }
        if (sourceSet.size() > 1) {
            String msg = ResManager.loadKDString("不能同时保存两个或以上电商平台的商品。",
                    "PbdMallGoodsSaveValidator_0", "scm-pbd-opplugin");
            throw new KDBizException(msg);
        }
    }
}
