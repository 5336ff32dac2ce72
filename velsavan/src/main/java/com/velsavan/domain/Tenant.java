/*
 * Holds a tenant's identity, tag and string config map, with tag checks delegated to TagKit and
 * settings read by key through config().
 */
package com.velsavan.domain;

import com.google.common.base.Strings;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.TagKit;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@EqualsAndHashCode(callSuper = true)
@Data
@ToString
public class Tenant extends App implements Serializable {
    private String id;
    private String domain;
    private String name;
    private String app;
    private Long tag;
    private Map<String, String> configs;

    public Tenant() {
    }

    public boolean expire() {
        // A tenant counts as expired when tag 1 is contained in its tag.
        return TagKit.contain(this.tag, 1);
    }

    public Tenant(String json) {
        this.configs = new HashMap<>();
        // Null or empty JSON leaves an empty config map instead of parsing.
        if (Strings.isNullOrEmpty(json)) {
            return;
        }
        Map<String, Object> parsedConfigs = JsonKit.parseAsMap(json);
        for (String key : parsedConfigs.keySet()) {
            // Every parsed value is stored in its toString form, so numbers and nested objects
            // become strings.
            this.configs.put(key, parsedConfigs.get(key).toString());
        }

    }

    public boolean containTag(int tag) {
        return TagKit.contain(this.tag, tag);
    }

    public String config(String key) {
        return configs.get(key);
    }

}
