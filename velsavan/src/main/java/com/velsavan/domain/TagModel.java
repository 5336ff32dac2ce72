/*
 * Builds a combined tag value from a base value plus a list of tag numbers: add chains calls, and
 * value() sums the base with TagKit.getValue of each listed tag.
 */
package com.velsavan.domain;

import com.velsavan.kit.TagKit;

import java.util.ArrayList;
import java.util.List;

public class TagModel {

    private final List<Integer> tags = new ArrayList<>();
    private long value;

    public TagModel(long value, int tag) {
        this.tags.add(tag);
        this.value = value;
    }

    public TagModel(int tag) {
        this.tags.add(tag);
        this.value = 0;
    }

    public TagModel add(int tag) {
        // Skipping tags already listed or already in the base keeps each added tag counted once in
        // value().
        if (tags.contains(tag) || TagKit.contain(this.value, tag)) {
            return this;
        }
        tags.add(tag);
        return this;
    }

    public long value() {
        long result = value;
        for (Integer tag : tags) {
            result += TagKit.getValue(tag);
        }
        return result;
    }

    public List<Integer> getTags() {
        return tags;
    }
}
