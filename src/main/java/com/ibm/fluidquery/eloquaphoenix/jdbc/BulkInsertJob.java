/*
 * Loads rows from the base class's row source into a server table as one bulk job. openJob sends a
 * BULK statement and keeps the job handle, column metadata and batch size from the reply.
 * createColumnBinders then picks one binder per target column. executeBulk loops over sendBatch,
 * which fills a packet through fetchBatch, sends it and counts the rows the server rejects. The
 * run finishes with readErrorRows, which sends the bulk end, and closeJob, which releases the
 * handle. These steps must run in that order, because each one reads fields (jobHandle,
 * resultMetadata, columns, batchSize, hasMoreRows) and base-class counters that the step before it
 * set.
 */
package com.ibm.fluidquery.eloquaphoenix.jdbc;

import com.ibm.fluidquery.eloquaphoenix.sql.EloquaSqlException;
import com.ibm.fluidquery.eloquaphoenix.sql.types.EpochTimeValue;
import com.ibm.fluidquery.jdbc.eloquabase.BulkLoader;
import com.ibm.fluidquery.jdbc.eloquabase.DriverTimestamp;

import java.io.IOException;
import java.sql.SQLException;

public class BulkInsertJob extends BulkLoader {

	static String revision = "$Revision: #2 $";

	private final EloquaConnection connection;

	/**
	 * Server result id taken from the open reply; zero means no job is open, and closeJob both
	 * tests it and resets it to zero so a second close sends nothing.
	 */
	private long jobHandle;

	private com.ibm.fluidquery.eloquaphoenix.sql.result.ResultMetadata resultMetadata;

	/**
	 * One binder per target column, index-aligned with resultMetadata.columnTypes; built only
	 * after openJob has supplied the metadata.
	 */
	private ColumnBinder columns[];

	/**
	 * Holds the result of the latest rows.next(); fetchBatch updates it and executeBulk reads it
	 * both to continue looping and to detect a row limit reached with rows left over.
	 */
	private boolean hasMoreRows;

	/**
	 * Set by readJobInfo; if the open reply has no job info row it stays 0, and each batch then
	 * carries one row because fetchBatch checks the size only after adding a row.
	 */
	private int batchSize;

	private String jobId;

	BulkInsertJob(EloquaConnection connection) {
		super(connection.session);
		this.connection = connection;
	}

	@Override
	protected long executeBulk() throws SQLException {

		// The table name must be set before openJob, since openJob builds the statement text from
		// it.
		tableName = super.owner.getTableName();

		rowsLoaded = 0;
		rowNumber = 0;

		boolean terminated = false;

		openJob();

		try {

			createColumnBinders();

			// Primes the cursor: fetchBatch expects to sit on a current row. An empty source skips
			// the loop, so the job is opened and ended without sending any batch.
			hasMoreRows = super.rows.next();

			while (hasMoreRows) {

				int fetchSize = batchSize;

				// Caps the batch at the rows still allowed; for example rowLimit 1000, rowsLoaded
				// 900 and batchSize 250 give fetchSize 100.
				if (rowLimit > 0) {

					fetchSize = Math.min(fetchSize, (int) (rowLimit - rowsLoaded));
				}

				rowsLoaded += sendBatch(fetchSize);

				// fetchBatch checks the tolerance only for binding failures, so server rejects
				// that sendBatch adds to errorCount are checked here; -1 means no limit, and
				// errorLimit 5 throws on the sixth error.
				if (errorLimit != -1 && errorCount > errorLimit) {

					logMessage("Error tolerance limit exceeded.\n", null);

					throw connection.exceptions.createWithState(6175, "HY000");
				}

				// The warning is raised only when source rows remain after the limit is reached; a
				// source that runs out exactly at the limit ends without it.
				if (hasMoreRows && rowLimit > 0 && rowsLoaded >= rowLimit) {

					/*
					 * the application requested a specific number of rows to be send
					 * 
					 * are we done?
					 */

					SQLException x;

					x = super.owner.getErrorFactory().createException(6173);
					logError(x);

					this.warnings.add(x);
					
					System.out.println(this.warnings.getException().getMessage());
					System.err.println(this.warnings.getException().getMessage());
					
					break;
				}
			}

			// On the normal path the bulk end reports further rejected rows, and these are taken
			// off the accepted count.
			long errorRowCount = readErrorRows(false);
			rowsLoaded -= errorRowCount;

			// Marks that the bulk end has already been sent, so the finally block sends the
			// abandon end only when the load failed before this point.
			terminated = true;

		} finally {

			try {

				if (!terminated) {

					readErrorRows(true);
				}

			} catch (SQLException x) {

				// The failure that abandoned the load is the one thrown, not that of ending the job.

			} finally {

				// Runs even if the abandon end fails, so the handle is always released on this
				// path.
				closeJob();
			}
		}

		return rowsLoaded;
	}

	/**
	 * Builds a bulk data packet for jobHandle, starting at the current cursor row. For each row it
	 * increments rowNumber and binds every column into a new array. A row that fails to bind is
	 * recorded in errorRows as rowNumber + rowOffset, logged and counted; it is left out of the
	 * packet, but the cursor still moves past it. The loop stops when the source is exhausted or
	 * rowCount reaches userFetchSize, leaving the cursor on the first row of the next batch. For
	 * example, with size 3 and 5 rows, the first call takes rows 1 to 3 and the next takes rows 4
	 * and 5. Failed rows do not count toward rowCount, so one batch can read more source rows than
	 * userFetchSize.
	 */
	private final com.ibm.fluidquery.eloquaphoenix.sql.result.Packet fetchBatch(int userFetchSize) throws SQLException {

		// create result set to hold bulk data to be uploaded
		//
		com.ibm.fluidquery.eloquaphoenix.sql.result.Packet sqlInfo = com.ibm.fluidquery.eloquaphoenix.sql.result.Packet
				.newBulkData(resultMetadata.columnTypes, // column types
						jobHandle); // job handle

		int fieldCount = resultMetadata.getColumnCount();
		int rowCount = 0;

		while (true) {

			rowNumber++;

			// add row to batch
			//
			try {

				Object row[] = new Object[fieldCount];

				for (int c = 0; c < fieldCount; c++) {

					columns[c].bind(row);
				}

				sqlInfo.addRow(row);

				rowCount++;

			} catch (SQLException x) {

				// log error row
				errorRows.add(Long.valueOf(rowNumber + rowOffset));

				logError(x);

				errorCount++;

				// Throwing here drops the rows bound so far in this batch; executeBulk's finally
				// then sends the abandon end.
				if (errorLimit != -1 && errorCount > errorLimit) {

					logMessage("Error tolerance limit exceeded.\n", null);

					throw connection.exceptions.createWithState(6175, "HY000");
				}
			}

			// The assignment updates the shared flag that executeBulk tests after each batch.
			if (!(hasMoreRows = super.rows.next())) {

				// no more rows to process
				break;
			}
			
			if (rowCount >= userFetchSize) {

				// the batch is full - break to send it to server
				break;
			}
		}

		return sqlInfo;
	}

	/**
	 * Sends the bulk end with flag 1 for a normal finish or 2 for an abandoned one. Each reply row
	 * describes one rejected row as batch start, row within the batch, status, message and SQL
	 * state. These are logged and added to errorRows, and the method returns how many reply rows
	 * there were.
	 */
	private final long readErrorRows(boolean abandoned) throws SQLException {

		com.ibm.fluidquery.eloquaphoenix.sql.result.Packet sqlInfo;

		try {

			int bulkFlag = (abandoned) ? 2 : 1;

			sqlInfo = connection.session.send(com.ibm.fluidquery.eloquaphoenix.sql.result.Packet.newBulkEnd(jobHandle, bulkFlag));
			connection.collectWarnings(warnings);

		} catch (EloquaSqlException x) {

			throw connection.translate(x);
		}

		if (sqlInfo.isError()) {

			throw connection.errorFrom(sqlInfo);
		}

		long rowCount = 0;

		com.ibm.fluidquery.eloquaphoenix.sql.navigator.RowNavigator navigator = sqlInfo.navigator();

		for (boolean more = navigator.hasNext(); more; more = navigator.hasNext()) {

			rowCount++;

			Object row[] = navigator.getRow();

			int batchStart = ((Integer) row[0]).intValue();
			int batchRow = ((Integer) row[1]).intValue();
			int status = ((Integer) row[2]).intValue();
			String message = (String) row[3];
			String sqlState = (String) row[4];

			if (log != null) {

				try {

					// The one-based row number is batchStart + batchRow + 1; batchStart 200 and
					// batchRow 4 log row 205.
					log.write("Row number=" + (batchStart + batchRow + 1) + "\r\n");
					log.write("Error code=" + status + "\r\n");
					log.write("SQL state=" + sqlState + "\r\n");
					log.write("Message=" + message + "\r\n");

				} catch (IOException x) {

					throw super.owner.getErrorFactory().wrap(x);
				}
			}

			// rowOffset shifts only the numbers kept in errorRows, not the numbers written to the
			// log.
			errorRows.add(Long.valueOf(batchStart + batchRow + 1 + rowOffset));
		}

		return rowCount;
	}

	/**
	 * Asks the server to close the job; the handle is zeroed in finally even if the send fails, so
	 * a later call never resends the close.
	 */
	private final void closeJob() throws SQLException {

		if (jobHandle != 0) {

			try {

				connection.session.send(com.ibm.fluidquery.eloquaphoenix.sql.result.Packet.newBulkClose(jobHandle));
				connection.collectWarnings(warnings);

			} catch (EloquaSqlException x) {

				throw connection.translate(x);

			} finally {

				jobHandle = 0;
			}
		}
	}

	/**
	 * Sends one batch and returns how many of its rows were accepted. batchStart is read before
	 * fetchBatch increments rowNumber, so it equals the count of rows consumed before this batch:
	 * after 250 rows, a reply with batchRow 0 is logged as row 251. If 250 rows are sent and 3 are
	 * rejected, the method returns 247.
	 */
	private final long sendBatch(int fetchSize) throws SQLException {

		long batchStart = rowNumber;

		com.ibm.fluidquery.eloquaphoenix.sql.result.Packet request = fetchBatch(fetchSize);
		// The count comes from the packet rather than fetchSize, so rows that failed to bind
		// locally are not counted as loaded.
		long requestSize = request.navigator().getSize();
		long errors = 0;

		com.ibm.fluidquery.eloquaphoenix.sql.result.Packet reply;

		try {

			reply = connection.session.send(request);
			connection.collectWarnings(warnings);

		} catch (EloquaSqlException x) {

			throw connection.translate(x);
		}

		if (reply.isError()) {

			throw connection.errorFrom(reply);
		}

		com.ibm.fluidquery.eloquaphoenix.sql.navigator.RowNavigator navigator = reply.navigator();

		for (boolean more = navigator.hasNext(); more; more = navigator.hasNext()) {

			errors++;
			// Server rejects also raise the shared errorCount; executeBulk checks it against
			// errorLimit once this method returns.
			errorCount++;

			Object row[] = navigator.getRow();

			int batchRow = ((Integer) row[0]).intValue();
			int status = ((Integer) row[1]).intValue();
			String message = (String) row[2];
			String sqlState = (String) row[3];

			if (log != null) {

				try {

					log.write("Row number=" + (batchStart + batchRow + 1) + "\r\n");
					log.write("Error code=" + status + "\r\n");
					log.write("SQL state=" + sqlState + "\r\n");
					log.write("Message=" + message + "\r\n");

				} catch (IOException x) {

					throw super.owner.getErrorFactory().wrap(x);
				}
			}

			errorRows.add(Long.valueOf(batchStart + batchRow + 1 + rowOffset));
		}

		return requestSize - errors;
	}

	/**
	 * Builds the statement text "BULK <operation> <table> <columnSpec> <optionSpec>", using INSERT
	 * when no operation is set, for example "BULK INSERT T1 (a,b) opts". A reply with status 2 is
	 * turned into an exception; otherwise the handle, metadata and job info are stored.
	 */
	private final void openJob() throws SQLException {

		com.ibm.fluidquery.eloquaphoenix.sql.result.Packet request = new com.ibm.fluidquery.eloquaphoenix.sql.result.Packet(
				com.ibm.fluidquery.eloquaphoenix.sql.result.Packet.SQL);

		StringBuilder sqlBuffer = new StringBuilder();

		sqlBuffer.append("BULK ");

		if (bulkOperation == null) {

			sqlBuffer.append("INSERT");

		} else {

			sqlBuffer.append(bulkOperation);
		}

		sqlBuffer.append(' ');
		sqlBuffer.append(tableName);
		sqlBuffer.append(' ');
		sqlBuffer.append(columnSpec);
		sqlBuffer.append(' ');
		sqlBuffer.append(super.optionSpec);

		request.setSql(sqlBuffer.toString());

		com.ibm.fluidquery.eloquaphoenix.sql.result.Packet sqlInfo;

		try {

			sqlInfo = connection.session.send(request);
			connection.collectWarnings(warnings);

			if (sqlInfo.getStatus() == 2) {

				throw connection.errorFrom(sqlInfo);
			}

		} catch (EloquaSqlException x) {

			throw connection.translate(x);
		}

		// These must be stored before createColumnBinders and fetchBatch, which read the handle
		// and the column types.
		jobHandle = sqlInfo.getResultId();
		resultMetadata = sqlInfo.metadata;

		readJobInfo(sqlInfo);

		if (jobId != null && log != null) {

			try {

				log.write("Job Identifier=" + jobId + "\r\n");

			} catch (IOException x) {

				throw super.owner.getErrorFactory().wrap(x);
			}
		}
	}

	/**
	 * Reads the job id and the server's batch size from the first reply row. batchLimit lowers the
	 * batch size only when it is positive and smaller: with a server size of 500, a limit of 100
	 * gives 100, while a limit of 0 or 800 gives 500.
	 */
	private final void readJobInfo(com.ibm.fluidquery.eloquaphoenix.sql.result.Packet sqlInfo) throws SQLException {

		com.ibm.fluidquery.eloquaphoenix.sql.navigator.RowNavigator navigator = sqlInfo.navigator();

		if (navigator.hasNext()) {

			Object row[] = navigator.getRow();

			jobId = (String) row[0];
			int serverBatchSize = ((Integer) row[1]).intValue();

			batchSize = (batchLimit > 0 && batchLimit < serverBatchSize) ? (int) batchLimit : serverBatchSize;
		}
	}

	/**
	 * Maps each column's SQL type to a binder class, with type 100 grouped with the character
	 * types. The source and target indexes are equal, so source column N feeds target column N.
	 * For any other type, Debug.check is called with false and no binder is stored at that index.
	 */
	private final void createColumnBinders() throws SQLException {

		int fieldCount = resultMetadata.getColumnCount();

		columns = new ColumnBinder[fieldCount];

		for (int c = 0; c < fieldCount; c++) {

			switch (((com.ibm.fluidquery.eloquaphoenix.api.zephyr.type.ZephyrDataType) resultMetadata.columnTypes[c]).getSqlType()) {

				case java.sql.Types.BIGINT : {

					columns[c] = new LongColumn(super.rows, c, c);
					break;
				}

				case java.sql.Types.BINARY :
				case java.sql.Types.VARBINARY :
				case java.sql.Types.LONGVARBINARY : {

					columns[c] = new BytesColumn(super.rows, c, c);
					break;
				}

				case java.sql.Types.BOOLEAN : {

					columns[c] = new BooleanColumn(super.rows, c, c);
					break;
				}

				case java.sql.Types.CHAR :
				case java.sql.Types.VARCHAR :
				case java.sql.Types.LONGVARCHAR :
				case 100 :
				{

					columns[c] = new StringColumn(super.rows, c, c);
					break;
				}

				case java.sql.Types.DATE : {

					columns[c] = new DateColumn(super.rows, c, c);
					break;
				}

				case java.sql.Types.DECIMAL :
				case java.sql.Types.NUMERIC : {

					columns[c] = new DecimalColumn(super.rows, c, c);
					break;
				}

				case java.sql.Types.FLOAT :
				case java.sql.Types.DOUBLE :
				case java.sql.Types.REAL : {

					columns[c] = new DoubleColumn(super.rows, c, c);
					break;
				}

				case java.sql.Types.INTEGER :
				case java.sql.Types.TINYINT :
				case java.sql.Types.SMALLINT : {

					columns[c] = new IntegerColumn(super.rows, c, c);
					break;
				}

				case java.sql.Types.TIME : {

					columns[c] = new TimeColumn(super.rows, c, c);
					break;
				}

				case java.sql.Types.TIMESTAMP : {

					columns[c] = new TimestampColumn(super.rows, c, c);
					break;
				}

				default : {

					com.ibm.fluidquery.eloquautil.Debug.check("Unexpected target data type", false);
				}
			}
		}
	}

	/**
	 * Reads the value at sourceIndex from the row source and stores a converted form at
	 * row[columnIndex]; a null source value is stored as null in every subclass.
	 */
	private abstract class ColumnBinder {

		final com.ibm.fluidquery.jdbc.eloquabase.RowSource source;

		final int columnIndex;

		final int sourceIndex;

		ColumnBinder(com.ibm.fluidquery.jdbc.eloquabase.RowSource source, int columnIndex, int sourceIndex) {

			this.source = source;
			this.columnIndex = columnIndex;
			this.sourceIndex = sourceIndex;
		}

		abstract void bind(Object[] values) throws SQLException;

	}

	/**
	 * Converts through ValueMapper.fromBoolean.
	 */
	private class BooleanColumn extends ColumnBinder {

		BooleanColumn(com.ibm.fluidquery.jdbc.eloquabase.RowSource source, int columnIndex, int sourceIndex) {

			super(source, columnIndex, sourceIndex);
		}

		@Override
		final void bind(Object row[]) throws SQLException {

			if (source.isNull(sourceIndex)) {

				row[columnIndex] = null;

			} else {

				boolean value = source.getBoolean(sourceIndex);
				row[columnIndex] = com.ibm.fluidquery.eloquaphoenix.sql.map.ValueMapper.fromBoolean(value);
			}
		}
	}

	/**
	 * Stores the byte array exactly as the source returns it, with no mapping.
	 */
	private class BytesColumn extends ColumnBinder {

		BytesColumn(com.ibm.fluidquery.jdbc.eloquabase.RowSource source, int columnIndex, int sourceIndex) {

			super(source, columnIndex, sourceIndex);
		}

		@Override
		final void bind(Object row[]) throws SQLException {

			if (source.isNull(sourceIndex)) {

				row[columnIndex] = null;

			} else {

				byte[] value = source.getBytes(sourceIndex);
				row[columnIndex] = value;
			}
		}
	}

	/**
	 * Integer division truncates toward zero, so a source value of 1999 becomes 1 and -1999
	 * becomes -1 before being wrapped in EpochTimeValue.
	 */
	private class DateColumn extends ColumnBinder {

		DateColumn(com.ibm.fluidquery.jdbc.eloquabase.RowSource source, int columnIndex, int sourceIndex) {

			super(source, columnIndex, sourceIndex);
		}

		@Override
		final void bind(Object row[]) throws SQLException {

			if (source.isNull(sourceIndex)) {

				row[columnIndex] = null;

			} else {

				DriverTimestamp timestamp = source.getTimestamp(sourceIndex);

				// scale the source timestamp down by 1000
				long dateInMillis = timestamp.getValue() / 1000;

				row[columnIndex] = new EpochTimeValue(dateInMillis);
			}
		}
	}

	/**
	 * Converts through ValueMapper.fromDecimal.
	 */
	private class DecimalColumn extends ColumnBinder {

		DecimalColumn(com.ibm.fluidquery.jdbc.eloquabase.RowSource source, int columnIndex, int sourceIndex) {

			super(source, columnIndex, sourceIndex);
		}

		@Override
		final void bind(Object row[]) throws SQLException {

			if (source.isNull(sourceIndex)) {

				row[columnIndex] = null;

			} else {

				java.math.BigDecimal value = source.getBigDecimal(sourceIndex);
				row[columnIndex] = com.ibm.fluidquery.eloquaphoenix.sql.map.ValueMapper.fromDecimal(value);
			}
		}
	}

	/**
	 * Passes the raw IEEE bits; Double.doubleToLongBits collapses every NaN to a single canonical
	 * bit pattern.
	 */
	private class DoubleColumn extends ColumnBinder {

		DoubleColumn(com.ibm.fluidquery.jdbc.eloquabase.RowSource source, int columnIndex, int sourceIndex) {

			super(source, columnIndex, sourceIndex);
		}

		@Override
		final void bind(Object row[]) throws SQLException {

			if (source.isNull(sourceIndex)) {

				row[columnIndex] = null;

			} else {

				double value = source.getDouble(sourceIndex);
				row[columnIndex] = com.ibm.fluidquery.eloquaphoenix.sql.map.ValueMapper.fromDoubleBits(Double.doubleToLongBits(value));
			}
		}
	}

	/**
	 * Also serves TINYINT and SMALLINT columns, which are read through getInt.
	 */
	private class IntegerColumn extends ColumnBinder {

		IntegerColumn(com.ibm.fluidquery.jdbc.eloquabase.RowSource source, int columnIndex, int sourceIndex) {

			super(source, columnIndex, sourceIndex);
		}

		@Override
		final void bind(Object row[]) throws SQLException {

			if (source.isNull(sourceIndex)) {

				row[columnIndex] = null;

			} else {

				int value = source.getInt(sourceIndex);
				row[columnIndex] = com.ibm.fluidquery.eloquaphoenix.sql.map.ValueMapper.fromInt(value);
			}
		}
	}

	/**
	 * Converts through ValueMapper.fromLong.
	 */
	private class LongColumn extends ColumnBinder {

		LongColumn(com.ibm.fluidquery.jdbc.eloquabase.RowSource source, int columnIndex, int sourceIndex) {

			super(source, columnIndex, sourceIndex);
		}

		@Override
		final void bind(Object row[]) throws SQLException {

			if (source.isNull(sourceIndex)) {

				row[columnIndex] = null;

			} else {

				long value = source.getLong(sourceIndex);
				row[columnIndex] = com.ibm.fluidquery.eloquaphoenix.sql.map.ValueMapper.fromLong(value);
			}
		}
	}

	/**
	 * Also serves type 100 columns, which are read through getString.
	 */
	private class StringColumn extends ColumnBinder {

		StringColumn(com.ibm.fluidquery.jdbc.eloquabase.RowSource source, int columnIndex, int sourceIndex) {

			super(source, columnIndex, sourceIndex);
		}

		@Override
		final void bind(Object row[]) throws SQLException {

			if (source.isNull(sourceIndex)) {

				row[columnIndex] = null;

			} else {

				String value = source.getString(sourceIndex);
				row[columnIndex] = com.ibm.fluidquery.eloquaphoenix.sql.map.ValueMapper.fromString(value);
			}
		}
	}

	/**
	 * Uses the same timestamp scaling as DateColumn, so both time and date values reach the server
	 * as EpochTimeValue.
	 */
	private class TimeColumn extends ColumnBinder {

		TimeColumn(com.ibm.fluidquery.jdbc.eloquabase.RowSource source, int columnIndex, int sourceIndex) {

			super(source, columnIndex, sourceIndex);
		}

		@Override
		final void bind(Object row[]) throws SQLException {

			if (source.isNull(sourceIndex)) {

				row[columnIndex] = null;

			} else {

				DriverTimestamp timestamp = source.getTimestamp(sourceIndex);

				// scale the source timestamp down by 1000
				long dateInMillis = timestamp.getValue() / 1000;

				row[columnIndex] = new EpochTimeValue(dateInMillis);
			}
		}
	}

	/**
	 * Same conversion as DateColumn; any part of the source value below one unit after the
	 * division by 1000 is dropped.
	 */
	private class TimestampColumn extends ColumnBinder {

		TimestampColumn(com.ibm.fluidquery.jdbc.eloquabase.RowSource source, int columnIndex, int sourceIndex) {

			super(source, columnIndex, sourceIndex);
		}

		@Override
		final void bind(Object row[]) throws SQLException {

			if (source.isNull(sourceIndex)) {

				row[columnIndex] = null;

			} else {

				DriverTimestamp timestamp = source.getTimestamp(sourceIndex);

				// scale the source timestamp down by 1000
				long dateInMillis = timestamp.getValue() / 1000;

				row[columnIndex] = new EpochTimeValue(dateInMillis);
			}
		}
	}

}
