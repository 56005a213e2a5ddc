package com.ibm.fluidquery.eloquaphoenix.api.io;

/**
 * The failure of one row of a batch: its position and the error's code, message and SQL state.
 */
public class BatchError {
    private final SqlStatement statement;
    private final int row;
    private int code;
    private String message;
    private String state;

    public BatchError(SqlStatement statement, int row) {
        this.statement = statement;
        this.row = row;
    }

    public int getRow() {
        return row;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getState() {
        return state;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setState(String state) {
        this.state = state;
    }
}
