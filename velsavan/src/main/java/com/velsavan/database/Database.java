/*
 * Holds a database's name, description and table schemas as a plain bean whose accessors Lombok
 * generates.
 */
package com.velsavan.database;

import com.velsavan.domain.model.TableSchema;
import lombok.Data;

import java.util.List;

@Data
public class Database {

    /**
     * 名称
     */
    private String name;

    /**
     * 描述
     */
    private String desc;

    /**
     * 表结构
     */
    private List<TableSchema> tableSchemas;


}
