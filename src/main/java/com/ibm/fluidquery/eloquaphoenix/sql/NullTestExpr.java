/*
 * Reads the operand once and compares whether it is null with the kind of test the opcode asks
 * for.
 */
package com.ibm.fluidquery.eloquaphoenix.sql;

import com.ibm.fluidquery.eloquaphoenix.sql.types.DataType;

/** operand IS NULL (IS_NULL) or IS NOT NULL (IS_NOT_NULL): never NULL itself. */
public class NullTestExpr extends Expr {

    public NullTestExpr(int op, Expr operand) {
        super(op);
        arguments = new Expr[] { operand };
        dataType = DataType.BOOLEAN;
    }

    @Override
    public Object getValue(ConfigLoader configLoader) {
        // The two flags are compared, so a NULL under IS NOT NULL gives true == false, which is
        // FALSE.
        return (arguments[0].getValue(configLoader) == null) == (opcode == IS_NULL);
    }

    @Override
    public String describe() {
        return arguments[0].describe() + (opcode == IS_NULL ? " IS NULL" : " IS NOT NULL");
    }
}
