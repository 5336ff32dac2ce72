package com.velsavan;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velsavan.domain.api.ApiSchema;
import com.velsavan.kit.JsonKit;
import com.velsavan.processor.QueryEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * A facade over one QueryEngine that is created per instance and shared by all calls on it.
 */
public class ZenEngine {

    private final QueryEngine engine;

    public ZenEngine() {
        this.engine = new QueryEngine();
    }

    /**
     * 执行查询
     *
     * @param schema  zenPath
     * @param zenData 当前的request请求对象
     * @return 查询结果
     */
    public ZenResult execute(ApiSchema schema, ZenData zenData) {
        return engine.execute(schema, zenData);
    }

    /**
     * 根据ID获得
     *
     * @param table 表名
     * @param id    ID
     * @return 返回结果
     */
    @Deprecated
    public JsonObject get(String table, String id) {
        return engine.queryOne(table, id);
    }

    /**
     * 根据ID获得Entity对象
     * @param table 表名
     * @param id ID
     * @param clazz 指定的对象
     * @return 返回结果
     * @param <T> 对象类型
     */
    public <T> T getEntity(String table, String id, Class<T> clazz) {
        // Returns null when no row is found for the id.
        JsonObject jsonObject = engine.queryOne(table, id);
        if (jsonObject == null) {
            return null;
        }
        return JsonKit.parse(jsonObject, clazz);
    }

    /**
     * 根据ID查询数据
     * @param table table
     * @param ids ids
     * @param clazz clazz
     * @return 返回结果
     * @param <T> clazz
     */
    public <T> List<T> selectEntityByIds(String table, List<String> ids, Class<T> clazz) {
        // Returns null when the engine does. Null entries are skipped, so the list can be shorter
        // than ids.
        List<JsonObject> list = engine.queryList(table, ids);
        if (list == null) {
            return null;
        }
        List<T> data = new ArrayList<>();
        for (JsonElement datum : list) {
            if (datum != null) {
                data.add(JsonKit.parse(datum, clazz));
            }
        }
        return data;
    }

    /**
     * 根据ID获得
     * @param table table 表名
     * @param ids  数据
     * @return 返回结果
     */
    public List<JsonObject> selectByIds(String table, List<String> ids) {
        return engine.queryList(table, ids);
    }

    /**
     * 执行引擎查询
     *
     * @param uri     zenPath的地址（相对路径）
     * @param zenData 当前的数据
     * @return 查询结果
     */
    public ZenResult execute(String uri, ZenData zenData) {
        return engine.executeByPath(uri, zenData);
    }

}
