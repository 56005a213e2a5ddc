/*
 * Evaluates an IN list in three-valued logic, comparing the operand with each item by
 * DataType.compare.
 */
package com.ibm.fluidquery.eloquaphoenix.sql;

import com.ibm.fluidquery.eloquaphoenix.sql.types.DataType;

/** arguments[0] IN (arguments[1], ...): TRUE on a match, else NULL if a NULL is involved. */
public class InExpr extends Expr {

    public InExpr(Expr[] operandAndList) {
        super(IN);
        arguments = operandAndList;
        dataType = DataType.BOOLEAN;
    }

    @Override
    public Object getValue(ConfigLoader configLoader) {
        Object value = arguments[0].getValue(configLoader);
        if (value == null)
            return null;
        // The result starts as FALSE. A NULL item turns it to NULL, but a later match still wins:
        // 3 IN (1, NULL) is NULL, 3 IN (NULL, 3) is TRUE and 3 IN (1, 2) is FALSE.
        Boolean result = Boolean.FALSE;
        for (int i = 1; i < arguments.length; ++i) {
            Object item = arguments[i].getValue(configLoader);
            if (item == null)
                result = null;
            else if (DataType.compare(value, item) == 0)
                return Boolean.TRUE;
        }
        return result;
    }

    @Override
    public String describe() {
        StringBuilder text = new StringBuilder(arguments[0].describe()).append(" IN (");
        // The separator goes before every item except the first.
        for (int i = 1; i < arguments.length; ++i)
            text.append(i > 1 ? ", " : "").append(arguments[i].describe());
        return text.append(')').toString();
    }
}
