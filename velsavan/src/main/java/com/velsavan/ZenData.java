/*
 * Per-request parameter holder built on a Gson JsonObject. The HttpRequest constructor fills it
 * from multipart fields, a JSON body or the query string, reads the Token, Zid and App headers,
 * resolves the user from the token and stores any uploaded file. put and remove convert keys to
 * camel case, but get, element and contains use the key as given. validate sets the table schema
 * and parameter values, which the Where and Parameter lookups may need. getId caches an id, and
 * refresh clears it.
 */
package com.velsavan;

import com.google.common.base.Strings;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velsavan.config.AppConfig;
import com.velsavan.constant.ReservedField;
import com.velsavan.constant.enums.Paging;
import com.velsavan.data.value.ColumnValueConverter;
import com.velsavan.data.value.QueryValueBuilder;
import com.velsavan.domain.HttpFile;
import com.velsavan.domain.Session;
import com.velsavan.domain.ZenUser;
import com.velsavan.domain.api.ApiSchema;
import com.velsavan.domain.api.Parameter;
import com.velsavan.domain.api.ParameterValue;
import com.velsavan.domain.api.Where;
import com.velsavan.domain.model.Column;
import com.velsavan.domain.model.TableSchema;
import com.velsavan.kit.DateKit;
import com.velsavan.kit.IOKit;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;
import com.velsavan.kit.UserKit;
import com.velsavan.storage.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.smartboot.http.common.multipart.Part;
import org.smartboot.http.server.HttpRequest;

public class ZenData {

    private static final Logger logger = LoggerFactory.getLogger(ZenData.class);

    /**
     * Id returned by getId. It is set from json or generated on the first call, replaced by the
     * longid and autoid keywords, and cleared by refresh.
     */
    private String cachedId;
    private ZenUser user;
    private String sessionId;
    private String appId;
    private HttpFile file;
    private JsonObject json;
    private List<ParameterValue> parameterValues;
    private String token;
    private Session session;
    /**
     * Set by validate and read by resolveValue to find the column for a name.
     */
    private TableSchema tableSchema;

    /**
     * Leaves json null; create sets it right after calling this.
     */
    private ZenData() {
    }

    /**
     * The body is read from multipart parts first. Otherwise it comes from a JSON body when the
     * request declares a length, and otherwise from the query string. An IOException is
     * logged, and fields already set stay as they are.
     */
    public ZenData(HttpRequest httpRequest) {
        try {
            Part part = null;
            String contentType = httpRequest.getContentType();
            boolean isMultiRequest = false;
            if (contentType != null) {
                // A missing content type counts as non-multipart.
                isMultiRequest = contentType.startsWith("multipart");
            }
            if (isMultiRequest) { //以file方式上传
                //解析MultiPart
                json = new JsonObject();
                Collection<Part> parts = httpRequest.getParts();
                for (Part _part : parts) {
                    String name = _part.getName();
                    // Parts without a file name become string fields. Of several file parts, only
                    // the last one is kept for upload.
                    if (_part.getSubmittedFileName() == null) { //非文件存储
                        json.addProperty(name, IOKit.readToString(_part.getInputStream()));
                    } else {
                        part = _part;
                    }
                }
            } else {
                InputStream inputStream = httpRequest.getInputStream();
                // The body is parsed as JSON only when the declared length is positive; otherwise
                // the query string is parsed, so a request without a length reads its parameters
                // from the URL.
                if (httpRequest.getContentLength() > 0) {  //解析JSON
                    json = JsonKit.parse(inputStream);
                } else   //解析queryString
                {
                    json = StringKit.parseQueryString(httpRequest.getQueryString());
                }
            }
            token = httpRequest.getHeader("Token");
            sessionId = httpRequest.getHeader("Zid");
            appId = httpRequest.getHeader("App");

            // The user is resolved before the upload because a file is stored only for a known
            // user; without one the part is skipped and file stays null.
            user = UserKit.getByToken(token);
            if (part != null && user != null) {  //上传文件
                // The form field must equal the string public exactly; any other value, or no
                // field, stores the file as non-public.
                boolean isPublic = "public".equals(get("public"));
                String key = Storage.upload(part, isPublic);
                // The part is deleted after upload, and the HttpFile keeps the key that Storage
                // returned.
                part.delete();
                file = new HttpFile(part.getSubmittedFileName(), key, isPublic);
            }
        } //发生错误
        catch (IOException e) {
            logger.error("", e);
        }
    }

    /**
     * Copies session id, app id and user, but not token, file or table schema, and starts with an
     * empty json.
     */
    public ZenData(ZenData _zenData) {
        sessionId = _zenData.getSessionId();
        appId = _zenData.getAppId();
        user = _zenData.getUser();
        json = new JsonObject();
    }

    /**
     * Uses the given JsonObject itself rather than a copy, so later puts also change the caller's
     * object.
     */
    public ZenData(JsonObject _json, ZenData _zenData) {
        sessionId = _zenData.getSessionId();
        appId = _zenData.getAppId();
        user = _zenData.getUser();
        json = _json;
    }

    public String getUid() {
        return user == null ? null : user.getId();
    }

    public boolean isEmpty() {
        return json.isEmpty();
    }

    /**
     * True for an absent key or a JSON null; an empty string or empty array counts as present.
     */
    public boolean isEmpty(String key) {
        if (json.has(key)) {
            return json.get(key).isJsonNull();
        } else {
            return true;
        }
    }

    public static ZenData create() {
        ZenData zenData = new ZenData();
        zenData.json = new JsonObject();
        return zenData;
    }

    public static ZenData create(String key, String value) {
        return create().put(key, value);
    }

    /**
     * The Session is built from the Zid header value on first use and reused after that.
     */
    public Session session() {
        if (session == null) {
            session = new Session(sessionId);
        }
        return session;
    }

    public ZenData put(String key, String value) {
        // Keys are camel-cased before storing, so a later get must use the converted key.
        key = StringKit.toCamelCase(key);
        json.addProperty(key, value);
        return this;
    }

    public ZenData put(String key, JsonElement value) {
        key = StringKit.toCamelCase(key);
        json.add(key, value);
        return this;
    }

    /**
     * Null and empty lists or sets are stored as JSON null. Lists and sets go through JSON text
     * into arrays, maps into objects. Anything else is stored as its toString, so 5 becomes "5".
     */
    public ZenData put(String key, Object value) {
        key = StringKit.toCamelCase(key);
        if (value == null) {
            json.add(key, null);
            return this;
        }
        if (value instanceof List || value instanceof Set) {
            Collection listValue = (Collection) value;
            if (listValue.isEmpty()) {
                json.add(key, null);
                return this;
            }
            json.add(key, JsonKit.parseAsArray(JsonKit.stringify(value)));
        } else if (value instanceof Map) {
            json.add(key, JsonKit.parse(JsonKit.stringify(value)));
        } else {
            json.addProperty(key, value.toString());
        }
        return this;
    }

    public ZenData remove(String key) {
        key = StringKit.toCamelCase(key);
        json.remove(key);
        return this;
    }

    /**
     * Drops both the cached id and the id field, so the next getId generates a fresh short id.
     */
    public ZenData refresh() {
        cachedId = null;
        return this.remove("id");
    }

    public <T> T parse(Class<T> clazz) {
        String text = JsonKit.stringify(json);
        // Returns null only when the stringified json is null or empty text.
        if (Strings.isNullOrEmpty(text)) {
            return null;
        }
        return JsonKit.parse(text, clazz);
    }

    /**
     * Returns a failure result only when the table has no schema. Otherwise it stores the schema
     * and the parameter values built from it, then returns null.
     */
    public ZenResult validate(ApiSchema schema) {
        TableSchema tableSchema = AppConfig.getTableSchema(schema.getTable());
        if (tableSchema == null) {
            return ZenResult.fail(schema.getTable() + "模型不存在");
        }
        this.tableSchema = tableSchema;
        parameterValues = QueryValueBuilder.buildParameterValues(schema.getParams(), this);
        return null;
    }

    public int getPageNumber() {
        if (json != null && json.has("page")) {
            int currentPage = json.get("page").getAsInt();
            // Negative pages clamp to 0, so page=-3 gives 0; there is no upper clamp.
            return currentPage < 0 ? 0 : currentPage;
        }
        return Paging.DEFAULT_PAGE;
    }

    public int getPageSize() {
        if (json != null && json.has("pageSize")) {
            // pageSize is capped at Paging.MAX_PAGE_SIZE but has no lower bound, so zero or
            // negative values pass through.
            return Math.min(json.get("pageSize").getAsInt(), Paging.MAX_PAGE_SIZE);
        }
        return Paging.DEFAULT_PAGE_SIZE;
    }

    public String getId() {
        // The first call fixes the id: the json id if present, else a new short id. Later calls
        // return it even if json changes.
        if (cachedId == null) {
            if (json != null && json.has("id")) {
                cachedId = json.get("id").getAsString();
            } else {
                cachedId = StringKit.shortId();
            }
        }
        return cachedId;
    }

    public String get(String key) {
        JsonElement jsonElement = element(key);
        if (jsonElement == null || jsonElement.isJsonNull()) {
            return null;
        }
        return jsonElement.getAsString();
    }

    /**
     * An absent key, a null or an empty array gives null rather than an empty array.
     */
    public String[] getList(String key) {
        JsonElement element = element(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        // getAsJsonArray throws if the value is not an array, for example a plain string.
        JsonArray jsonArray = element.getAsJsonArray();
        if (jsonArray.isEmpty()) {
            return null;
        }
        String[] result = new String[jsonArray.size()];
        for (int i = 0; i < jsonArray.size(); i++) {
            result[i] = jsonArray.get(i).getAsString();
        }
        return result;
    }

    /**
     * The default is used when the key is absent or null.
     */
    public String get(String key, String defaultValue) {
        JsonElement jsonElement = element(key);
        return jsonElement == null || jsonElement.isJsonNull() ? defaultValue : jsonElement.getAsString();
    }

    /**
     * Looks the key up exactly, without the camel-case conversion that put applies.
     */
    public JsonElement element(String key) {
        return json.get(key);
    }

    public Object get(Where where, Column column) {
        return resolveValue(where.getAlias(),
                where.getColumn(),
                where.getFrom(),
                where.getValue(),
                column);
    }

    public Object get(Parameter parameter) {
        return resolveValue(parameter.getAlias(),
                parameter.getName(),
                parameter.getFrom(),
                parameter.getValue(),
                null);
    }

    /**
     * The key is the alias when one is set, else the camel-cased name. When from equals
     * ReservedField.MODE_TWO, value is a keyword or a literal. Otherwise value is a default for
     * the request field, and the field's JSON value is converted by its column.
     */
    private Object resolveValue(String alias, String name, int from, String value, Column column) {
        final String key;
        if (!Strings.isNullOrEmpty(alias)) {
            key = alias;
        } else {
            key = StringKit.toCamelCase(name);
        }
        //处理from
        if (ReservedField.MODE_TWO == from) {
            switch (Strings.nullToEmpty(value)) {
                case "date":
                    return DateKit.today();
                case "current":
                    return DateKit.now();
                case "uid":
                    return getUid();
                case "app":
                    return appId;
                // longid and autoid also replace cachedId, so a later getId returns the id
                // generated here.
                case "longid":
                    cachedId = StringKit.objectId();
                    return cachedId;
                case "autoid":
                    cachedId = StringKit.shortId();
                    return cachedId;
                default:
                    // An empty literal gives null. Any other literal is converted using the schema
                    // column of the raw name, which needs validate to have run.
                    if (StringKit.isEmpty(value)) {
                        return null;
                    }
                    return ColumnValueConverter.parseValue(value, tableSchema.getColumn(name));
            }
        } else {
            // The default is written only when the key is missing, so a key present with JSON null
            // still resolves to null rather than the default.
            if (!json.has(key) && !StringKit.isEmpty(value)) {
                json.addProperty(key, value);
            }
            JsonElement jsonValue = json.get(key);
            if (jsonValue == null || jsonValue.isJsonNull()) {
                return null;
            } else {
                // A column passed in from a Where takes precedence. Parameter lookups pass null
                // and fall back to the schema column by name.
                if (column == null) {
                    column = tableSchema.getColumn(name);
                }
                return ColumnValueConverter.fromJsonValue(jsonValue, column);
            }
        }
    }

    /**
     * The key is not camel-cased here, unlike in put and remove.
     */
    public boolean contains(String _key) {
        return json.has(_key);
    }

    public String[] getKeys() {
        return json.keySet().toArray(new String[0]);
    }

    @Override
    public String toString() {
        return json.toString();
    }

    public void setUser(ZenUser user) {
        this.user = user;
    }

    public ZenUser getUser() {
        return user;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getAppId() {
        return appId;
    }

    public void setFile(HttpFile file) {
        this.file = file;
    }

    public HttpFile getFile() {
        return file;
    }

    public List<ParameterValue> getParameterValues() {
        return parameterValues;
    }

    public String getToken() {
        return token;
    }

    public TableSchema getTableSchema() {
        return tableSchema;
    }
}
