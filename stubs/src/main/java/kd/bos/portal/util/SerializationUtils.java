// Stand-in for the kd.bos platform: JSON (de)serialisation helpers of the portal.
package kd.bos.portal.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

/** The JSON keeps the class of each object, so a map or list parsed without element types gives them back typed. */
public class SerializationUtils {
    private static final ParserConfig CONFIG = new ParserConfig();

    static {
        CONFIG.setAutoTypeSupport(true);
        CONFIG.addAccept("kd.");
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, SerializerFeature.WriteClassName);
    }

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz, CONFIG);
    }
}
