/*
 * Carries the note of a report event; Lombok's Data generates its getter and setter.
 */
package com.example.demo;

import lombok.Data;

@Data
public class ReportModel {
    private String note;
}
