/*
 * Read side of the data API, alongside ApiHandler's writers. It offers lookups by table type and
 * one or more ids, plus get, list, select, join, count and sum, which are driven by a schema and
 * request parameters. count returns a bare number; the others return a ZenResult.
 */
package com.velsavan.store;

import com.google.gson.JsonObject;
import com.velsavan.ZenData;
import com.velsavan.ZenResult;
import com.velsavan.domain.api.ApiSchema;
import com.velsavan.domain.api.JoinSchema;

import java.util.List;

/**
 * Data access for api schema
 */
public interface DataAccess {

    public JsonObject findByKey(String tableType, String id);

    public ZenResult get(ApiSchema apiSchema, ZenData params);

    public List<JsonObject> findListByKeys(String tableType, List<String> ids);

    public ZenResult join(JoinSchema joinSchema, ZenData params);

    public ZenResult list(ApiSchema apiSchema, ZenData params);

    public ZenResult select(ApiSchema apiSchema, ZenData params);

    public long count(ApiSchema apiSchema, ZenData params);

    public ZenResult sum(ApiSchema apiSchema, ZenData params);
}
