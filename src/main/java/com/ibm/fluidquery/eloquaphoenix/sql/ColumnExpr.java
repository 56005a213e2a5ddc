package com.ibm.fluidquery.eloquaphoenix.sql;

import com.ibm.fluidquery.eloquaphoenix.sql.error.Errors;

/** A column of the statement's table; bind finds its position in the rows read. */
public class ColumnExpr extends Expr {

    public final String name;

    public ColumnExpr(String name) {
        super(SLOT);
        this.name = name;
    }

    @Override
    public void bind(ConfigLoader configLoader, Expr parent) {
        for (int i = 0; i < configLoader.columns.size(); ++i)
            if (configLoader.columns.get(i).equalsIgnoreCase(name)) {
                slotKey = i;
                return;
            }
        throw Errors.newException(4003, name);
    }

    @Override
    public String describe() {
        return name;
    }
}
