/*
 * Holds one named, typed value bound into a MySQL statement; the constructor copies the value and
 * the int type code as given and takes the name from the Parameter, converted by
 * StringKit.toSnakeName.
 */
package com.velsavan.api.entity;

import com.velsavan.domain.api.Parameter;
import com.velsavan.kit.StringKit;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@EqualsAndHashCode
public class MysqlParameter {
    private Object value;
    private String name;
    private int type;

    public MysqlParameter(Parameter parameter, Object value, int type) {
        this.setValue(value);
        this.setType(type);
        this.setName(StringKit.toSnakeName(parameter.getName()));
    }

}
