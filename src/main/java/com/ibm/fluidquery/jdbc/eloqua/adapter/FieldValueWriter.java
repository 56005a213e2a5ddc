/*
 * Encodes one row's column values into the JSON object sent for an Eloqua insert or update.
 * populateFields walks every column, skips those an update may not touch and turns each value into
 * its wire form by SQL type. It then hands the value to addField, or to addRawField for nulls.
 * Columns that carry an "id" attribute become {id, value} entries in a shared array stored as
 * fieldValues; all other columns are set directly on the target under their API name.
 */
package com.ibm.fluidquery.jdbc.eloqua.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.Session;
import com.ibm.fluidquery.eloquaphoenix.api.ExceptionFactory;
import com.ibm.fluidquery.eloquaphoenix.api.core.CoreUtils;
import com.ibm.fluidquery.eloquaphoenix.api.core.RequestKind;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.eloquaphoenix.api.type.DateTimeValue;
import com.ibm.fluidquery.eloquaphoenix.api.type.TypeUtils;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrTable;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrField;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.type.ZephyrDataType;

import java.math.BigDecimal;

public class FieldValueWriter {


  static void populateFields(ZephyrTable entity, ObjectNode target, Session sess,
      ColumnMetadata[] fields, int index, Object[] values, RequestKind kind) throws AuthException {

    ArrayNode lines = CoreUtils.JSON_MAPPER.createArrayNode();

    for (int n = 0; n < fields.length; n++) {

      ZephyrField field = (ZephyrField) fields[n].getField();
      // On UPDATE, non-updatable columns are left out, except a column named ID in any letter
      // case.
      if (kind == RequestKind.UPDATE && !field.isUpdatable()
          && !field.getName().toUpperCase().equals("ID")) {
        continue;
      }

      String fieldId = field.getAttribute("id");

      Object value = values[n];
      ObjectNode node = target;
      // Columns with an "id" attribute go into the fieldValues array instead of directly onto the
      // target.
      boolean wrap = (null != fieldId);
      Object transformed;

      if (null == value) {
        // A null ID column is left out of the body instead of being checked for nullability.
        if (field.getName().toUpperCase().equals("ID")) {
          continue; // skip Setting of ID.
        }
        if (field.isNullable()) {
          addRawField(lines, field, fieldId, node, wrap, NullNode.getInstance());
        } else {
          // Non-nullable columns reject null; for example, an update gives "UPDATE Failed! Column
          // X cannot be set to 'Null' value."
          throw ExceptionFactory.create(operationName(kind) + " Failed! Column " + field.getName()
              + " cannot be set to 'Null' value.", "HY000", 9936);
        }
      } else {

        ZephyrDataType handler = field.getDataType();
        switch (field.getSqlType()) {
          case java.sql.Types.INTEGER:
          case java.sql.Types.SMALLINT:
          case java.sql.Types.TINYINT:
            transformed = handler.toInteger(value, field, sess);
            break;
          case java.sql.Types.BIGINT:
            transformed = handler.toLong(value, field, sess);
            break;
          case java.sql.Types.BOOLEAN:
            // The value must be a Boolean here, and the field's "true" and "false" attributes
            // override the default "True" and "False" text.
            boolean _bit = (boolean) value;
            transformed = _bit ? field.getAttribute("true") : field.getAttribute("false");
            if (transformed == null) {
              transformed = _bit ? "True" : "False";
            }
            break;
          case java.sql.Types.DECIMAL:
            // Whole numbers are sent without a fractional part, and every value in plain
            // notation (1E+7 as 10000000).
            BigDecimal dc = handler.toBigDecimal(value, field, sess).stripTrailingZeros();
            transformed = dc.scale() <= 0 ? dc.toBigInteger() : dc.toPlainString();
            break;
          case java.sql.Types.DOUBLE:
            Double dbval = handler.toDouble(value, field, sess);
            // As DECIMAL: 3.0 is sent as 3, 1.0E7 as 10000000 and 1.5E-4 as 0.00015; 3.25 stays 3.25.
            dc = BigDecimal.valueOf(dbval).stripTrailingZeros();
            transformed = dc.scale() <= 0 ? dc.toBigInteger() : dc.toPlainString();
            break;
          case java.sql.Types.TIMESTAMP:
            //Convert to epoch second value.
            transformed = TypeUtils.toEpochMillis((DateTimeValue) value) / 1000L + "";
            break;
          default:
            // A multi-valued column sends its value as a single-element array holding the value's
            // string form.
            if (field.isMultiValued()) {
              ArrayNode t = CoreUtils.JSON_MAPPER.createArrayNode();
              t.add(String.valueOf(value));
              transformed = t;
            } else {
              transformed = handler.toGeneric(value, field, sess);
            }
            break;
        }

        addField(lines, field, fieldId, node, wrap, transformed);
      }
    }

    // fieldValues is added only when at least one wrapped column was written.
    if (lines.size() > 0) {
      target.set("fieldValues", lines);
    }
  }

  /**
   * Except for unwrapped multi-valued columns, which must pass an ArrayNode, the value is written
   * in its string form, so the number 3 is sent as "3".
   */
  private static void addField(ArrayNode lines, ZephyrField field, String fieldId, ObjectNode into,
      boolean wrap, Object value) {
    if (wrap) {
      ObjectNode entry = CoreUtils.JSON_MAPPER.createObjectNode();
      entry.put("id", fieldId);
      entry.put("value", String.valueOf(value));
      lines.add(entry);
    } else {
      if (field.isMultiValued()) {
        into.set(field.getApiName(), (ArrayNode) value);
      } else {
        into.put(field.getApiName(), String.valueOf(value));
      }
    }
  }

  /**
   * Writes a JSON null: wrapped entries keep it as the value, while an unwrapped multi-valued
   * column gets the text "[]" instead.
   */
  private static void addRawField(ArrayNode lines, ZephyrField field, String fieldId,
      ObjectNode into, boolean wrap, JsonNode value) {
    if (wrap) {
      ObjectNode entry = CoreUtils.JSON_MAPPER.createObjectNode();
      entry.put("id", fieldId);
      entry.set("value", value);
      lines.add(entry);
    } else {
      if (field.isMultiValued()) {
        into.put(field.getApiName(), "[]");
      } else {
        into.set(field.getApiName(), value);
      }
    }
  }

  /**
   * Labels the operation in error messages; any other kind gives "Unknown Operation".
   */
  private static String operationName(RequestKind kind) {
    switch (kind) {
      case INSERT:
        return "INSERT";
      case UPDATE:
        return "UPDATE";
      case DELETE:
        return "DELETE";
    }
    return "Unknown Operation";
  }
}
