package com.ibm.fluidquery.eloquaphoenix.sql;

import com.ibm.fluidquery.eloquaphoenix.sql.types.DataType;

/** AND and OR of two conditions, or NOT of one, in three-valued logic. */
public class LogicalExpr extends Expr {

    public LogicalExpr(int op, Expr... arguments) {
        super(op);
        this.arguments = arguments;
        dataType = DataType.BOOLEAN;
    }

    @Override
    public Object getValue(ConfigLoader configLoader) {
        Boolean first = truth(arguments[0].getValue(configLoader));
        if (opcode == NOT)
            return first == null ? null : !first;
        // AND stops at FALSE and OR at TRUE; otherwise NULL on either side gives NULL.
        boolean stop = opcode == OR;
        if (first != null && first == stop)
            return stop;
        Boolean second = truth(arguments[1].getValue(configLoader));
        if (second != null && second == stop)
            return stop;
        return first == null || second == null ? null : !stop;
    }

    @Override
    public String describe() {
        if (opcode == NOT)
            return "NOT (" + arguments[0].describe() + ")";
        return "(" + arguments[0].describe() + (opcode == AND ? " AND " : " OR ") + arguments[1].describe() + ")";
    }
}
