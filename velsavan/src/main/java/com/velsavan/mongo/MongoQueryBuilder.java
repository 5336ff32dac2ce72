package com.velsavan.mongo;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.gt;
import static com.mongodb.client.model.Filters.gte;
import static com.mongodb.client.model.Filters.lt;
import static com.mongodb.client.model.Filters.lte;
import static com.mongodb.client.model.Filters.ne;
import static com.mongodb.client.model.Filters.or;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;
import com.velsavan.constant.Relation;
import com.velsavan.constant.SystemColumn;
import com.velsavan.constant.enums.Operator;
import com.velsavan.domain.api.ParameterValue;
import com.velsavan.domain.api.WhereValue;
import com.velsavan.domain.model.Column;
import com.velsavan.domain.model.Order;
import com.velsavan.domain.model.TableSchema;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.Document;
import org.bson.conversions.Bson;

public class MongoQueryBuilder {

    /**
     * Returns null when there is nothing to sort on, so callers must treat null as no sort. Type 1
     * sorts ascending and any other type, such as 0 or 2, sorts descending; the name goes through
     * StringKit.toMongoName first.
     */
    public static Bson toSort(final Order order) {
        if (order == null || order.getName() == null) {
            return null;
        }

        String columnName = StringKit.toMongoName(order.getName());
        if (order.getType() == 1) {
            return Sorts.ascending(columnName);
        } else {
            return Sorts.descending(columnName);
        }
    }

    /**
     * A node with a non-null children list is a group; any other node is a leaf condition on its
     * own name. Null input yields null.
     */
    public static Bson toFilter(final WhereValue whereValue) {
        if (whereValue == null) {
            return null;
        }
        if (whereValue.getChildren() != null) {
            // With exactly one child, the relate value is ignored and the child's filter is
            // returned unwrapped. A child that is itself a group is built the same way.
            if (whereValue.getChildren().size() == 1) {
                return toFilter(whereValue.getChildren().get(0));
            }

            Bson result = null;

            // Children whose filter comes out null, such as a group with an unmatched relate, are
            // dropped rather than passed to and/or.
            List<Bson> childrenConditions = whereValue
                    .getChildren()
                    .stream()
                    .flatMap(child -> {
                        Bson condition = toFilter(child);
                        return condition != null ? Stream.of(condition) : Stream.empty();
                    })
                    .collect(Collectors.toList());

            // relate must equal "AND" or "OR" exactly, case included. Any other value, such as
            // "and", leaves result null, so the group yields null.
            if (Relation.AND_RELATE.equals(whereValue.getRelate())) {
                result = and(childrenConditions);
            }
            if (Relation.OR_RELATE.equals(whereValue.getRelate())) {
                result = or(childrenConditions);
            }
            return result;
        }

        return MongoQueryBuilder.toCondition(whereValue, whereValue.getName());
    }

    /**
     * Uses the same recursion as toFilter, but writes each leaf field as prefix + "." + name, a
     * dotted path into an embedded document: prefix "addr" and name "city" give "addr.city". The
     * same prefix is passed to every level, not stacked.
     */
    public static Bson toFilterWithPrefix(final WhereValue whereValue, String prefix) {
        if (whereValue == null) {
            return null;
        }
        if (whereValue.getChildren() != null) {
            if (whereValue.getChildren().size() == 1) {
                return toFilterWithPrefix(whereValue.getChildren().get(0), prefix);
            }

            Bson result = null;

            List<Bson> childrenConditions = whereValue
                    .getChildren()
                    .stream()
                    .flatMap(child -> {
                        Bson condition = toFilterWithPrefix(child, prefix);
                        return condition != null ? Stream.of(condition) : Stream.empty();
                    })
                    .collect(Collectors.toList());

            if (Relation.AND_RELATE.equals(whereValue.getRelate())) {
                result = and(childrenConditions);
            }
            if (Relation.OR_RELATE.equals(whereValue.getRelate())) {
                result = or(childrenConditions);
            }
            return result;
        }

        // Because the field is now dotted, a leaf named "id" becomes "prefix.id" and is not
        // renamed to "_id" in toCondition.
        return MongoQueryBuilder.toCondition(whereValue, prefix + "." + whereValue.getName());
    }

    public static Bson toCondition(final WhereValue whereValue,
                                   final String fieldName) {
        Bson condition = null;
        Object value = whereValue.getValue();
        String mongoColumnName = fieldName;

        // Only the exact field "id" maps to Mongo's key field "_id".
        if (SystemColumn.ID_FIELD.equals(fieldName)) {
            mongoColumnName = SystemColumn.MONGO_ID_FIELD;
        }

        if (Operator.Eq == whereValue.getOperator()) {
            condition = eq(mongoColumnName, value);
        }
        if (Operator.NotEq == whereValue.getOperator()) {
            condition = ne(mongoColumnName, value);
        }
        if (Operator.Greater == whereValue.getOperator()) {
            condition = gt(mongoColumnName, value);
        }
        if (Operator.GreaterEq == whereValue.getOperator()) {
            condition = gte(mongoColumnName, value);
        }
        if (Operator.Lesser == whereValue.getOperator()) {
            condition = lt(mongoColumnName, value);
        }
        if (Operator.LesserEq == whereValue.getOperator()) {
            condition = lte(mongoColumnName, value);
        }
        if (Operator.Like == whereValue.getOperator()) {
            // Like matches the value anywhere in the field, ignoring case. Pattern.quote makes the
            // value literal, so "a.b" matches "XA.Bz" but not "axb". A null value becomes the text
            // "null".
            return Filters.regex(mongoColumnName, Pattern.compile("^.*" + Pattern.quote(String.valueOf(value)) + ".*$", Pattern.CASE_INSENSITIVE));
        }

        if (Operator.In == whereValue.getOperator()) {
            // In passes the value's text to JsonKit.parseAsStringList and matches any element of
            // the resulting list; the value must not be null here.
            return Filters.in(mongoColumnName, JsonKit.parseAsStringList(value.toString()));
        }
        return condition;
    }

    /**
     * Builds a Document from request parameters. It keeps only parameters whose Mongo name matches
     * a column in the schema and whose value is non-null, and converts each one by the column's
     * type code.
     */
    public static Document toDocument(List<ParameterValue> parameterValues, TableSchema tableSchema) {
        Document document = new Document();
        Object value;
        for (ParameterValue parameterValue : parameterValues) {
            value = parameterValue.getValue();
            // An "id" parameter is also copied to "_id" as its string form, before and regardless
            // of the schema check below.
            if (parameterValue.getName().equals(SystemColumn.ID_FIELD)) {
                document.append(SystemColumn.MONGO_ID_FIELD, value.toString());
            }

            String mongoColumnName = StringKit.toMongoName(parameterValue.getName());
            Column column = tableSchema.getColumn(mongoColumnName);
            // Parameters with no matching column are skipped. Null values are skipped too, so the
            // field is left out rather than stored as null.
            if (column != null) {
                if (value == null) {
                    continue;
                }

                boolean isString = value instanceof String;

                // column type codes as defined in ColumnType
                switch (column.getType()) {
                    case 6: // Date
                    case 13: // AutoInteger
                    case 7: // Money
                    case 16: // LONG
                        // These four types are stored as Long. A String is parsed, an Integer is
                        // widened through its text, and any other value must already be a Long or
                        // the cast throws ClassCastException; for example, "1700" and 1700 both
                        // store 1700L.
                        Long longValue;
                        if (isString) {
                            longValue = Long.parseLong((String) value);
                        } else if (value instanceof Integer) {
                            longValue = Long.parseLong(value.toString());
                        } else {
                            longValue = (Long) value;
                        }
                        document.append(mongoColumnName, longValue);
                        break;
                    case 1: // Integer
                    case 14: // BOOLEAN
                        int intValue;
                        // Non-string values must be Integer to unbox, or Boolean, stored as 1 or 0;
                        // BOOLEAN is stored as an int too.
                        if (isString) {
                            intValue = Integer.parseInt((String) value);
                        } else if (value instanceof Boolean) {
                            intValue = (Boolean) value ? 1 : 0;
                        } else {
                            intValue = (int) value;
                        }
                        document.append(mongoColumnName, intValue);
                        break;
                    case 3: // Float
                        // A String such as "2.5" is parsed. Any other value must be a Float to
                        // unbox, so a Double or Integer fails the cast.
                        float floatValue;
                        if (isString) {
                            floatValue = Float.parseFloat((String) value);
                        } else {
                            floatValue = (float) value;
                        }
                        document.append(mongoColumnName, floatValue);
                        break;
                    case 12: // JSON
                        // JSON is stored as an embedded document. Strings are parsed directly, and
                        // other values are first turned into JSON text by JsonKit.stringify. The
                        // text must be a JSON object, because Document.parse does not accept an
                        // array or a scalar.
                        String json;
                        if (isString) {
                            json = (String) value;
                        } else {
                            json = JsonKit.stringify(value);
                        }
                        document.put(mongoColumnName, Document.parse(json));
                        break;
                    case 15: // LIST
                        // A non-string value must already be a Gson JsonArray.
                        JsonArray jsonArray;
                        if (isString) {
                            jsonArray = JsonKit.parseAsArray((String) value);
                        } else {
                            jsonArray = (JsonArray) value;
                        }
                        List<Document> jsonValues = new ArrayList<>();
                        List<Object> otherValues = new ArrayList<>();
                        // Objects become Documents, string and number primitives are kept, and
                        // boolean primitives are left out.
                        for (JsonElement element : jsonArray) {
                            if (element.isJsonObject()) {
                                jsonValues.add(Document.parse(JsonKit.stringify(element)));
                            } else {
                                JsonPrimitive jsonPrimitive = (JsonPrimitive) element;
                                if (jsonPrimitive.isString()) {
                                    otherValues.add(element.getAsString());
                                } else if (jsonPrimitive.isNumber()) {
                                    otherValues.add(element.getAsNumber());
                                }
                            }
                        }
                        // If any element was an object, only the objects are stored and the
                        // scalars are lost: [{"a":1},"x",2] stores [{a:1}], while ["x",2] stores
                        // ["x",2].
                        if (jsonValues.isEmpty()) {
                            document.append(mongoColumnName, otherValues);
                        } else {
                            document.append(mongoColumnName, jsonValues);
                        }
                        break;
                    default:
                        // Other types, such as String, Text, Id, Uid, Email, RichText and
                        // Password, and any unlisted code store the value unchanged.
                        document.append(mongoColumnName, value);
                }
            }
        }
        return document;
    }
}
