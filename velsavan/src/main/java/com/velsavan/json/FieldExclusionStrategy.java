/*
 * Tells Gson to leave out any field whose name is in the given list, for every class; it never
 * skips a whole class.
 */
package com.velsavan.json;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.util.Arrays;

public class FieldExclusionStrategy implements ExclusionStrategy {

    private final String[] excludedFields;

    public FieldExclusionStrategy(String[] excludedFields) {
        this.excludedFields = excludedFields;
    }

    @Override
    public boolean shouldSkipField(FieldAttributes fieldAttributes) {
        // A null list excludes nothing; matching is exact and case-sensitive, so "Password" does
        // not exclude "password".
        return null != excludedFields && Arrays.stream(excludedFields).anyMatch(s -> fieldAttributes.getName().equals(s));
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
