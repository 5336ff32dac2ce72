/*
 * Column names; MongoQueryBuilder maps the "id" field to Mongo's "_id".
 */
package com.velsavan.constant;

public interface SystemColumn {

    public static final String MONGO_ID_FIELD = "_id";

    public static final String ID_FIELD = "id";

    public static final String UPDATE_GMT_FIELD = "update_gmt";
}
