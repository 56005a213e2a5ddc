/*
 * Holds a fixed value whose type is taken from its Java class; a NULL literal has no type.
 */
package com.ibm.fluidquery.eloquaphoenix.sql;

import com.ibm.fluidquery.eloquaphoenix.sql.types.DataType;

/** A constant: a string, a number, TRUE, FALSE or NULL. */
public class LiteralExpr extends Expr {

    public final Object value;

    public LiteralExpr(Object value) {
        super(LITERAL);
        this.value = value;
        dataType = value == null ? null : DataType.of(value.getClass());
    }

    @Override
    public Object getValue(ConfigLoader configLoader) {
        return value;
    }

    @Override
    public String describe() {
        // Quotes are doubled so the text reads back as one SQL string, so it's becomes 'it''s'.
        // Other values print upper-cased, so true shows as TRUE.
        if (value instanceof String)
            return "'" + ((String) value).replace("'", "''") + "'";
        return value == null ? "NULL" : value.toString().toUpperCase();
    }
}
