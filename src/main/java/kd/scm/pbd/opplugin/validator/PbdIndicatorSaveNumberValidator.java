/*
 * Rejects indicator records whose number does not match a fixed pattern at save time, adding an
 * error to each failing record rather than stopping the batch; preparePropertys makes sure the
 * number field is loaded before validate reads it.
 */
package kd.scm.pbd.opplugin.validator;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 指标保存时的编码格式校验
 */
public class PbdIndicatorSaveNumberValidator extends AbstractValidator {

    /**
     * Anchored pattern: one ASCII letter first, then any mix of ASCII letters, digits and
     * underscores, so "a1_b" passes while "1ab" or "ab-c" fail.
     */
    private static final Pattern ENGLISH_UNDERSCORE_NUMBER = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*$");

    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("number");
        return preparePropertys;
    }

    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            String number = dynamicObject.getString("number");
            Matcher matcher = ENGLISH_UNDERSCORE_NUMBER.matcher(number);
            if (!matcher.matches()) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("指标编码必须以英文字符开头，后续可包含英文字符和下划线。", "PbdIndicatorSaveNumberValidator_0", "scm-pbd-opplugin", new Object[0]));
            }
        }

    }

}
