/*
 * Wraps Gson for the whole program. One shared, pre-configured Gson instance backs every parse and
 * stringify call, so the integer, LocalDate and LocalDateTime handling and the disabled HTML
 * escaping apply everywhere. Input can be text, a JsonObject, an InputStream or an arbitrary
 * object; the Object overloads first turn their input into a JSON string with stringify and then
 * parse it. The String overloads that take a target type return null for empty input instead of
 * passing it to Gson. Two nested adapters read and write the java.time types as ISO text.
 */
package com.velsavan.kit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.velsavan.json.FieldExclusionStrategy;
import com.velsavan.h.adapter.IntegerDeserializer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * json序列化/反序列化
 */
public final class JsonKit {
    /**
     * 预配置的Gson实例
     */
    private final static Gson gson = new GsonBuilder()
            // 禁用HTML转义，让HTML标签原样输出
            .disableHtmlEscaping()
            .registerTypeAdapter(int.class, new IntegerDeserializer())
            .registerTypeAdapter(Integer.class, new IntegerDeserializer())
            // 添加LocalDate的处理
            .registerTypeAdapter(LocalDate.class, new LocalDateAdapter())
            // 添加LocalDateTime的处理
            .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter())
            .create();


    // 隐藏构造函数，防止实例化
    private JsonKit() {
        // Throwing keeps the class uninstantiable even through reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * 将JSON字符串转换为JsonObject对象
     * <p>
     * 该方法使用Gson库将传入的JSON格式字符串解析为JsonObject对象。
     * JsonObject是Gson提供的JSON对象表示，可以方便地操作JSON数据。
     * </p>
     *
     * @param json 需要解析的JSON格式字符串
     * @return 解析后的JsonObject对象，如果输入为null或无效JSON可能返回null
     * @throws JsonSyntaxException 当输入的字符串不是有效的JSON格式时抛出
     */
    public static JsonObject parse(String json) {
        // 使用预配置的gson实例将字符串转换为JsonObject对象
        return gson.fromJson(json, JsonObject.class);
    }

    /**
     * 将JsonElement对象转换为指定类型的Java对象。
     * 该方法接受一个JsonElement对象和一个类对象作为参数，使用Gson库将JSON数据转换为指定类型的Java对象。
     *
     * @param elem  JsonElement对象，表示要转换的JSON数据。
     * @param clazz 目标类的Class对象，用于指定转换后的Java对象类型。
     * @param <T>   泛型参数，表示目标类的类型。
     * @return 返回转换后的Java对象实例。
     * @throws JsonSyntaxException 如果JSON数据格式不正确，或无法转换为指定类型，将抛出此异常。
     */
    public static <T> T parse(JsonObject elem, Class<T> clazz) {
        // Maps an already parsed tree to the target class, using the same registered adapters.
        return gson.fromJson(elem, clazz);
    }

    /**
     * 将JSON对象解析为指定类型的Java对象
     * <p>
     * 该方法使用Gson库将JSON字符串解析为指定类型的Java对象实例。
     * 如果JSON字符串无效或为null，可能会返回null或抛出异常。
     *
     * @param json     要解析的JSON对象或字符串表示形式，调用stringify方法转换为字符串后再解析
     * @param classOfT 目标类型的Class对象，用于指定解析后的Java对象类型
     * @param <T>      泛型参数，表示解析后的对象类型
     * @return 解析后的指定类型的Java对象实例
     * @throws JsonSyntaxException 当JSON字符串格式不正确时抛出
     */
    public static <T> T parse(Object json, Class<T> classOfT) {
        // Round-trips through text: a String is parsed as is and anything else is serialized
        // first. This also converts one object shape into another, such as a Map into a bean with
        // matching field names. A null input becomes a null string, for which Gson returns null.
        return gson.fromJson(stringify(json), classOfT);
    }

    /**
     * 将给定的JSON对象字符串解析为JsonObject对象。
     *
     * @param json 包含JSON数据的对象，该对象会被转换为JSON字符串后再解析。
     * @return 解析后的JsonObject对象。
     * @throws JsonSyntaxException 如果JSON字符串格式不正确，则抛出此异常。
     */
    public static JsonObject parse(Object json) {
        // Same round trip, ending in a JsonObject; a value that serializes to a JSON array or
        // primitive cannot become a JsonObject, and Gson throws.
        return gson.fromJson(stringify(json), JsonObject.class);
    }

    public static JsonArray parseAsArray(String json) {
        return gson.fromJson(json, JsonArray.class);
    }

    public static Map<String, Object> parseAsMap(String json) {
        // Values typed as Object use Gson's default mapping, so JSON numbers come back as Double:
        // {"n":1} gives n = 1.0. The registered Integer adapter does not apply here.
        return gson.fromJson(json, new TypeToken<Map<String, Object>>() {
        }.getType());
    }

    public static Map<String, String> parseAsStringMap(String json) {
        return gson.fromJson(json, new TypeToken<Map<String, String>>() {
        }.getType());
    }

    public static List<String> parseAsStringList(String json) {
        return gson.fromJson(json, new TypeToken<List<String>>() {
        }.getType());
    }

    public static List<Map<String, Object>> parseAsListMap(String json) {
        return gson.fromJson(json, new TypeToken<List<Map<String, Object>>>() {
        }.getType());
    }

    /**
     * Each element is converted separately with classOfT because the erased List<T> type carries
     * no element class for Gson to use.
     */
    public static <T> List<T> parseAsList(String json, Class<T> classOfT) {
        JsonArray array = gson.fromJson(json, JsonArray.class);
        ArrayList<T> list = new ArrayList<>();
        array.forEach(jsonElement -> {
            list.add(gson.fromJson(jsonElement, classOfT));
        });
        return list;
    }

    /**
     * 将输入流中的 JSON 数据解析为 JsonObject 对象。
     *
     * @param json 输入流，包含待解析的 JSON 数据。
     * @return 解析后的 JsonObject 对象。
     * @throws JsonSyntaxException 如果 JSON 数据格式不正确。
     */
    public static JsonObject parse(InputStream json) {
        // The reader uses the platform default charset and is not closed here, so the caller still
        // owns the stream.
        return gson.fromJson(new InputStreamReader(json), JsonObject.class);
    }


    /**
     * 将JSON字符串转换为指定类型的Java对象。
     * <p>
     * 该方法是一个泛型方法，能够将输入的JSON字符串解析为任意类型的Java对象。
     * 如果传入的clazz为null，方法会将JSON解析为Map<String, Object>类型。
     * </p>
     *
     * @param json  要解析的JSON字符串，可以为null
     * @param clazz 目标对象的Class类型，用于指定解析后的Java对象类型，可以为null
     * @param <T>   泛型参数，表示解析后的对象类型
     * @return 解析后的Java对象，如果json为null或空字符串则返回null，如果clazz为null则返回Map<String, Object>类型
     * @throws JsonSyntaxException 如果JSON字符串格式不正确或者无法转换为指定类型
     */
    public static <T> T parse(String json, Class<T> clazz) {
        // 判断json字符串是否为空或null，如果是则直接返回null
        if (StringKit.isEmpty(json)) {
            return null;
        }

        // 如果clazz为null，则将JSON解析为Map<String, Object>类型
        // 使用TypeToken来保留泛型信息，确保类型安全
        if (clazz == null) {
            // The Map is returned through an unchecked cast to T, so the caller must expect a Map.
            return gson.fromJson(json, new TypeToken<Map<String, Object>>() {
            }.getType());
        }

        // 使用gson库将JSON字符串转换为指定类型的Java对象
        return gson.fromJson(json, clazz);
    }

    public static <T> T parse(String json, Type typeOfT) {
        // Overload for generic targets, such as a TypeToken's getType(), with the same empty-input
        // rule.
        if (StringKit.isEmpty(json)) return null;
        return gson.fromJson(json, typeOfT);
    }

    public static <T> T parse(String json, TypeToken<T> typeRef) {
        if (StringKit.isEmpty(json)) return null;
        // Same as the Type overload, taking the Type from the token.
        return gson.fromJson(json, typeRef.getType());
    }


    /**
     * 将对象转换为JSON字符串。
     * <p>
     * 该方法使用Gson库将给定的对象序列化为JSON格式的字符串。
     * 如果输入对象为null，方法将返回null；
     * 如果输入对象已经是字符串类型，则直接返回该字符串。
     * 否则，使用Gson库进行序列化。
     *
     * @param value 需要被转换为JSON字符串的对象，可以是任意类型的对象或null。
     * @return 对象的JSON字符串表示形式，如果输入对象为null则返回null。
     * @throws JsonSyntaxException 当对象无法被正确序列化为JSON格式时抛出
     */
    public static String stringify(Object value) {
        // 如果传入对象为null，直接返回null，避免不必要的序列化操作
        if (value == null) {
            return null;
        }

        // 如果传入对象已经是字符串类型，则直接返回该字符串，无需序列化
        if (value instanceof String) {
            return (String) value;
        }

        // 使用预先配置的gson实例将对象序列化为JSON字符串
        return gson.toJson(value);
    }

    /**
     * 将对象转换为JSON字符串，并排除指定的属性
     * <p>
     * 该方法通过配置Gson的排除策略，来控制哪些字段不需要被序列化为JSON字符串。
     *
     * @param value               需要转换为JSON的对象
     * @param ignorePropertyNames 需要从JSON中排除的属性名数组
     * @param <T>                 泛型参数，代表待转换对象的类型
     * @return 转换后的JSON字符串
     */
    public static <T> String stringify(T value, String... ignorePropertyNames) {
        // 当没有指定需要排除的属性名时，直接调用基本的stringify方法
        if (null == ignorePropertyNames) {
            // Only an explicit null array lands here, because a single-argument call binds to
            // stringify(Object) instead. Any other array, even an empty one, goes on to a derived
            // Gson whose newBuilder copy keeps the shared adapters and HTML setting.
            return stringify(value);
        }

        // 创建GsonBuilder实例，配置排除策略
        final Gson gson = JsonKit.gson.newBuilder()
                // 忽略静态字段
                .excludeFieldsWithModifiers(Modifier.STATIC)
                // 忽略transient字段
                .excludeFieldsWithModifiers(Modifier.TRANSIENT)
                // 添加自定义的字段排除策略，根据传入的属性名数组排除特定字段
                .addSerializationExclusionStrategy(new FieldExclusionStrategy(ignorePropertyNames))
                .create();
        // 使用配置好的Gson实例进行对象转JSON操作
        return gson.toJson(value);
    }

    /**
     * Writes and reads LocalDate as ISO yyyy-MM-dd text.
     */
    static final class LocalDateAdapter implements JsonDeserializer<LocalDate>, JsonSerializer<LocalDate> {
        public JsonElement toJsonElement(LocalDate date, Type type, JsonSerializationContext jsonSerializationContext) {
            return new JsonPrimitive(date.format(DateTimeFormatter.ISO_LOCAL_DATE));
        }

        public LocalDate fromJsonElement(JsonElement json, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            // Expects a JSON string primitive; text not in ISO form makes LocalDate.parse throw
            // DateTimeParseException.
            return LocalDate.parse(json.getAsJsonPrimitive().getAsString(), DateTimeFormatter.ISO_LOCAL_DATE);
        }

        @Override
        public JsonElement serialize(LocalDate o, Type type, JsonSerializationContext jsonSerializationContext) {
            // Gson calls serialize and deserialize, which delegate to the named helpers.
            return toJsonElement(o, type, jsonSerializationContext);
        }

        @Override
        public LocalDate deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            return fromJsonElement(jsonElement, type, jsonDeserializationContext);
        }
    }

    /**
     * ISO date-time text puts a T between date and time, unlike DateKit's space-separated pattern,
     * and adds fractional seconds only when they are non-zero.
     */
    static final class LocalDateTimeAdapter implements JsonDeserializer<LocalDateTime>, JsonSerializer<LocalDateTime> {
        public JsonElement toJsonElement(LocalDateTime localDateTime, Type type, JsonSerializationContext jsonSerializationContext) {
            return new JsonPrimitive(localDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
        }

        public LocalDateTime fromJsonElement(JsonElement json, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            // A value in DateKit's yyyy-MM-dd HH:mm:ss form is rejected here because the separator
            // differs.
            return LocalDateTime.parse(json.getAsJsonPrimitive().getAsString(), DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        }

        @Override
        public JsonElement serialize(LocalDateTime o, Type type, JsonSerializationContext jsonSerializationContext) {
            return toJsonElement(o, type, jsonSerializationContext);
        }

        @Override
        public LocalDateTime deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            return fromJsonElement(jsonElement, type, jsonDeserializationContext);
        }
    }
}
