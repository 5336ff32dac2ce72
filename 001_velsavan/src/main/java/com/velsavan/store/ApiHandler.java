package com.velsavan.store;

import com.velsavan.ZenData;
import com.velsavan.ZenResult;
import com.velsavan.domain.api.ApiSchema;

/**
 * Subset of DataAccess covering get, put and patch.
 */
public interface ApiHandler {

    public ZenResult get(ApiSchema apiSchema, ZenData params);

    public ZenResult put(ApiSchema apiSchema, ZenData params);

    public ZenResult patch(ApiSchema apiSchema, ZenData params);

}
