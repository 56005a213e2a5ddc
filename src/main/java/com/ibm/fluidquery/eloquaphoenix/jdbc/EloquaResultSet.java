/*
 * Exposes the rows of a ResultPlan through a RowNavigator, one row per next() call. The
 * constructor only records the connection; initialize() must run before next() can return true,
 * since next() returns false while the plan is unset. Each fetched row is copied into the column
 * accessors' setters, which getColumn() then exposes by 1-based index. close() hands the
 * navigator's position to the session or resets the navigator, then clears all per-result state.
 */
package com.ibm.fluidquery.eloquaphoenix.jdbc;

import com.ibm.fluidquery.eloquaphoenix.sql.EloquaSqlException;
import com.ibm.fluidquery.eloquaphoenix.sql.navigator.RowNavigator;
import com.ibm.fluidquery.eloquaphoenix.sql.navigator.ScrollableNavigator;
import com.ibm.fluidquery.eloquaphoenix.sql.result.ResultContext;
import com.ibm.fluidquery.eloquaphoenix.sql.result.ResultModes;
import com.ibm.fluidquery.eloquaphoenix.sql.result.ResultPlan;
import com.ibm.fluidquery.jdbc.eloquabase.EloquaColumn;
import com.ibm.fluidquery.jdbc.eloquabase.EloquaStatement;
import com.ibm.fluidquery.jdbc.eloquabase.ReadOptions;

import java.sql.SQLException;

public class EloquaResultSet extends ReadOptions
{
	static String revision = "$Revision: #1 $";

	private ResultPlan resultSet;
	private ResultContext resultContext;
	private RowNavigator navigator;
	private int fetchMode;

	private int rowCount;
	private boolean booleanfetched;
	private ColumnAccessor[] columns;
	EloquaConnection connection;

	EloquaResultSet(EloquaStatement statement)
	{
		connection = (EloquaConnection) statement.connection;
	}

	final void initialize(ResultPlan plan, ResultContext context,
			ColumnAccessor[] accessors)
	{
		resultSet = plan;
		resultContext = context;
		columns = accessors;
		navigator = plan.createNavigator();

		// Wrap the navigator so its position can be restored on the connection
		if (plan.navigationType == 3 && plan.navigationMode == 1)
		{
			navigator = new ScrollableNavigator(connection.session, navigator);
		}
		fetchMode = plan.fetchMode;
	}

	@Override
	public void close() throws SQLException
	{
		super.close();
		// A second close, or one before initialize(), has no navigator and nothing more to do.
		if (navigator == null)
			return;
		try
		{
			// A navigator error is converted by the connection before any field is cleared, so a
			// failed close leaves the state in place.
			if (ResultModes.retainsPosition(fetchMode))
			{
				connection.session.restore(navigator.getPosition());
			}
			else
				navigator.reset();
		} catch (EloquaSqlException exception)
		{
			throw connection.translate(exception);
		}
		resultSet = null;
		navigator = null;
		columns = null;
		booleanfetched = false;
		rowCount = 0;
	}

	@Override
	public int getType()
	{
		return 2;
	}

	@Override
	public boolean next(int position) throws SQLException
	{
		try
		{
			if (resultSet == null)
				return false;
			// begin() receives the same context on every call, not only the first.
			navigator.begin(resultContext);
			boolean flag = navigator.hasNext();
			if (flag)
			{
				Object values[] = navigator.getRow();
				// Value j goes to accessor j, so the row needs at least as many values as there
				// are accessors.
				int i = columns.length;
				for (int j = 0; j < i; j++)
					columns[j].setter.setValue(values[j]);
				// Counts rows delivered since initialize(); close() sets it back to zero.
				rowCount++;
			}
			return flag;
		} catch (EloquaSqlException exception)
		{
			throw connection.translate(exception);
		}
	}

	@Override
	public EloquaColumn getColumn(int columnIndex, int mode) throws SQLException
	{
		// Index 1 maps to columns[0]; 0 or an index past the last accessor throws
		// ArrayIndexOutOfBoundsException, and mode is ignored.
		return columns[columnIndex - 1].column;
	}

}
