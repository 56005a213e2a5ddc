package com.ibm.fluidquery.jdbc.eloquabase;

import java.sql.NClob;

/** A read-only NClob over a column's LobData. */
public class DriverNClob extends DriverClob implements NClob {

    public DriverNClob(LobData data, EloquaConnection owner, ExceptionFactory exceptions) {
        super(data, owner, exceptions);
    }
}
