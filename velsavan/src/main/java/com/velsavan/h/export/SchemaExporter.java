/*
 * Exports an app's stored metadata into JSON files under the module's src/main/resources/config
 * directory. exportConfig first loads settings from a fixed properties file and initializes
 * database connections, then reads the app's table and API definitions from the thor_table and
 * thor_api rows. Each API is pruned against its table's columns by filterSchema and pruneWheres
 * before being written to a file named after it, inside a directory named by its type. Menus and a
 * time-based tag are written last.
 */
package com.velsavan.h.export;

import com.google.common.base.Strings;
import com.google.gson.reflect.TypeToken;
import com.velsavan.dao.DbConnection;
import com.velsavan.config.AppConfig;
import com.velsavan.dao.MenuDao;
import com.velsavan.domain.api.ApiSchema;
import com.velsavan.domain.api.JoinSchema;
import com.velsavan.domain.api.Parameter;
import com.velsavan.domain.api.Where;
import com.velsavan.domain.model.Column;
import com.velsavan.domain.model.Index;
import com.velsavan.domain.model.Order;
import com.velsavan.domain.model.TableSchema;
import com.velsavan.kit.DateKit;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class SchemaExporter {

    /**
     * The app name is the last dot segment of group: "com.velsavan.shop" gives "shop". Nothing is
     * written when the config cannot be loaded.
     */
    public static void exportConfig(File model, String group) {
        String[] groups = group.split("\\.");
        String app = groups[groups.length-1];

        // The queries below depend on the data sources set up inside loadConfig, so it must run
        // before any of them.
        if (!loadConfig()) {
            return;
        }

        // mkdir creates only the last directory level, so model/src/main/resources must already
        // exist for the writes below to succeed.
        File dir = new File(model, "src/main/resources/config");
        if (!dir.exists()) {
            dir.mkdir();
        }

        // Tables are written in full, before any pruning, to the file named tables; an IOException
        // is printed and the export carries on with the next file.
        List<TableSchema> tables = loadTables(app);
        File file = new File(dir, "tables");
        try (FileWriter writer = new FileWriter(file)) {
            String text = JsonKit.stringify(tables);
            writer.write(text);
        } catch (IOException e) {
            e.printStackTrace();
        }

        List<ApiSchema> apis = loadApis(app);
        apis.forEach(api -> {
            // The type directory is created even when filterSchema then finds no matching table
            // and no file is written.
            File typeDir = new File(dir, api.getType());
            if (!typeDir.exists()) {
                typeDir.mkdir();
            }
            String text = filterSchema(api, tables, app);
            if (text == null) {
                return;
            }
            File apiFile = new File(typeDir, api.getName());
            try (FileWriter writer = new FileWriter(apiFile)) {
                writer.write(text);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });

        // Menus come from MenuDao for the same app and are written unchanged as JSON.
        List<?> menus = MenuDao.getInstance().listMenus(app);
        File menuFile = new File(dir, "menus");
        try (FileWriter writer = new FileWriter(menuFile)) {
            String text = JsonKit.stringify(menus);
            writer.write(text);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Map<String, String> obj = new HashMap<>();
        // The tag comes from the current time with pattern yyMMddHH, so exports within the same
        // hour get the same tag.
        obj.put("tag", DateKit.toString(new Date(), "yyMMddHH"));
        File appFile = new File(dir, "app");
        try (FileWriter writer = new FileWriter(appFile)) {
            String text = JsonKit.stringify(obj);
            writer.write(text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Removes outputs, params, order and where columns that the table does not have
    private static String filterSchema(ApiSchema api, List<TableSchema> tables, String app) {
        // Lists are edited in place on the ApiSchema, which is then serialized; a null return
        // means no table in the list has the API's table name.
        String table = api.getTable();
        for (TableSchema schema : tables) {
            if (schema.getName().equals(table)) {
                boolean modify = false;
                List<String> outputs = api.getOutputs();
                int outCount = 0;
                if (outputs != null) {
                    outCount = outputs.size();
                    // Removing at i and stepping i back keeps the next element from being skipped:
                    // outputs [a, x, b] with x missing removes x at i=1, i returns to 1 and reads
                    // b, and outCount drops from 3 to 2.
                    for (int i = 0; i < outCount; ++i) {
                        if (schema.emptyColumn(outputs.get(i))) {
                            outputs.remove(i--);
                            --outCount;
                            modify = true;
                        }
                    }
                }
                List<Parameter> params = api.getParams();
                int paramCount = 0;
                if (params != null) {
                    paramCount = params.size();
                    for (int i = 0; i < paramCount; ++i) {
                        if (schema.emptyColumn(params.get(i).getName())) {
                            params.remove(i--);
                            --paramCount;
                            modify = true;
                        }
                    }
                }
                Order order = api.getOrder();
                // A sort column the table lacks clears the whole order rather than leaving an
                // invalid one.
                if (order != null && schema.emptyColumn(order.getName())) {
                    api.setOrder(null);
                    modify = true;
                }
                Where where = api.getWhere();
                if (where != null) {
                    pruneWheres(where.getExprs(), schema, modify);
                }
                return JsonKit.stringify(api);
            }
        }
        return null;
    }

    /**
     * Recurses into nested groups (entries with their own exprs list) and drops leaf conditions
     * whose non-empty column is not in the table; a group emptied this way stays in place, and a
     * leaf without a column is kept.
     */
    private static void pruneWheres(List<Where> exprs, TableSchema schema, boolean modify) {
        if (exprs == null) {
            return;
        }
        int count = exprs.size();
        for (int i = 0; i < count; ++i) {
            Where sub = exprs.get(i);
            if (sub.getExprs() != null) {
                pruneWheres(sub.getExprs(), schema, modify);
            } else {
                String column = sub.getColumn();
                if (StringKit.isNotEmpty(column) && schema.emptyColumn(column)) {
                    exprs.remove(i--);
                    --count;
                    modify = true;
                }
            }
        }
    }

    /**
     * Returns false when the file is missing or cannot be read; otherwise every property is copied
     * into AppConfig as strings before data sources are initialized, so the connections can use
     * those settings.
     */
    private static boolean loadConfig() {
        Properties properties = new Properties();
        File file = new File("/etc/zeto/zen.properties");
        if (!file.exists()) {
            return false;
        }
        try (InputStream inputStream = new FileInputStream(file);
             InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            properties.load(reader);
            properties.forEach((k, v) ->
                    AppConfig.putSetting(k.toString(), v.toString())
            );
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        DbConnection.initDataSources();
        return true;
    }

    private static List<TableSchema> loadTables(String app) {
        List<TableSchema> tables = new ArrayList<>();
        final String sql = "SELECT `columns`,`indices`,`name` FROM `thor_table` WHERE `app`=?";
        // The connection is closed by try-with-resources; a SQLException stops the export as an
        // unchecked exception.
        try (DbConnection conn = new DbConnection()) {
            PreparedStatement stmt = conn.prepare(sql);
            stmt.setString(1, app);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                String name = rs.getString(3);
                // Tables whose names start with zen are left out of the export.
                if (name.startsWith("zen")) {
                    continue;
                }
                TableSchema table = new TableSchema();
                String columns = rs.getString(1);
                String indices = rs.getString(2);
                table.setName(name);
                // Null or empty JSON leaves columns or indices unset on the schema.
                if (!Strings.isNullOrEmpty(columns)) {
                    table.setColumns(
                            JsonKit.parse(columns, new TypeToken<List<Column>>(){}.getType())
                    );
                }
                if (!Strings.isNullOrEmpty(indices)) {
                    table.setIndices(
                            JsonKit.parse(indices, new TypeToken<List<Index>>(){}.getType())
                    );
                }
                tables.add(table);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return tables;
    }

    private static List<ApiSchema> loadApis(String app) {
        List<ApiSchema> apis = new ArrayList<>();
        final String sql = "SELECT `content`,`table_name`,`type` FROM `thor_api` WHERE `app`=?";
        try (DbConnection conn = new DbConnection()) {
            PreparedStatement stmt = conn.prepare(sql);
            stmt.setString(1, app);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                ApiSchema schema;
                // The type column picks the target class: join rows parse as JoinSchema, others as
                // ApiSchema; content that parses to null is skipped.
                if ("join".equals(rs.getString(3))) {
                     schema = JsonKit.parse(rs.getString(1), JoinSchema.class);
                } else {
                     schema = JsonKit.parse(rs.getString(1), ApiSchema.class);
                }
                if (schema == null) {
                    continue;
                }
                // The table name is taken from its own column, overriding any table value inside
                // the content JSON.
                schema.setTable(rs.getString(2));
                apis.add(schema);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return apis;
    }

    /**
     * Overwrites the stored content of the thor_api rows matched by app, name and type; SQL errors
     * are rethrown unchecked.
     */
    private static void updateApiContent(String content, ApiSchema api, String app) {
        List<Object> args = new ArrayList<>();
        final String sql = "UPDATE `thor_api` SET `content`=? WHERE `app`=? AND `name`=? AND `type`=?";
        try (DbConnection conn = new DbConnection()) {
            PreparedStatement stmt = conn.prepare(sql);
            stmt.setString(1, content);
            stmt.setString(2, app);
            stmt.setString(3, api.getName());
            stmt.setString(4, api.getType());
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

}
