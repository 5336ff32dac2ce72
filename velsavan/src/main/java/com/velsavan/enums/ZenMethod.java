/*
 * HTTP method names plus JSONP and ALL, each holding its uppercase name as a string.
 */
package com.velsavan.enums;

public enum ZenMethod {
    GET("GET"),
    POST("POST"),
    PUT("PUT"),
    DELETE("DELETE"),
    OPTIONS("OPTIONS"),
    PATCH("PATCH"),
    JSONP("JSONP"),
    ALL("ALL")
    ;
    private final String value;
    ZenMethod(String value) {
        this.value = value;
    }
    public static ZenMethod getMethod(String code){
        for(ZenMethod method : ZenMethod.values())
            if(method.getValue().equals(code))
                return method;
        // Matching is exact and case-sensitive, so "get" or null yields null.
        return null;
    }
    /**
     * Overloads rather than overrides Object.equals, so it runs only when the argument's static
     * type is String.
     */
    public boolean equals(String name){
        return value.equals(name);
    }

    public String getValue() {
        return value;
    }
}
