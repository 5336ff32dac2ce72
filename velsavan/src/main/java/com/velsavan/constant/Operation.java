/*
 * Operation names for the data API. Each one matches a method name: select, get, list, join, count
 * and sum in DataAccess, and put, patch and delete in ApiHandler.
 */
package com.velsavan.constant;

/**
 * Api 接口中的方法名字
 */
public interface Operation {

    public static final String OP_SELECT = "select";

    public static final String OP_GET = "get";

    public static final String OP_PUT = "put";

    public static final String OP_PATCH = "patch";

    public static final String OP_DELETE = "delete";

    public static final String OP_COUNT = "count";

    public static final String OP_LIST = "list";

    public static final String OP_JOIN = "join";

    public static final String OP_SUM = "sum";
}
