/*
 * Install event payload: admin credentials, a type tag, and the app title and description as JSON.
 */
package com.velsavan.event.model;

import com.google.gson.JsonObject;
import lombok.Data;

@Data
public class DbInitModel {
    private String type;
    private String username;
    private String password;
    private JsonObject app;
}
