package com.ibm.fluidquery.eloquaphoenix.sql.result;

import java.util.ArrayList;
import java.util.List;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.type.ZephyrDataType;
import com.ibm.fluidquery.eloquaphoenix.sql.navigator.RowNavigator;

/**
 * A request of a bulk job to the engine (SqlSession.send), or its reply. SQL carries the BULK
 * statement that opens a job: the reply's resultId is the job, its metadata the types of the job's
 * columns and its row the job's id and the engine's batch size. BULK_DATA carries rows of the job:
 * the reply's rows are those the service refused (row in the batch, code, message, SQL state).
 * BULK_END ends the job (the reply's rows are refused rows not yet reported: batch start, row,
 * code, message, SQL state) and BULK_CLOSE closes it. A reply of status 2 failed with error.
 */
public class Packet {

    public static final int SQL = 22, BULK_DATA = 23, BULK_END = 24, BULK_CLOSE = 25;

    public final int kind;
    public String sql;
    public long resultId;
    public ResultMetadata metadata;
    public int status;
    public AuthException error;
    public final List<Object[]> rows = new ArrayList<>();

    public Packet(int kind) {
        this.kind = kind;
    }

    private static Packet of(int kind, long job) {
        Packet packet = new Packet(kind);
        packet.resultId = job;
        return packet;
    }

    public static Packet newBulkData(ZephyrDataType[] columnTypes, long job) {
        Packet packet = of(BULK_DATA, job);
        packet.metadata = new ResultMetadata(columnTypes);
        return packet;
    }

    /** flag 1 ends a finished load, 2 one abandoned after a failure. */
    public static Packet newBulkEnd(long job, int flag) {
        return of(BULK_END, job);
    }

    public static Packet newBulkClose(long job) {
        return of(BULK_CLOSE, job);
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public void addRow(Object[] row) {
        rows.add(row);
    }

    public boolean isError() {
        return status == 2;
    }

    public int getStatus() {
        return status;
    }

    public long getResultId() {
        return resultId;
    }

    public RowNavigator navigator() {
        return new RowNavigator(rows);
    }
}
