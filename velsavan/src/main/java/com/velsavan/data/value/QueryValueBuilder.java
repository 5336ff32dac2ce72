/*
 * Collects the runtime values that function parameters and query or delete conditions need,
 * reading each from a ZenData. buildParameterValues pairs each configured parameter with its
 * value. buildWhereValue walks a Where tree recursively, resolving each leaf's column against the
 * TableSchema and carrying its snake-case name, value, column type and Operator into a WhereValue
 * tree. Branches that end up empty are pruned, so a null result can come from a missing Where, an
 * unknown column or an emptied group.
 */
package com.velsavan.data.value;

import com.velsavan.ZenData;
import com.velsavan.constant.enums.Operator;
import com.velsavan.domain.api.Parameter;
import com.velsavan.domain.api.ParameterValue;
import com.velsavan.domain.api.Where;
import com.velsavan.domain.api.WhereValue;
import com.velsavan.domain.model.Column;
import com.velsavan.domain.model.TableSchema;
import com.velsavan.kit.StringKit;

import java.util.ArrayList;
import java.util.List;

/**
 * 构建查询条件和函数参数的值
 *
 */
public class QueryValueBuilder {


    /**
     * 构建函数参数值数组
     *
     * @param params 函数参数配置
     * @param data   命令的具体值
     * @return 函数参数的值
     */
    public static List<ParameterValue> buildParameterValues(List<Parameter> params, ZenData data){
        // No parameters gives null rather than an empty list. Parameters whose values are all null
        // give an empty list instead.
        if(params==null || params.isEmpty()){
            return null;
        }
        List<ParameterValue> parameterValues = new ArrayList<>();
        for(Parameter parameter : params){
            // Parameters with no value in data are left out, so the result can be shorter than
            // params while keeping their order.
            Object value = data.get(parameter);
            if(value==null){
                continue;
            }
            ParameterValue parameterValue = new ParameterValue();
            parameterValue.setName(parameter.getName());
            parameterValue.setValue(value);
            parameterValues.add(parameterValue);
        }
        return parameterValues;
    }
    /**
     * 构建查询删除条件的数据
     *
     * @param where  条件对象
     * @param data   查询或删除命令的具体值
     * @param schema 数据表对象
     * @return 查询或删除条件的值
     */
    public static WhereValue buildWhereValue(Where where, ZenData data, TableSchema schema) {
        return buildWhereValue(where, data, schema, false);
    }


    /**
     * 构建查询删除条件的数据
     *
     * @param where       条件对象
     * @param data        查询或删除命令的具体值
     * @param schema      数据表对象
     * @param ignoreEmpty 是否忽略空值
     * @return 查询或删除条件的值
     */
    public static WhereValue buildWhereValue(Where where, ZenData data, TableSchema schema, boolean ignoreEmpty) {
        if (where == null) {
            return null;
        }
        // A Where with exprs is a group. Its children are built with the same ignoreEmpty flag and
        // joined by its relate value, and the group's own leaf fields are not read.
        if (where.getExprs() != null) {
            List<WhereValue> children = new ArrayList<>();
            for (Where item : where.getExprs()) {
                WhereValue value = buildWhereValue(item, data, schema, ignoreEmpty);
                if (value != null) {
                    children.add(value);
                }
            }
            // A group whose children all came back null disappears too, so pruning carries up
            // through nested groups.
            if (children.isEmpty()) {
                return null;
            }
            WhereValue whereValue = new WhereValue();
            whereValue.setChildren(children);
            whereValue.setRelate(where.getRelate());
            return whereValue;
        }
        // A leaf naming a column absent from the schema is dropped instead of failing.
        Column column = schema.getColumn(where.getColumn());
        if (column == null) {
            return null;
        }

        Object value = data.get(where, column);
        // Only with ignoreEmpty is an empty value dropped. The three-argument overload passes
        // false, so empty values are kept as part of the condition.
        if (StringKit.isEmpty(value)&& ignoreEmpty) {
            return null;
        }
        WhereValue whereValue = new WhereValue();
        // The condition carries the column name in snake case and the operator resolved from its
        // code by Operator.fromCode.
        whereValue.setName(StringKit.toSnakeName(where.getColumn()));
        whereValue.setValue(value);
        whereValue.setType(column.getType());
        whereValue.setOperator(Operator.fromCode(where.getOperator()));
        return whereValue;
    }
}
