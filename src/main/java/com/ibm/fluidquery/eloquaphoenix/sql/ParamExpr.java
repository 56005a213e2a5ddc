package com.ibm.fluidquery.eloquaphoenix.sql;

/** A ? parameter; index counts them from 0 in the order of the text. */
public class ParamExpr extends Expr {

    public ParamExpr(int index) {
        super(SLOT);
        slotIndex = 1;
        slotKey = index;
    }

    @Override
    public String describe() {
        return "?";
    }
}
