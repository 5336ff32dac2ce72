/*
 * Runs the data-access operations against a relational database through JDBC by assembling SQL
 * text and binding parameters into it. The query methods get a table's schema from AppConfig or
 * from the payload, turn the logical table name into a physical one with tableName, and build
 * SELECT text from WHERE, ORDER BY and LIMIT pieces made by SqlBuilder. They then bind the values
 * built by QueryValueBuilder in the same order. Rows are read through mapRow, mapRows or
 * mapJoinRows, which end in setColumnValue, where the column's schema type code picks the
 * ResultSet getter. Each method that runs SQL opens its own DbConnection in try-with-resources and
 * wraps any SQLException in a RuntimeException. The static loaders read API and table definitions
 * from the thor_api and thor_table tables.
 */
package com.velsavan.query.sql;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.velsavan.ZenData;
import com.velsavan.ZenResult;
import com.velsavan.constant.Relation;
import com.velsavan.constant.enums.Paging;
import com.velsavan.dao.DbConnection;
import com.velsavan.domain.PageEntity;
import com.velsavan.domain.api.ApiSchema;
import com.velsavan.domain.api.JoinSchema;
import com.velsavan.domain.api.Relate;
import com.velsavan.domain.api.WhereValue;
import com.velsavan.domain.model.Column;
import com.velsavan.domain.model.Index;
import com.velsavan.domain.model.TableSchema;
import com.velsavan.config.AppConfig;
import com.velsavan.store.DataAccess;
import com.velsavan.data.value.QueryValueBuilder;
import com.velsavan.db.sql.SqlBuilder;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlQueryProvider implements DataAccess {
    private final static Logger LOG = LoggerFactory.getLogger(SqlQueryProvider.class);
    /**
     * tableName uses any name that starts with this prefix as it stands, and adds no app-key
     * prefix.
     */
    private static final String ZEN_PREFIX = "zen";

    /**
     * Reads one row by its `id` column and returns every column in the schema. It returns null
     * when the table has no schema in AppConfig or when no row matches.
     */
    @Override
    public JsonObject findByKey(String table, String id) {
        TableSchema tableSchema = AppConfig.getTableSchema(table);
        if (tableSchema == null){
            return null;
        }
        // The schema lookup above uses the logical name. Only the SQL text uses the physical name,
        // so the reassignment has to come after that lookup.
        table = tableName(table);
        List<String> columnNames = new ArrayList<>();
        for (Column column : tableSchema.getColumns()) {
            columnNames.add(column.getName());
        }
        StringBuilder stringBuilder = new StringBuilder();
        // The same columnNames list drives both the SELECT list and mapRow. Because mapRow reads
        // by position, column i in the query is always read at index i+1.
        stringBuilder.append("SELECT `").append(Joiner.on("`,`").join(columnNames)).append("`");
        stringBuilder.append(" FROM `").append(table).append("` WHERE `id`=? LIMIT 1");
        try (DbConnection conn = new DbConnection()) {
            PreparedStatement statement = conn.prepare(stringBuilder.toString());
            statement.setString(1, id);
            ResultSet rs = statement.executeQuery();
            //单条返回建议使用if
            if (!rs.next()) {
                return null;
            }
            return mapRow(columnNames, rs, tableSchema);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fetches at most one row that matches the API's where definition and returns only the API's
     * output columns. When nothing matches, the result is still a success, with null data.
     */
    @Override
    public ZenResult get(ApiSchema api, ZenData payload) {
        WhereValue where = QueryValueBuilder.buildWhereValue(api.getWhere(), payload, payload.getTableSchema());
        String selectStr = selectColumns(api);
        StringBuilder sb = new StringBuilder();
        // WHERE is added only when there is a condition.
        sb.append("SELECT ").append(selectStr).append(" FROM `").append(tableName(api.getTable())).append("`");
        String whereSql = SqlBuilder.buildWhere(where);
        if (!Strings.isNullOrEmpty(whereSql)) {
            sb.append(" WHERE ").append(whereSql);
        }
        sb.append(" LIMIT 1");

        try (DbConnection conn = new DbConnection()) {
            PreparedStatement statement = conn.prepare(sb.toString());
            // Placeholders are filled in the order SqlBuilder.buildWhere wrote them, so the same
            // WhereValue must be used for the text and for the binding.
            SqlBuilder.bindParams(statement, null, where);
            ResultSet rs = statement.executeQuery();
            JsonObject entity = null;
            //单条返回建议使用if
            if (rs.next()) {
                entity = mapRow(api.getOutputs(), rs, payload.getTableSchema());
            }
            return ZenResult.success(api.getMsg()).setData(entity);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns up to 100 full rows whose `id` is in ids, or null when the table has no schema. ids
     * must not be null, because isEmpty is called on it.
     */
    @Override
    public List<JsonObject> findListByKeys(String table, List<String> ids) {
        TableSchema tableSchema = AppConfig.getTableSchema(table);
        if (tableSchema == null){
            return null;
        }
        List<String> columnNames = new ArrayList<>();
        tableSchema.getColumns().forEach(v -> columnNames.add(v.getName()));

        //ids为空时查询 IN ('')
        String placeholders = ids.isEmpty() ? "''" : String.join(",", Collections.nCopies(ids.size(), "?"));
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("SELECT `").append(Joiner.on("`,`").join(columnNames)).append("`");
        stringBuilder.append(" FROM `").append(tableName(table)).append("` WHERE `id` IN (")
                .append(placeholders).append(") LIMIT 0,100");
        try (DbConnection conn = new DbConnection()) {
            PreparedStatement statement = conn.prepare(stringBuilder.toString());
            // Each id goes to placeholder i+1, matching the i-th "?" in the IN list. With empty
            // ids the loop never runs, which fits the literal '' that then stands in the list
            // instead of a placeholder.
            for (int i = 0; i < ids.size(); i++) {
                statement.setString(i + 1, ids.get(i));
            }
            ResultSet rs = statement.executeQuery();
            return mapRows(columnNames, rs, tableSchema);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Pages over a LEFT JOIN of the API table with the table named by getLeft, on relate.getColumn
     * = relate.getLeftColumn. It returns a PageEntity holding the mapped rows, plus a total from a
     * COUNT(*) over the same join and conditions.
     */
    @Override
    public ZenResult join(JoinSchema api, ZenData data) {
        String table = tableName(api.getTable());
        String left = tableName(api.getLeft());
        Relate relate = api.getRelate();

        List<String> selectFields = new ArrayList<>();
        // The main table's outputs come first and the left outputs after them. mapJoinRows depends
        // on this order to find each value by position.
        api.getOutputs().forEach(v -> selectFields.add(table + "." + v));
        List<String> leftOutput = api.getLeftOutput();
        if (leftOutput != null) {
            leftOutput.forEach(v -> selectFields.add(left + "." + v));
        }
        //table的条件
        String whereSql = null;
        // The main condition's SQL text is built only when a WhereValue came back. Otherwise
        // whereSql stays null, and the left condition can take its place.
        WhereValue where = QueryValueBuilder.buildWhereValue(api.getWhere(), data, data.getTableSchema(),true);
        if (where != null) {
            whereSql = SqlBuilder.buildWhere(where);
        }
        //left table的条件
        TableSchema leftSchema = AppConfig.getTableSchema(api.getLeft());
        WhereValue leftWhere = QueryValueBuilder.buildWhereValue(api.getLeftWhere(), data, leftSchema, true);
        if (leftWhere != null) {
            // With no main condition text, the left condition is used alone and also becomes what
            // gets bound. This keeps the bound WhereValue in step with the SQL text.
            if (StringKit.isEmpty(whereSql)) {
                whereSql = SqlBuilder.buildWhere(leftWhere);
                where = leftWhere;
            } else {//合并
                // Both conditions become the two children of one AND node, a single condition as
                // well as a group. One bind call then covers both sets, in the same order as the
                // AND-joined SQL text.
                WhereValue both = new WhereValue();
                both.setRelate(Relation.AND_RELATE);
                both.setChildren(List.of(where, leftWhere));
                where = both;
                whereSql = SqlBuilder.buildWhere(where);
            }
        }


        int size = data.getPageSize();
        int page = data.getPageNumber();
        // Offset is pageNumber times pageSize. For example, pageNumber 2 and pageSize 20 give
        // "LIMIT 40,20".
        int offset = page * size;
        PageEntity<JsonObject> pe = new PageEntity<>();
        pe.setPage(page);
        pe.setSize(size);
        // The selected fields are table-qualified without backticks, while the FROM and JOIN names
        // are backticked. The WHERE clause is added only when whereSql has text.
        String sql = "SELECT " + String.join(",", selectFields) + " FROM `" + table + "`"
                + " LEFT JOIN `" + left + "`"
                + " ON " + table + "." + relate.getColumn() + "=" + left + "." + relate.getLeftColumn()
                + (StringKit.isEmpty(whereSql) ? "" : " WHERE " + whereSql)
                + " LIMIT " + offset + "," + size;
        try (DbConnection conn = new DbConnection()) {
            PreparedStatement statement = conn.prepare(sql);
            SqlBuilder.bindParams(statement, null, where);
            ResultSet rs = statement.executeQuery();

            pe.setList(mapJoinRows(rs, api));

            // The count text repeats the join and WHERE but leaves out LIMIT, so the total covers
            // all matching rows, not just one page. Because it has the same placeholders, the same
            // WhereValue is bound again on this second statement.
            String countSql = "SELECT COUNT(*) FROM `" + table + "`"
                    + " LEFT JOIN `" + left + "`"
                    + " ON " + table + "." + relate.getColumn() + "=" + left + "." + relate.getLeftColumn()
                    + (StringKit.isEmpty(whereSql) ? "" : " WHERE " + whereSql);
            PreparedStatement countStatement = conn.prepare(countSql);
            SqlBuilder.bindParams(countStatement, null, where);
            ResultSet countRs = countStatement.executeQuery();
            //单条返回建议使用if
            if (countRs.next()) {
                pe.setTotal(countRs.getLong(1));
            }

            return ZenResult.success(api.getMsg()).setData(pe);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns one page of rows as a plain list, without a total, with optional ordering from the
     * API definition.
     */
    @Override
    public ZenResult list(ApiSchema api, ZenData data) {
        WhereValue where = QueryValueBuilder.buildWhereValue(api.getWhere(), data, data.getTableSchema(),true);
        String selectStr = selectColumns(api);
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(selectStr).append(" FROM `").append(tableName(api.getTable())).append("`");
        String whereSql = SqlBuilder.buildWhere(where);
        String orderBy = SqlBuilder.buildOrderBy(api);
        // WHERE is added only when there is a condition. The suffix from buildOrderBy goes after it
        // and before LIMIT.
        if (!Strings.isNullOrEmpty(whereSql)) {
            sb.append(" WHERE ").append(whereSql);
        }
        if (orderBy != null) {
            sb.append(orderBy);
        }

        int size = data.getPageSize();
        // A request for Paging.MAX_PAGE_SIZE is cut to 500 rows per page. The offset below then
        // uses 500 as well, so page 1 starts at row 500.
        if (size == Paging.MAX_PAGE_SIZE) {//这里做个转换
            size = 500;
        }
        int offset = data.getPageNumber() * size;
        String sql = sb.toString();
        sql += " LIMIT " + offset + "," + size;

        try (DbConnection conn = new DbConnection()) {
            PreparedStatement statement = conn.prepare(sql);
            SqlBuilder.bindParams(statement, null, where);
            ResultSet rs = statement.executeQuery();
            List<JsonObject> list = mapRows(api.getOutputs(), rs, data.getTableSchema());
            return ZenResult.success(api.getMsg()).setData(list);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Works like list, but wraps the page in a PageEntity with page, size and a total count.
     * Unlike list, it uses the page size as given, with no MAX_PAGE_SIZE conversion.
     */
    @Override
    public ZenResult select(ApiSchema api, ZenData data) {
        WhereValue where = QueryValueBuilder.buildWhereValue(api.getWhere(), data, data.getTableSchema(),true);
        String selectStr = selectColumns(api);
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(selectStr).append(" FROM `").append(tableName(api.getTable())).append("`");
        String whereSql = SqlBuilder.buildWhere(where);
        String orderBy = SqlBuilder.buildOrderBy(api);
        if (!Strings.isNullOrEmpty(whereSql)) {
            sb.append(" WHERE ").append(whereSql);
        }

        if (orderBy != null) {
            sb.append(orderBy);
        }

        int size = data.getPageSize();
        int page = data.getPageNumber();
        int offset = page * size;
        String sql = sb.toString();
        sql += " LIMIT " + offset + "," + size;
        PageEntity<JsonObject> pe = new PageEntity<>();
        try (DbConnection conn = new DbConnection()) {
            PreparedStatement statement = conn.prepare(sql);
            SqlBuilder.bindParams(statement, null, where);
            ResultSet rs = statement.executeQuery();
            List<JsonObject> list = mapRows(api.getOutputs(), rs, data.getTableSchema());
            // The first result set is closed before the count statement runs on the same
            // connection.
            rs.close();
            pe.setList(list);

            // The total counts `id` under the same WHERE text, with no ORDER BY or LIMIT, and is
            // bound from the same WhereValue.
            String countSql = "SELECT count(`id`) FROM `" + tableName(api.getTable()) + "`";
            if (!Strings.isNullOrEmpty(whereSql)) {
                countSql += " WHERE " + whereSql;
            }
            PreparedStatement countStatement = conn.prepare(countSql);
            SqlBuilder.bindParams(countStatement, null, where);
            ResultSet countRs = countStatement.executeQuery();
            //单条返回建议使用if
            if (countRs.next()) {
                pe.setTotal(countRs.getLong(1));
            }

            pe.setPage(page);
            pe.setSize(size);

            return ZenResult.success(api.getMsg()).setData(pe);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Counts matching rows with count(`id`) under the API's where definition.
     */
    @Override
    public long count(ApiSchema api, ZenData data) {
        WhereValue where = QueryValueBuilder.buildWhereValue(api.getWhere(), data, data.getTableSchema(), true);

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT count(`id`) FROM `").append(tableName(api.getTable())).append("`");
        String whereSql = SqlBuilder.buildWhere(where);
        // As in selectList, WHERE is added only when there is a condition.
        if (!Strings.isNullOrEmpty(whereSql)) {
            sb.append(" WHERE ").append(whereSql);
        }

        String sql = sb.toString();

        try (DbConnection conn = new DbConnection()) {
            PreparedStatement statement = conn.prepare(sql);
            SqlBuilder.bindParams(statement, null, where);
            ResultSet rs = statement.executeQuery();
            //单条返回建议使用if
            if (rs.next()) {
                return rs.getLong(1);
            }
            // A COUNT query normally returns a row, so this 0 is only a fallback for an empty
            // result set.
            return 0L;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns one success result that holds the sum of each output column under the column's
     * camel-cased name.
     */
    @Override
    public ZenResult sum(ApiSchema api, ZenData data) {
        WhereValue where = QueryValueBuilder.buildWhereValue(api.getWhere(), data, data.getTableSchema(), true);

        List<String> outputs = api.getOutputs();
        List<String> selectorSum = new ArrayList<>();
        // Every output column is wrapped as sum(`col`). The result columns therefore follow the
        // outputs order, which the read loop below relies on.
        outputs.forEach(v -> selectorSum.add("sum(`" + v + "`)"));

        ZenResult result = ZenResult.success();

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(String.join(",", selectorSum)).append(" FROM `").append(tableName(api.getTable())).append("`");
        String whereSql = SqlBuilder.buildWhere(where);
        if (!Strings.isNullOrEmpty(whereSql)) {
            sb.append(" WHERE ").append(whereSql);
        }
        String sql = sb.toString();

        try (DbConnection conn = new DbConnection()) {
            PreparedStatement statement = conn.prepare(sql);
            SqlBuilder.bindParams(statement, null, where);
            ResultSet rs = statement.executeQuery();
            //单条返回建议使用if
            if (rs.next()) {
                for (int i = 0; i < outputs.size(); i++) {
                    String column = StringKit.toCamelCase(outputs.get(i));
                    // The sums are read with getLong, so any fractional part is lost. When no row
                    // matches, SQL SUM gives NULL, which getLong reports as 0.
                    result.put(column, rs.getLong(i + 1));
                }
            }
            return result;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Loads an API definition for the app key currently set in AppConfig.
     */
    public static ApiSchema loadApiSchema(String type, String key) {
        return loadApiSchemaInApp(type, key, AppConfig.getAppKey());
    }

    /**
     * 按类型和名称加载指定应用的接口定义
     *
     * @param type   接口类型
     * @param key    接口名称
     * @param appKey 应用标识
     * @return 未找到时返回null
     */
    public static ApiSchema loadApiSchemaInApp(String type, String key, String appKey) {
        // The name, type and app must all match. Only the first matching row is used.
        String sql = "SELECT `content`,`table_name` FROM `thor_api` WHERE `name`=? AND `type`=? AND `app`=? limit 1";
        try (DbConnection conn = new DbConnection()) {
            PreparedStatement statement = conn.prepare(sql);
            statement.setString(1, key);
            statement.setString(2, type);
            statement.setString(3, appKey);
            ResultSet rs = statement.executeQuery();
            ApiSchema api = null;
            if (rs.next()) {
                String content = rs.getString(1);
                // The "join" type is parsed as a JoinSchema, so join gets its left-table fields.
                // Any other type is parsed as a plain ApiSchema.
                if ("join".equals(type)) {
                    api = JsonKit.parse(content, JoinSchema.class);
                } else {
                    api = JsonKit.parse(content, ApiSchema.class);
                }
                if (api != null) {
                    // The table comes from the row's table_name column and overrides any table
                    // given in the stored JSON.
                    api.setTable(rs.getString(2));
                }
            }
            return api;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 加载表架构
     *
     * @param table 表名
     * @param appKey 应用标识
     * @return 未找到时返回null
     */
    public static TableSchema loadTableSchema(String table, String appKey) {
        // Builds a TableSchema from the JSON stored in the columns and indices fields of
        // thor_table.
        String sql = "SELECT `columns`,`indices` FROM `thor_table` WHERE `name`=? AND `app`=? limit 1";
        try (DbConnection conn = new DbConnection()) {
            PreparedStatement statement = conn.prepare(sql);
            statement.setString(1, table);
            statement.setString(2, appKey);
            ResultSet rs = statement.executeQuery();
            if (!rs.next()) {
                return null;
            }

            TableSchema schema = new TableSchema();
            schema.setName(table);
            String columns = rs.getString(1);
            String indices = rs.getString(2);
            // Each list is parsed and set only when its stored text is non-empty. Otherwise that
            // part of the schema is left as the new TableSchema sets it.
            if (!Strings.isNullOrEmpty(columns)) {
                List<Column> columnList = JsonKit.parse(columns, new TypeToken<List<Column>>() {
                }.getType());
                schema.setColumns(columnList);
            }
            if (!Strings.isNullOrEmpty(indices)) {
                List<Index> indexList = JsonKit.parse(indices, new TypeToken<List<Index>>() {
                }.getType());
                schema.setIndices(indexList);
            }
            return schema;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps each joined row to one JsonObject. The main table's columns are typed from its own
     * schema, and the left table's from the left schema. Every named output must exist in its
     * schema, because getColumn(...).getType() is called on each one.
     */
    private List<JsonObject> mapJoinRows(ResultSet rs, JoinSchema js) throws SQLException {
        List<JsonObject> list = new ArrayList<>();

        List<String> outputs = js.getOutputs();
        List<String> leftOutput = js.getLeftOutput();
        TableSchema tableSchema = AppConfig.getTableSchema(js.getTable());
        TableSchema leftSchema = AppConfig.getTableSchema(js.getLeft());

        while (rs.next()) {
            JsonObject one = new JsonObject();
            int firstPosition = 1;
            //mysql从1开始计数
            for (int i = 0; i < outputs.size(); i++) {
                String column = outputs.get(i);
                setColumnValue(one, column, tableSchema.getColumn(column).getType(), rs, i + firstPosition);
            }
            if (leftOutput != null) {
                // Left columns start just after the main outputs. For example, with 3 main outputs
                // the first left column is read at index 4.
                int leftFirstPosition = outputs.size() + 1;
                for (int i = 0; i < leftOutput.size(); i++) {
                    String column = leftOutput.get(i);
                    int type = leftSchema.getColumn(column).getType();
                    // "Left" is added to the name before camel-casing, so a column that exists in
                    // both tables does not overwrite the main table's value.
                    setColumnValue(one, column + "Left", type, rs, i + leftFirstPosition);
                }
            }
            list.add(one);
        }
        return list;
    }

    /**
     * Reads the result set to its end and maps each row with mapRow.
     */
    private List<JsonObject> mapRows(List<String> columnNames, ResultSet rs, TableSchema ts) throws SQLException {
        List<JsonObject> list = new ArrayList<>();
        while (rs.next()) {
            list.add(mapRow(columnNames, rs, ts));
        }
        return list;
    }

    /**
     * Reads column i from position i+1, so columnNames must be in the same order as the SELECT
     * list. Each name must exist in ts.
     */
    private JsonObject mapRow(List<String> columnNames, ResultSet rs, TableSchema ts) throws SQLException {
        JsonObject one = new JsonObject();
        //mysql从1开始计数
        for (int i = 0; i < columnNames.size(); i++) {
            String column = columnNames.get(i);
            setColumnValue(one, column, ts.getColumn(column).getType(), rs, i + 1);
        }
        return one;
    }

    /**
     * Writes one column into the row object under its camel-cased name. The schema type code
     * chooses the ResultSet getter and how an empty value is treated.
     */
    private void setColumnValue(JsonObject one,
                                String column,//字段名称
                                int type,//字段类型
                                ResultSet rs,
                                int index
    ) throws SQLException {
        String columnCamel = StringKit.toCamelCase(column);
        switch (type) {
            // For these codes, an SQL NULL is read by getInt as 0, so the key is always present.
            case 1:
            case 14:
                one.addProperty(columnCamel, rs.getInt(index));
                break;
            case 2:
            case 4:
            case 5:
            case 8:
            case 9:
            case 10:
            case 11:
                String v = rs.getString(index);
                // For the string codes, null or empty text leaves the key out of the object
                // altogether.
                if (!Strings.isNullOrEmpty(v)) {
                    one.addProperty(columnCamel, v);
                }
                break;
            case 3:
                one.addProperty(columnCamel, rs.getFloat(index));
                break;
            // For these codes the value is read with getLong, so NULL becomes 0 here as well.
            case 6:
            case 7:
            case 13:
            case 16:
                one.addProperty(columnCamel, rs.getLong(index));
                break;
            // Stored text is parsed into a JSON element. If parsing fails, a message naming the
            // field is logged and printed, and the same exception is then rethrown.
            case 12:
                try {
                    String value = rs.getString(index);
                    if (StringKit.isNotEmpty(value)) {
                        one.add(columnCamel, JsonKit.parse(value));
                    }
                } catch (Exception e) {
                    String tips = "\u8868" + columnCamel + "\u5b57\u6bb5\u7c7b\u578b\u4e0d\u662fjson\u7c7b\u578b\uff0c\u53ef\u80fd\u662flist\u7c7b\u578b\uff0c\u8bf7\u786e\u8ba4";
                    LOG.error(tips);
                    System.out.println(tips);
                    throw e;
                }
                break;
            // Like the case above, but the text must parse as a JSON array.
            case 15:
                try {
                    String value = rs.getString(index);
                    if (StringKit.isNotEmpty(value)) {
                        one.add(columnCamel, JsonKit.parseAsArray(value));
                    }
                } catch (Exception e) {
                    String tips = "\u8868" + columnCamel + "\u5b57\u6bb5\u7c7b\u578b\u4e0d\u662flist\u7c7b\u578b\uff0c\u53ef\u80fd\u662fjson\u7c7b\u578b\uff0c\u8bf7\u786e\u8ba4";
                    LOG.error(tips);
                    System.out.println(tips);
                    throw e;
                }
                break;
            default:
                // Any other code is added as a string. A NULL column is still added, with no
                // value.
                one.addProperty(columnCamel, rs.getString(index));
                break;
        }
    }

    /**
     * Names starting with ZEN_PREFIX are used as they stand, and any other name gets the current
     * app key and an underscore in front. With app key "shop", "order" becomes "shop_order".
     */
    public static String tableName(String table) {
        if (table.startsWith(ZEN_PREFIX)){
            return table;
        }
        return AppConfig.getAppKey() + "_" + table;
    }

    /**
     * Backticks and joins the output columns, or selects every column with "*" when the API lists
     * no outputs.
     */
    private String selectColumns(ApiSchema api) {
        List<String> outputs = api.getOutputs();
        if (outputs.isEmpty()) {
            return "*";
        }
        return "`" + Joiner.on("`,`").join(outputs) + "`";
    }

}
