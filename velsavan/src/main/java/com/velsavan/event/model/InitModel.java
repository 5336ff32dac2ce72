/*
 * Startup event payload carrying one Long pid; InitHandler does not read it.
 */
package com.velsavan.event.model;

import lombok.Data;

@Data
public class InitModel {
    private Long pid;
}
