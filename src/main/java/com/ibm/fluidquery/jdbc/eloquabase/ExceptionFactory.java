package com.ibm.fluidquery.jdbc.eloquabase;

import java.sql.SQLException;

/**
 * Makes the SQLExceptions that column conversions throw, with the texts of the driver's message
 * bundles.
 */
public class ExceptionFactory {

    private final BaseMessages messages;

    public ExceptionFactory(BaseMessages messages) {
        this.messages = messages;
    }

    /** The exception for message id, e.g. 6024 when a value cannot be converted. */
    public SQLException createException(int id) {
        return new SQLException(messages.getMessage(id, null, false));
    }
}
