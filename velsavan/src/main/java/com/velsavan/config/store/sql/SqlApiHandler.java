/*
 * Each write method builds one SQL string from the schema's table and the params taken from the
 * request data, then passes it to execute. execute opens a pooled connection, binds the values,
 * runs the statement and answers with the schema's message plus the collected outputs. patch and
 * delete first build a WhereValue and stop with ENGINE_FAIL when it is null.
 */
package com.velsavan.config.store.sql;

import com.velsavan.ZenData;
import com.velsavan.ZenResult;
import com.velsavan.api.entity.MysqlParameter;
import com.velsavan.dao.DbConnection;
import com.velsavan.data.value.QueryValueBuilder;
import com.velsavan.db.sql.SqlBuilder;
import com.velsavan.domain.api.ApiSchema;
import com.velsavan.domain.api.WhereValue;
import com.velsavan.enums.ZenException;
import com.velsavan.mongo.MongoMutationEngine;
import com.velsavan.query.sql.SqlQueryProvider;
import com.velsavan.store.ApiHandler;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The SQL writer of the data API: put inserts the schema's params, patch updates and delete
 * deletes the rows that the schema's where selects. Values are bound as parameters.
 */
public class SqlApiHandler implements ApiHandler {

    @Override
    public ZenResult put(ApiSchema schema, ZenData data) {
        // Each param yields one backticked column and one '?', so the two lists stay equal in
        // length; params name and age give INSERT INTO `t`(`name`,`age`)VALUES(?,?).
        List<MysqlParameter> params = SqlBuilder.buildParams(schema, data);
        List<String> columns = new ArrayList<>();
        List<String> marks = new ArrayList<>();
        for (MysqlParameter param : params) {
            columns.add("`" + param.getName() + "`");
            marks.add("?");
        }
        String sql = "INSERT INTO `" + SqlQueryProvider.tableName(schema.getTable()) + "`(" + String.join(",", columns)
                + ")VALUES(" + String.join(",", marks) + ")";
        return execute(sql, params, null, schema, data);
    }

    @Override
    public ZenResult patch(ApiSchema schema, ZenData data) {
        WhereValue where = QueryValueBuilder.buildWhereValue(schema.getWhere(), data, data.getTableSchema());
        // A missing condition is refused, so an update never reaches every row.
        if (where == null) {
            return ZenResult.fail(ZenException.ENGINE_FAIL);
        }
        List<MysqlParameter> params = SqlBuilder.buildParams(schema, data);
        // Params name and age give SET `name`=?,`age`=?.
        List<String> sets = new ArrayList<>();
        for (MysqlParameter param : params) {
            sets.add("`" + param.getName() + "`=?");
        }
        String sql = "UPDATE `" + SqlQueryProvider.tableName(schema.getTable()) + "` SET " + String.join(",", sets)
                + " WHERE " + SqlBuilder.buildWhere(where);
        // In the text the SET placeholders come before the WHERE ones, and bindParams receives
        // both lists.
        return execute(sql, params, where, schema, data);
    }

    @Override
    public ZenResult delete(ApiSchema schema, ZenData data) {
        WhereValue where = QueryValueBuilder.buildWhereValue(schema.getWhere(), data, data.getTableSchema());
        // Uses the same refusal as patch, so a DELETE never runs without a condition.
        if (where == null) {
            return ZenResult.fail(ZenException.ENGINE_FAIL);
        }
        String sql = "DELETE FROM `" + SqlQueryProvider.tableName(schema.getTable()) + "` WHERE " + SqlBuilder.buildWhere(where);
        // A DELETE has no SET part, so only the where values are bound.
        return execute(sql, null, where, schema, data);
    }

    /**
     * A failed statement gives a failure with the database's message, as the Mongo writer does.
     */
    private ZenResult execute(String sql, List<MysqlParameter> params, WhereValue where, ApiSchema schema, ZenData data) {
        // Closing the connection also closes the prepared statement. With no pool, the constructor
        // throws SQLException, and the catch below turns it into a failure.
        try (DbConnection conn = new DbConnection()) {
            PreparedStatement statement = conn.prepare(sql);
            SqlBuilder.bindParams(statement, params, where);
            statement.executeUpdate();
            // The affected row count is not checked, so an update or delete that matches no row
            // still reports success.
            return ZenResult.success(schema.getMsg()).setData(MongoMutationEngine.collectOutputs(data, schema.getOutputs()));
        } catch (SQLException e) {
            return ZenResult.fail(e.getMessage());
        }
    }
}
