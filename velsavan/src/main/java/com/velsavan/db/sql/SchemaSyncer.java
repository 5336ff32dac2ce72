/*
 * Brings the database tables in line with the configured table schemas by producing MySQL DDL
 * text. generateSql merges the app's schemas, keyed with the app key prefix, with three built-in
 * schemas parsed from JSON. It then lists the existing tables with show tables. Each missing table
 * gets a CREATE TABLE, and each existing one is compared column by column through desc to produce
 * ADD COLUMN or CHANGE COLUMN statements. Every statement passes through appendSql, which collects
 * it in the shared buffer and can also run it at once.
 */
package com.velsavan.db.sql;

import com.google.common.base.Joiner;
import com.velsavan.config.AppConfig;
import com.velsavan.constant.enums.ColumnType;
import com.velsavan.data.value.ColumnValueConverter;
import com.velsavan.dao.DbConnection;
import com.velsavan.domain.model.Column;
import com.velsavan.domain.model.TableSchema;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 同步表结构
 */
public class SchemaSyncer {
    /**
     * Built-in schemas are kept as JSON text in the TableSchema shape. They are parsed again on
     * every generateSql call and keep their own names, with no app key prefix.
     */
    private static final List<String> builtinTables = new ArrayList<String>() {{
        add("{\"name\":\"zen_user\",\"columns\":[{\"name\":\"id\",\"describe\":\"编号\",\"type\":5,\"required\":false,\"defaultValue\":\"\",\"length\":24},{\"name\":\"app_id\",\"describe\":\"所属应用\",\"type\":5,\"required\":false,\"defaultValue\":\"\"},{\"name\":\"username\",\"describe\":\"用户名\",\"type\":2,\"required\":false,\"defaultValue\":\"\",\"length\":20},{\"name\":\"mobile\",\"describe\":\"手机号码\",\"type\":2,\"required\":false,\"defaultValue\":\"\",\"length\":18},{\"name\":\"pwd\",\"describe\":\"账户密码\",\"type\":2,\"required\":false,\"defaultValue\":\"\",\"length\":300},{\"name\":\"nick\",\"describe\":\"昵称\",\"type\":2,\"required\":false,\"defaultValue\":\"\",\"length\":100},{\"name\":\"tag\",\"describe\":\"用户标签\",\"type\":1,\"required\":false,\"defaultValue\":\"\",\"length\":11},{\"name\":\"from\",\"describe\":\"用户来源\",\"type\":2,\"required\":false,\"defaultValue\":\"\",\"length\":10},{\"name\":\"avatar\",\"describe\":\"用户头像\",\"type\":2,\"required\":false,\"defaultValue\":\"\",\"length\":200},{\"name\":\"union_id\",\"describe\":\"平台ID\",\"type\":2,\"required\":false,\"defaultValue\":\"\",\"length\":100},{\"name\":\"open_id\",\"describe\":\"开放平台ID\",\"type\":2,\"required\":false,\"defaultValue\":\"\",\"length\":100},{\"name\":\"email\",\"describe\":\"联系邮箱\",\"type\":2,\"required\":false,\"defaultValue\":\"\",\"length\":30},{\"name\":\"create_gmt\",\"describe\":\"创建时间\",\"type\":6,\"required\":false,\"defaultValue\":\"\",\"length\":0},{\"name\":\"update_gmt\",\"describe\":\"更新时间\",\"type\":6,\"required\":false,\"defaultValue\":\"\",\"length\":0},{\"name\":\"meta\",\"describe\":\"标记信息\",\"type\":12,\"required\":false,\"defaultValue\":\"\"}]}");
        add("{\"name\":\"zen_token\",\"columns\":[{\"name\":\"id\",\"describe\":\"编号\",\"type\":2,\"required\":false,\"defaultValue\":\"\",\"length\":128},{\"name\":\"platform\",\"describe\":\"平台\",\"type\":1,\"required\":false,\"defaultValue\":\"\"},{\"name\":\"expiretime\",\"describe\":\"超时时间\",\"type\":6,\"required\":false,\"defaultValue\":\"\",\"length\":20},{\"name\":\"uid\",\"describe\":\"用户编号\",\"type\":5,\"required\":false,\"defaultValue\":\"\"},{\"name\":\"create_gmt\",\"describe\":\"创建时间\",\"type\":6,\"required\":false,\"defaultValue\":\"\",\"length\":0},{\"name\":\"update_gmt\",\"describe\":\"更新时间\",\"type\":6,\"required\":false,\"defaultValue\":\"\",\"length\":0}]}");
        add("{\"name\":\"zen_config\",\"columns\":[{\"name\":\"name\",\"describe\":\"配置名称\",\"type\":2,\"required\":false,\"defaultValue\":\"\",\"length\":20},{\"name\":\"content\",\"describe\":\"配置内容\",\"type\":12,\"required\":false,\"defaultValue\":\"\"},{\"name\":\"app\",\"describe\":\"所属应用\",\"type\":2,\"required\":false,\"defaultValue\":\"\",\"length\":20},{\"name\":\"create_gmt\",\"describe\":\"创建时间\",\"type\":6,\"required\":false,\"defaultValue\":\"\",\"length\":0},{\"name\":\"update_gmt\",\"describe\":\"更新时间\",\"type\":6,\"required\":false,\"defaultValue\":\"\",\"length\":0}]}");
    }};

    private static final Logger LOG = LoggerFactory.getLogger(SchemaSyncer.class);

    /**
     * Holds the DDL from the current generateSql call and is replaced at the start of each call,
     * so calls on one instance must not overlap. appendSql relies on generateSql having set it
     * first.
     */
    private StringBuilder sqlBuffer;
    /**
     * Set by generateSql and read by appendSql; when false, the statements are only returned as
     * text.
     */
    private boolean executeEnabled = false;

    /**
     * execute must be non-null because it is unboxed. When it is true, each statement is also
     * executed as soon as it is produced. App tables are keyed as appKey_name, so app key "demo"
     * and table "order" give "demo_order". Built-in tables are put in afterwards and replace any
     * app entry with the same key. HashMap order makes the statement order unspecified.
     */
    public String generateSql(Boolean execute) {
        executeEnabled = execute;

        Map<String, TableSchema> tables = AppConfig.getTableSchemas();
        Map<String, TableSchema> all = new HashMap<>();
        tables.forEach((k, v) -> {
            all.put(AppConfig.getAppKey() + "_" + k, v);
        });
        builtinTables.forEach((t) -> {
            TableSchema schema = JsonKit.parse(t, TableSchema.class);
            all.put(schema.getName(), schema);
        });

        sqlBuffer = new StringBuilder();
        // If show tables fails, this list comes back empty, so every schema is treated as missing
        // and gets a CREATE TABLE statement.
        List<String> existingTables = showTables();
        for (String k : all.keySet()) {
            boolean isMissing = true;
            TableSchema schema = all.get(k);
            for (String v : existingTables) {
                // The match also tries the lowercased key, so a key "Demo_Order" matches an
                // existing "demo_order". An existing name with capitals matches only on exact
                // equality.
                if (k.equals(v) || k.toLowerCase().equals(v)) {
                    isMissing = false;
                    break;
                }
            }
            if (isMissing) {
                createTable(k, schema);
            } else {
                alterTable(k, schema);
            }
        }
        return sqlBuffer.toString();
    }

    private void createTable(String tableName, TableSchema table) {
        List<String> columns = new ArrayList<>();

        // A null or empty name, or a schema without a column list, produces no statement at all.
        if (StringKit.isEmpty(tableName) || table.getColumns() == null) {
            return;
        }

        for (Column column : table.getColumns()) {
            // Each definition is the backtick-quoted name, followed directly by the SQL type from
            // ColumnValueConverter and then the column's default value text.
            columns.add("`" + column.getName() + "`" + ColumnValueConverter.toSqlType(column) + column.getDefaultValue());
        }

        // The primary key clause is added only when table.emptyColumn("id") returns false, and it
        // goes last in the column list.
        if (!table.emptyColumn("id")) {
            columns.add("PRIMARY KEY (id)");
        }
        appendSql("CREATE TABLE `" + tableName +
                "`(" + Joiner.on(',').join(columns) +
                ") DEFAULT CHARSET=utf8mb4 COLLATE utf8mb4_unicode_ci; ");
    }

    private void alterTable(String tableName, TableSchema table) {
        // null means desc failed, and returning here keeps the table unchanged.
        List<ColumnInfo> columnInfos = describeColumns(tableName);
        if (columnInfos == null) {
            return;
        }

        for (Column column : table.getColumns()) {
            // 0: 字段不存在，1: 类型不一致，2: 无需修改
            int state = 0;
            for (ColumnInfo info : columnInfos) {
                // Names must match exactly, case included, so a database column "Name" against a
                // schema column "name" counts as missing and gets an ADD COLUMN.
                if (!info.getName().equals(column.getName())) {
                    continue;
                }
                // 整型字段不做修改
                if (column.getType() == ColumnType.Integer.getCode()) {
                    state = 2;
                } else if (info.getType().equals(ColumnValueConverter.toSqlType(column))) {
                    state = 2;
                } else {
                    state = 1;
                }
                break;
            }
            // State 2 covers both an integer column found in the table and a column whose type
            // already matches, so neither produces a statement.
            if (state == 2) {
                continue;
            }
            if (state == 0) {
                // 新增字段
                appendSql("ALTER TABLE `" + tableName + "` ADD COLUMN `" +
                        column.getName() + "` " + ColumnValueConverter.toSqlType(column) + column.getDefaultValue() + ";");
            }
            if (state == 1) {
                // 更新字段
                appendSql("ALTER TABLE `" + tableName + "` CHANGE COLUMN `" +
                        column.getName() + "` `" + column.getName() + "` " + ColumnValueConverter.toSqlType(column) + column.getDefaultValue() + "; ");
            }
        }
    }

    /**
     * The desc result gives the name in column 1, the type in column 2 and the default in column
     * 5. On SQLException the error is logged and null is returned, so alterTable leaves the table
     * alone rather than treat every column as new.
     */
    private List<ColumnInfo> describeColumns(String tableName) {
        List<ColumnInfo> columnInfos = new ArrayList<>();
        String sql = "desc `" + tableName + "`";

        try (DbConnection connect = new DbConnection()) {
            ResultSet res = connect.prepare(sql).executeQuery();
            while (res.next()) {
                // 字段名、数据类型、是否null、是否主键、默认值、扩展信息（如自增加id、时间戳等）
                ColumnInfo columnInfo = new ColumnInfo();
                // Names are trimmed so they compare exactly with the schema's column names in
                // alterTable.
                columnInfo.setName(res.getString(1).trim());
                columnInfo.setType(res.getString(2).toLowerCase().trim());
                columnInfo.setDefaultValue(res.getString(5));
                columnInfos.add(columnInfo);
            }
        } catch (SQLException e) {
            SchemaSyncer.LOG.error("", e);
            return null;
        }
        return columnInfos;
    }

    private void appendSql(String sql) {
        // The statement is buffered before it is executed, so it appears in the returned text even
        // if running it fails.
        sqlBuffer.append(sql);
        // 执行SQL
        if (executeEnabled) {
            // Each statement opens and closes its own connection. A failure is logged and later
            // statements still run, while earlier ones stay applied.
            try (DbConnection conn = new DbConnection()) {
                conn.prepare(sql).execute();
            } catch (SQLException e) {
                LOG.error("", e);
            }
        }
    }

    /**
     * 显示所有表
     */
    private List<String> showTables() {
        List<String> tables = new ArrayList<>();
        String sql = "show tables;";

        try (DbConnection conn = new DbConnection()) {
            ResultSet res = conn.prepare(sql).executeQuery();
            while (res.next()) {
                // Only the first result column is read, since it holds the table name.
                tables.add(res.getString(1).trim());
            }
        } catch (SQLException e) {
            // The error is logged, and the names read before the failure are still returned.
            SchemaSyncer.LOG.error("", e);
        }
        return tables;
    }
}
