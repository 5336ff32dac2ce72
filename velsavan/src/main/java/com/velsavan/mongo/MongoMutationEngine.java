/*
 * Runs the write side of the API against a MongoDB collection named by the schema's table. put
 * inserts one document, patch applies a $set to every document matching the where clause, and
 * delete removes the first matching document. Request parameters are turned into BSON through
 * MongoQueryBuilder, the write runs on the collection from MongoManager, and a successful call
 * returns the schema message with the map built by collectOutputs. A MongoWriteException becomes a
 * failed result carrying the driver's message, while any other exception is not caught here.
 */
package com.velsavan.mongo;

import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoCollection;
import com.velsavan.ZenData;
import com.velsavan.ZenResult;
import com.velsavan.config.AppConfig;
import com.velsavan.store.ApiHandler;
import com.velsavan.data.value.QueryValueBuilder;
import com.velsavan.domain.api.ApiSchema;
import com.velsavan.domain.model.TableSchema;
import com.velsavan.enums.ZenException;

import java.util.LinkedHashMap;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * MongoDB 更新引擎
 */
public class MongoMutationEngine implements ApiHandler {

    /**
     * 新增一条记录
     *
     * @param schema ApiSchema
     * @param data   参数值
     * @return ZenResult
     */
    @Override
    public ZenResult put(ApiSchema schema, ZenData data) {
        TableSchema tableSchema = AppConfig.getTableSchema(schema.getTable());
        // 提取参数
        Document doc = MongoQueryBuilder.toDocument(data.getParameterValues(), tableSchema);
        // The converted document must already carry _id, so a request without a primary key is
        // rejected before the collection is touched.
        if (!doc.containsKey("_id")) {
            return ZenResult.fail("主键不能为空");
        }
        // 写入数据
        MongoCollection<Document> collection = MongoManager.getCollection(schema.getTable());
        try {
            collection.insertOne(doc);
            // The output values are read back from the request data, not from the stored document.
            LinkedHashMap<String, Object> dataSet = collectOutputs(data, schema.getOutputs());
            return ZenResult.success(schema.getMsg()).setData(dataSet);
        } catch (MongoWriteException e) {
            return ZenResult.fail(e.getMessage());
        }
    }

    /**
     * 更新符合条件的记录
     *
     * @param schema ApiSchema
     * @param data   参数值
     * @return ZenResult
     */
    @Override
    public ZenResult patch(ApiSchema schema, ZenData data) {
        TableSchema tableSchema = AppConfig.getTableSchema(schema.getTable());
        Bson whereBson = MongoQueryBuilder.toFilter(
                QueryValueBuilder.buildWhereValue(schema.getWhere(), data, data.getTableSchema()));
        // A null filter means no where condition could be built, and patch fails here instead of
        // running an update with no filter.
        if (whereBson == null) {
            return ZenResult.fail(ZenException.ENGINE_FAIL);
        }
        // 提取参数
        Document doc = MongoQueryBuilder.toDocument(data.getParameterValues(), tableSchema);
        // Every patch must set update_gmt; without it the request fails before any write.
        if (!doc.containsKey("update_gmt")) {
            return ZenResult.fail("更新时间不能为空");
        }
        MongoCollection<Document> collection = MongoManager.getCollection(schema.getTable());
        // $set overwrites only the fields present in doc and leaves every other field of the
        // matched documents as it is.
        Document update = new Document("$set", doc);
        try {
            // The update result is not inspected, so zero matched documents still count as
            // success.
            collection.updateMany(whereBson, update);
            LinkedHashMap<String, Object> dataSet = collectOutputs(data, schema.getOutputs());
            return ZenResult.success(schema.getMsg()).setData(dataSet);
        } catch (MongoWriteException e) {
            return ZenResult.fail(e.getMessage());
        }
    }

    /**
     * 删除一条记录
     *
     * @param schema ApiSchema
     * @param data   参数值
     * @return ZenResult
     */
    @Override
    public ZenResult delete(ApiSchema schema, ZenData data) {
        Bson whereBson = MongoQueryBuilder.toFilter(
                QueryValueBuilder.buildWhereValue(schema.getWhere(), data, data.getTableSchema()));
        if (whereBson != null) {
            MongoCollection<Document> collection = MongoManager.getCollection(schema.getTable());
            try {
                // deleteOne removes at most one document even when several match; when none match,
                // success is still returned.
                collection.deleteOne(whereBson);
                LinkedHashMap<String, Object> dataSet = collectOutputs(data, schema.getOutputs());
                return ZenResult.success(schema.getMsg()).setData(dataSet);
            } catch (MongoWriteException e) {
                return ZenResult.fail(e.getMessage());
            }
        }
        return ZenResult.fail(ZenException.ENGINE_FAIL);
    }

    /**
     * Returns null when there are no outputs. Otherwise each listed column maps to its request
     * value in list order, and "id" is then set from data.getId(); if "id" was already listed it
     * keeps its place but takes the getId value, e.g. [name, id] gives {name, id}.
     */
    public static LinkedHashMap<String, Object> collectOutputs(ZenData data, List<String> outputs) {
        if (outputs == null || outputs.isEmpty()) {
            return null;
        }
        LinkedHashMap<String, Object> dataSet = new LinkedHashMap<>();
        outputs.forEach((column) -> {
            dataSet.put(column, data.get(column));
        });
        dataSet.put("id", data.getId());
        return dataSet;
    }
}
