package kd.scm.pbd.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

public class PbdCostModelUtil {

    /**
     * Group 1 is a key: an identifier [A-Za-z_][A-Za-z0-9_]* outside quotes, not part of a number
     * and not followed by "(" (a function name).
     */
    private static final Pattern KEY_PATTERN = Pattern.compile(
            "\"[^\"]*\"|'[^']*'|\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?|([A-Za-z_][A-Za-z0-9_]*)(\\s*\\()?");

    /**
     * Clears on a non-leaf tree row the fields that only a leaf carries.
     */
    public static void clearNonLeafNodeFields(DynamicObject row) {
        row.set("calformula", "");
        row.set("calformula_tag", "");
        row.set("defaultvalue", null);
        row.set("valueclas", "");
        row.set("testvalue", null);
        row.set("unit", null);
        row.set("supplierrequire", false);
        row.set("ispricecomparable", false);
    }

    /**
     * The tree row keys a formula expression refers to, in order of appearance, repeats included.
     */
    public static List<String> tranExpression(String expression) {
        List<String> keys = new ArrayList<>();
        if (StringUtils.isBlank(expression)) {
            return keys;
        }
        Matcher matcher = KEY_PATTERN.matcher(expression);
        while (matcher.find()) {
            if (matcher.group(1) != null && matcher.group(2) == null) {
                keys.add(matcher.group(1));
            }
        }
        return keys;
    }
}
