/*
 * Chooses the data backend when constructed: Mongo reader and writer in local dev or debug mode,
 * SQL ones otherwise. It then passes itself to ZenContext.setContext. execute validates the
 * request data against the API schema and dispatches on the schema's type string: read types go to
 * the reader, while put, patch and delete go to the writer. executeByPath looks up the schema for
 * a path first, and queryOne and queryList fetch rows by key straight from the reader.
 */
package com.velsavan.processor;

import com.google.gson.JsonObject;
import com.velsavan.ZenData;
import com.velsavan.ZenResult;
import com.velsavan.config.AppConfig;
import com.velsavan.store.ApiHandler;
import com.velsavan.store.DataAccess;
import com.velsavan.mongo.MongoManager;
import com.velsavan.mongo.MongoMutationEngine;
import com.velsavan.mongo.MongoQueryEngine;
import com.velsavan.query.sql.SqlQueryProvider;
import com.velsavan.config.store.sql.SqlApiHandler;
import com.velsavan.domain.api.ApiSchema;
import com.velsavan.domain.api.JoinSchema;
import com.velsavan.enums.ZenException;

import java.util.List;

/**
 * 会根据开发模式 导入 mongo 和 mysql ...
 */
public class QueryEngine {

    private final DataAccess reader;
    private final ApiHandler writer;

    public QueryEngine() {
        if (AppConfig.isLocalDev() || AppConfig.isDebugEnabled()) {
            // The Mongo manager is initialized before the Mongo engines are built.
            MongoManager.init();
            reader = new MongoQueryEngine();
            writer = new MongoMutationEngine();
        } else {
            // 默认 mysql
            reader = new SqlQueryProvider();
            writer = new SqlApiHandler();
        }
        ZenContext.setContext(this);
    }


    public ZenResult execute(ApiSchema schema, ZenData data) {
        String type = schema.getType();
        // Validation runs before dispatch, even for types that are not handled; a non-null error
        // is returned as is.
        ZenResult errResult = data.validate(schema);
        if (errResult != null) {
            return errResult;
        }
        ZenResult result;
        // A null type makes the string switch throw NullPointerException.
        switch (type) {
            case "get":
                result = reader.get(schema, data);
                break;
            case "list":
                result = reader.list(schema, data);
                break;
            case "select":
                // 普通查询 可有条件
                result = reader.select(schema, data);
                break;
            case "join":
                // 联合查询
                result = reader.join((JoinSchema) schema, data);
                break;
            case "count":
                // 普通查询 可有条件 返回总数量
                result = ZenResult.success().setData(count(schema, data));
                break;
            case "sum":
                result = reader.sum(schema, data);
                break;

            case "put":
                // A put checks uniqueness on the table first and returns DUPLICATE without
                // writing.
                if (!QuerySchemas.isUnique(schema.getTable(), data)) {
                    return ZenException.DUPLICATE.asResult();
                }
                result = writer.put(schema, data);
                break;
            case "patch":
                result = writer.patch(schema, data);
                break;
            case "delete":
                result = writer.delete(schema, data);
                break;
            default:
                // 没有找到能处理的类型
                return ZenException.ENGINE_API_NOT_FOUND.asResult();
        }
        return result;
    }

    public long count(ApiSchema schema, ZenData data) {
        return reader.count(schema, data);
    }


    public JsonObject queryOne(String table, String id) {
        return reader.findByKey(table, id);
    }

    public List<JsonObject> queryList(String table, List<String> ids) {
        // A null or empty id list gives null, not an empty list, and the backend is not called.
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        return reader.findListByKeys(table, ids);
    }

    public ZenResult executeByPath(String path, ZenData data) {
        // 先检测 path 合法 必须有 /
        if (path.indexOf("/") == -1) {
            return ZenResult.fail(path + "服务不存在");
        }
        ApiSchema api = AppConfig.getApiSchema(path);
        if (api == null) {
            return ZenException.ENGINE_API_NOT_FOUND.asResult();
        }
        return execute(api, data);
    }


}
