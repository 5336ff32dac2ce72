/*
 * Reserved field keys, such as autoid, uid and date, kept as constants alongside two numeric mode
 * values.
 */
package com.velsavan.constant;

/**
 * Reserved field key
 */
public interface ReservedField {

    public static final int MODE_ONE = 1;

    public static final int MODE_TWO = 2;

    String AUTOID_KEY = "autoid";

    String UID_KEY = "uid";

    String LONGID_KEY = "longid";

    String CURRENT_KEY = "current";

    String DATE_KEY = "date";

    String APP_KEY = "app";
}
