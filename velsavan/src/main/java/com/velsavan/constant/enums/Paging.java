/*
 * Query parameter names and limits for paging: page defaults to 0 and pageSize to 20, with a cap
 * constant of 100.
 */
package com.velsavan.constant.enums;

/**
 * Pagination related constants
 */
public interface Paging {

    public static final String PAGE_PARAM = "page";

    public static final String PAGE_SIZE_PARAM = "pageSize";

    public static final int DEFAULT_PAGE = 0;

    public static final int DEFAULT_PAGE_SIZE = 20;

    public static final int MAX_PAGE_SIZE = 100;
}
