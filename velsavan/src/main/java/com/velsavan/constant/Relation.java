/*
 * The two ways a condition group combines its children; MongoQueryBuilder compares them
 * case-sensitively.
 */
package com.velsavan.constant;

public interface Relation {

    public static final String AND_RELATE = "AND";

    public static final String OR_RELATE = "OR";

}
