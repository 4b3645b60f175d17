package kd.scm.pbd.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Base64;

import kd.bos.dataentity.utils.StringUtils;

public class SpreadUtils {

    private static final String BASE64_PREFIX = "base64";

    /**
     * Reads a stored spread template: "base64" followed by Base64 of the GZIP of the JSON, or plain
     * JSON. A blank template gives null.
     */
    public static JSONObject toJsonObject(String spreadJson) {
        if (StringUtils.isBlank(spreadJson)) {
            return null;
        }
        String json = spreadJson;
        if (spreadJson.startsWith(BASE64_PREFIX)) {
            byte[] bytes = Base64.getDecoder().decode(spreadJson.substring(BASE64_PREFIX.length()));
            json = GZIPUtils.uncompress(bytes);
        }
        return JSON.parseObject(json);
    }
}
