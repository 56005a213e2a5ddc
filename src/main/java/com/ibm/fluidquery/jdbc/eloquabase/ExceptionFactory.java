package com.ibm.fluidquery.jdbc.eloquabase;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Makes the SQLExceptions of the driver (column conversions, connect) with the texts of the
 * driver's message bundles; includesDriverName adds "[driver name]" to each text.
 */
public class ExceptionFactory {

    private final BaseMessages messages;

    private final boolean includeDriverName;

    public ExceptionFactory(BaseMessages messages) {
        this(messages, false);
    }

    public ExceptionFactory(BaseMessages messages, boolean includeDriverName) {
        this.messages = messages;
        this.includeDriverName = includeDriverName;
    }

    public BaseMessages getMessages() {
        return messages;
    }

    public boolean includesDriverName() {
        return includeDriverName;
    }

    /** The exception for message id (its vendor code), e.g. 6024 when a value cannot be converted. */
    public SQLException createException(int id) {
        return new SQLException(messages.getMessage(id, null, includeDriverName), null, id);
    }

    /** The exception for message id with this SQL state. */
    public SQLException createWithState(int id, String state) {
        return new SQLException(messages.getMessage(id, null, includeDriverName), state);
    }

    /** The exception of a failed read or write. */
    public SQLException wrap(IOException cause) {
        return new SQLException(cause.getMessage(), cause);
    }
}
