/*
 * Answers the read side of the API from MongoDB: one document by key or filter, documents by a
 * list of keys, paged finds, a paged $lookup join, counts and sums. Each query method builds its
 * filter from the schema's where clause through QueryValueBuilder and MongoQueryBuilder, and a
 * null filter means the query runs over the whole collection. Found documents go through
 * toJsonByColumns, which maps the API name "id" to Mongo's "_id" and camel-cases other names, with
 * toJsonBySchema or toJsonByTable choosing which columns to emit. Paging is zero-based: the skip
 * is page number times page size.
 */
package com.velsavan.mongo;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;
import com.velsavan.ZenData;
import com.velsavan.ZenResult;
import com.velsavan.config.AppConfig;
import com.velsavan.constant.enums.Paging;
import com.velsavan.store.DataAccess;
import com.velsavan.data.value.QueryValueBuilder;
import com.velsavan.domain.PageEntity;
import com.velsavan.domain.api.ApiSchema;
import com.velsavan.domain.api.JoinSchema;
import com.velsavan.domain.api.Relate;
import com.velsavan.domain.model.Column;
import com.velsavan.domain.model.TableSchema;
import com.velsavan.kit.StringKit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.BsonDocument;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MongoDB 查询引擎
 */
public class MongoQueryEngine implements DataAccess {

    private static final Logger logger = LoggerFactory.getLogger(MongoQueryEngine.class);

    /**
     * 通过表名与主键值获取 json 数据
     *
     * @param table 表名
     * @param id    主键值
     * @return json
     */
    @Override
    public JsonObject findByKey(String table, String id) {
        TableSchema tableSchema = AppConfig.getTableSchema(table);
        // A table with no configured schema returns null rather than querying.
        if (tableSchema == null) {
            return null;
        }
        // The key is matched as the literal _id value; try-with-resources closes the cursor on
        // every path.
        try (MongoCursor<Document> iterator = MongoManager.getCollection(table)
                .find(new Document("_id", id)).limit(1).iterator()) {
            if (iterator.hasNext()) {
                return toJsonByTable(iterator.next(), tableSchema);
            } else {
                return null;
            }
        }
    }

    /**
     * Get 返回一条记录
     *
     * @param schema ApiSchema
     * @param data   参数值
     * @return ZenResult
     */
    @Override
    public ZenResult get(ApiSchema schema, ZenData data) {
        MongoCollection<Document> collection = MongoManager.getCollection(schema.getTable());
        // 根据过滤条件
        Bson bson = MongoQueryBuilder.toFilter(
                QueryValueBuilder.buildWhereValue(schema.getWhere(), data, data.getTableSchema()));
        FindIterable<Document> iterable;
        // With no filter, the first document the collection returns is used.
        if (bson != null) {
            iterable = collection.find(bson);
        } else {
            iterable = collection.find();
        }
        try (MongoCursor<Document> iterator = iterable
                .limit(1).iterator()) {
            if (iterator.hasNext()) {
                Document doc = iterator.next();
                JsonObject jo = toJsonBySchema(doc, schema);
                return ZenResult.success(schema.getMsg()).setData(jo);
            }
        }
        // No match still returns success, just without data.
        return ZenResult.success(schema.getMsg());
    }

    @Override
    public List<JsonObject> findListByKeys(String table, List<String> keys) {
        MongoCollection<Document> collection = MongoManager.getCollection(table);
        TableSchema tableSchema = AppConfig.getTableSchema(table);
        // An unknown table returns null, but an empty keys list runs the query and returns an
        // empty list.
        if (tableSchema == null) {
            return null;
        }
        // 构建查询条件 - 使用 $in 操作符
        Bson filter = Filters.in("_id", keys);

        // 构建投影 - 返回所有字段
        Bson projection = Projections.fields(
                Projections.include()
        );
        try (MongoCursor<Document> cursor = collection.find(filter)
                .projection(projection)
                .limit(100)
                .iterator()) {
            List<JsonObject> result = new ArrayList<>();
            while (cursor.hasNext()) {
                result.add(toJsonByTable(cursor.next(), tableSchema));
            }
            return result;
        }
    }


    /**
     * 关联列表查询
     *
     * @param schema ApiSchema
     * @param data   参数值
     * @return ZenResult 返回数据格式 {list:[], size:5, page:0, total:530}
     */
    @Override
    public ZenResult join(JoinSchema schema, ZenData data) {
        MongoCollection<Document> collection = MongoManager.getCollection(schema.getTable());

        // 定义聚合管道
        List<Document> pipeline = new ArrayList<>();

        Relate relate = schema.getRelate();
        // The API name "id" is swapped for "_id" on both sides of the join, and the joined
        // documents land in an array named after the left table. Example: column "id", leftColumn
        // "userId", left "user" gives localField "_id", foreignField "userId", as "user".
        Document lookupOptions = new Document()
                .append("from", schema.getLeft())
                .append("localField", "id".equals(relate.getColumn()) ? "_id" : relate.getColumn())
                .append("foreignField", "id".equals(relate.getLeftColumn()) ? "_id" : relate.getLeftColumn())
                .append("as", schema.getLeft());

        // $lookup 第一阶段
        pipeline.add(new Document("$lookup", lookupOptions));

        // 主表查询过滤
        Bson bson = MongoQueryBuilder.toFilter(
                QueryValueBuilder.buildWhereValue(schema.getWhere(), data, data.getTableSchema(), true));

        // Lookup 后的过滤
        TableSchema leftTableSchema = AppConfig.getTableSchema(schema.getLeft());

        Bson matchFilter = null;
        // The left-table conditions are built against the left table's schema and given the left
        // table name as a prefix.
        Bson leftBson = MongoQueryBuilder.toFilterWithPrefix(
                QueryValueBuilder.buildWhereValue(schema.getLeftWhere(), data, leftTableSchema, true), schema.getLeft());
        if (leftBson != null) {
            // 若 存在 leftBson
            if (bson == null) {
                // 若 只存在 leftBson
                matchFilter = leftBson;
            } else {
                // 若 存在 leftBson bson
                BsonDocument leftDoc = leftBson.toBsonDocument();
                // Both filters become BsonDocuments so that their top-level keys can be merged
                // into one $match; separate keys act as an implicit AND.
                BsonDocument mergedDoc = bson.toBsonDocument();

                // 合并 leftDoc 的内容到 mergedDoc 中
                for (String key : leftDoc.keySet()) {
                    // append puts the key, so if both filters share a top-level key the left
                    // filter's value replaces the main one.
                    mergedDoc.append(key, leftDoc.get(key));
                }

                // 将修改后的 mergedDoc 赋值回去
                matchFilter = mergedDoc;
            }
        } else if (bson != null) {
            // 若 存在bson
            matchFilter = bson;
        }
        // $match 第二阶段
        if (matchFilter != null) {
            pipeline.add(new Document("$match", matchFilter));
        }

        // _id is always projected, and an "id" output is skipped because _id already carries it.
        Document projectionFields = new Document("_id", 1);
        schema.getOutputs().forEach(column -> {
            if (!column.equals("id")) {
                projectionFields.put(column, 1);
            }
        });

        List<String> leftOutput = schema.getLeftOutput();
        Document addFields = null;
        if (leftOutput != null) {
            addFields = new Document();
            for (String column : leftOutput) {
                // Each joined column is exposed as "<column>Left" and must also be listed in the
                // projection or $project would drop it.
                projectionFields.put(column + "Left", 1);
                Document arrayElemAt;
                if (column.equals("id")) {
                    // The lookup yields an array, so the first joined document's field is taken:
                    // for left "user" and column "name", nameLeft = $arrayElemAt ["$user.name",
                    // 0]; "id" reads "_id".
                    arrayElemAt = new Document("$arrayElemAt",
                            Arrays.asList("$" + schema.getLeft() + "." + "_id", 0));
                } else {
                    arrayElemAt = new Document("$arrayElemAt",
                            Arrays.asList("$" + schema.getLeft() + "." + column, 0));
                }
                addFields.append(column + "Left", arrayElemAt);
            }
        }
        if (addFields != null) {
            // $addFields comes before $project so the computed Left fields exist when the
            // projection keeps them.
            pipeline.add(new Document("$addFields", addFields));
        }
        // $project 第三阶段
        pipeline.add(new Document("$project", projectionFields));

        int size = data.getPageSize();
        int page = data.getPageNumber();
        // Example: page 2 with size 20 gives a skip of 40; the $skip and $limit stages follow the
        // projection.
        Integer skip = page * size;
        // 分页的第一步，设置要跳过的文档数量
        pipeline.add(new Document("$skip", skip));
        // 分页的第二步，限制每页的文档数量
        pipeline.add(new Document("$limit", size));

        AggregateIterable<Document> iterable = collection.aggregate(pipeline);
        List<JsonObject> list = new ArrayList<>();
        for (Document item : iterable) {
            JsonObject jo = new JsonObject();
            for (String key : item.keySet()) {
                // Every returned key is camel-cased and converted with Gson, including "_id",
                // which is not renamed to "id" here as toJsonByColumns does.
                jo.add(StringKit.toCamelCase(key), new Gson().toJsonTree(item.get(key)));
            }
            list.add(jo);
        }
        // 组装信息到pager
        PageEntity<JsonObject> pageEntity = new PageEntity<>();
        pageEntity.setPage(page);
        pageEntity.setSize(size);
        pageEntity.setList(list);

        // 获取总计数信息
        List<Document> countPipeline = new ArrayList<>();
        // The count pipeline repeats the lookup and the same match but has no project, skip or
        // limit, so the count covers all matches and not just one page.
        countPipeline.add(new Document("$lookup", lookupOptions));
        if (matchFilter != null) {
            countPipeline.add(new Document("$match", matchFilter));
        }
        countPipeline.add(new Document("$count", "count"));
        Document doc = collection.aggregate(countPipeline).first();
        // $count yields no document when nothing matches, so first() is null and the total is left
        // unset.
        if (doc != null) {
            pageEntity.setTotal(doc.getInteger("count"));
        }
        return ZenResult.success(schema.getMsg()).setData(pageEntity);
    }

    /**
     * 列表查询
     *
     * @param schema ApiSchema
     * @param data   参数值
     * @return ZenResult 返回数据格式 [{id:""},{id:""},{id:""}]
     */
    @Override
    public ZenResult list(ApiSchema schema, ZenData data) {
        MongoCollection<Document> collection = MongoManager.getCollection(schema.getTable());
        // 根据过滤条件
        Bson bson = MongoQueryBuilder.toFilter(
                QueryValueBuilder.buildWhereValue(schema.getWhere(), data, data.getTableSchema(), true));
        // 获取字段列表
        List<String> keys = toMongoKeys(schema.getOutputs());
        // The projection uses the output names, with "id" swapped for "_id".
        Bson projection = Projections.fields(Projections.include(keys));
        FindIterable<Document> iterable;
        // 执行查询
        if (bson == null) {
            iterable = collection.find();
        } else {
            iterable = collection.find(bson);
        }
        // 获取排序
        Bson orderBson = MongoQueryBuilder.toSort(schema.getOrder());
        if (orderBson != null) {
            iterable.sort(orderBson);
        }
        int size = data.getPageSize();
        // 每页 100 条时改为 500 条
        if (size == Paging.MAX_PAGE_SIZE) {
            size = 500;
        }
        int page = data.getPageNumber();
        // 换页起点
        iterable = iterable
                .projection(projection)
                .limit(size);
        // Page 0 needs no skip. For later pages the skip uses the widened size, so with the
        // maximum size page 1 skips 500 rows.
        if (page > 0) {
            iterable = iterable.skip(page * size).limit(size);
        }
        // 获取数据
        try (MongoCursor<Document> iterator = iterable.iterator()) {
            List<JsonObject> jsonList = new ArrayList<>();
            while (iterator.hasNext()) {
                jsonList.add(toJsonBySchema(iterator.next(), schema));
            }
            // No total is computed; only the list of rows is returned.
            return ZenResult.success(schema.getMsg()).setData(jsonList);
        }
    }

    /**
     * 分页查询
     *
     * @param schema ApiSchema
     * @param data   参数值
     * @return ZenResult 分页数据
     */
    @Override
    public ZenResult select(ApiSchema schema, ZenData data) {
        MongoCollection<Document> collection = MongoManager.getCollection(schema.getTable());
        // 根据过滤条件
        Bson whereFilters = MongoQueryBuilder.toFilter(
                QueryValueBuilder.buildWhereValue(schema.getWhere(), data, data.getTableSchema(), true));
        // 获取字段列表
        List<String> keys = toMongoKeys(schema.getOutputs());
        // 获取投影字段
        Bson projection = Projections.fields(Projections.include(keys));
        // 分页
        int size = data.getPageSize();
        int page = data.getPageNumber();
        // 换页起点
        int skip = page * size;
        FindIterable<Document> iterable;
        long total;
        if (whereFilters != null) {
            iterable = collection.find(whereFilters).projection(projection);
            // 符合条件的数量
            total = collection.countDocuments(whereFilters);
        } else {
            iterable = collection.find().projection(projection);
            total = collection.countDocuments();
        }
        // 获取排序
        Bson orderBson = MongoQueryBuilder.toSort(schema.getOrder());
        if (orderBson != null) {
            iterable.sort(orderBson);
        }
        // 获取数据
        try (MongoCursor<Document> iterator = iterable.skip(skip).limit(size).iterator()) {
            PageEntity<JsonObject> pageEntity = new PageEntity<>();
            while (iterator.hasNext()) {
                Document doc = iterator.next();
                JsonObject jo = toJsonBySchema(doc, schema);
                pageEntity.getList().add(jo);
            }
            // 组装信息到pager
            pageEntity.setPage(page);
            pageEntity.setSize(size);
            pageEntity.setTotal(total);
            return ZenResult.success(schema.getMsg()).setData(pageEntity);
        }
    }

    @Override
    public long count(ApiSchema schema, ZenData data) {
        MongoCollection<Document> collection = MongoManager.getCollection(schema.getTable());
        // 根据过滤条件
        Bson whereBson = MongoQueryBuilder.toFilter(
                QueryValueBuilder.buildWhereValue(schema.getWhere(), data, data.getTableSchema(), true));
        if (whereBson != null) {
            // The count runs on the server with the same where rules as list and select.
            return collection.countDocuments(whereBson);
        } else {
            return collection.countDocuments();
        }
    }

    /**
     * 求和
     */
    @Override
    public ZenResult sum(ApiSchema schema, ZenData data) {
        MongoCollection<Document> collection = MongoManager.getCollection(schema.getTable());
        // 根据过滤条件
        Bson whereBson = MongoQueryBuilder.toFilter(
                QueryValueBuilder.buildWhereValue(schema.getWhere(), data, data.getTableSchema(), true));
        // 聚合的字段
        Document groupFields = new Document("_id", null);
        // Groups every matched document into one bucket (_id null) and sums each output column
        // into "<column>Total". Example: outputs [amount] gives {_id: null, amountTotal: {$sum:
        // "$amount"}}.
        schema.getOutputs().forEach(column ->
                groupFields.append(column + "Total",
                        new Document("$sum", "$" + column)));
        AggregateIterable<Document> iterable;
        // 获取求和信息
        if (whereBson == null) {
            iterable = collection.aggregate(List.of(new Document("$group", groupFields)));
        } else {
            iterable = collection.aggregate(List.of(
                    new Document("$match", whereBson),
                    new Document("$group", groupFields)
            ));
        }
        // 组装数据
        ZenResult result = ZenResult.success();
        // A null-keyed group returns at most one document and none when nothing matches, in which
        // case the result carries no sums.
        for (Document item : iterable) {
            schema.getOutputs().forEach(column -> {
                // The sums are put on the result itself under camel-cased column names, not inside
                // a data object.
                result.put(StringKit.toCamelCase(column), item.get(column + "Total"));
            });
        }
        return result;
    }

    private JsonObject toJsonBySchema(Document doc, ApiSchema schema) {
        // Emits only the schema's output columns, in their listed order.
        return toJsonByColumns(schema.getOutputs(), doc, AppConfig.getTableSchema(schema.getTable()));
    }


    private JsonObject toJsonByTable(Document doc, TableSchema tableSchema) {
        List<String> keys = new ArrayList<>();
        // Emits every column configured for the table, in schema order.
        for (Column col : tableSchema.getColumns()) {
            keys.add(col.getName());
        }
        return toJsonByColumns(keys, doc, tableSchema);
    }

    private JsonObject toJsonByColumns(List<String> keys, Document doc, TableSchema tableSchema) {
        JsonObject jo = new JsonObject();
        for (String key : keys) {
            // "id" is filled from "_id" read with getString, so the stored _id is expected to be a
            // string.
            if ("id".equals(key)) {
                jo.addProperty("id", doc.getString("_id"));
            } else {
                // A field missing from the document becomes a JSON null under the camel-cased key
                // and is not omitted.
                jo.add(StringKit.toCamelCase(key), new Gson().toJsonTree(doc.get(key)));
            }
        }
        return jo;
    }

    private List<String> toMongoKeys(List<String> source) {
        List<String> keys = new ArrayList<>();
        for (String key : source) {
            // Keeps the list order and maps only the exact name "id" to "_id"; all other names
            // pass through unchanged.
            keys.add("id".equals(key) ? "_id" : key);
        }
        return keys;
    }
}
