package com.velsavan.store;

import com.velsavan.ZenData;
import com.velsavan.ZenResult;
import com.velsavan.domain.api.ApiSchema;

/**
 * The writer of the data API: put inserts, patch updates, delete deletes.
 */
public interface ApiHandler {

    public ZenResult delete(ApiSchema apiSchema, ZenData params);

    public ZenResult put(ApiSchema apiSchema, ZenData params);

    public ZenResult patch(ApiSchema apiSchema, ZenData params);

}
