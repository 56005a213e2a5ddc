/*
 * Turns the driver's parsed statement pieces into SQL text. Procedure calls become CALL
 * statements, and date/time literals get a TIME, DATE or TIMESTAMP keyword. Three function ids
 * become CURRENT_* keywords and native DDL gets a fixed prefix. Select queries pass through
 * unchanged, and getScale maps type ids to a scale.
 */
package com.ibm.fluidquery.eloquaphoenix.jdbc;

import com.ibm.fluidquery.jdbc.eloquabase.BaseSqlDialect;
import com.ibm.fluidquery.jdbc.eloquabase.ScalarFunction;
import com.ibm.fluidquery.jdbc.eloquabase.NativeDdl;
import com.ibm.fluidquery.jdbc.eloquabase.SelectQuery;
import com.ibm.fluidquery.jdbc.eloquabase.DateTimeLiteral;
import com.ibm.fluidquery.jdbc.eloquabase.ProcedureCall;

import java.sql.SQLException;

public class SqlDialect extends BaseSqlDialect {
	static String revision = "$Revision: #1 $";

	private EloquaConnection connection;
	
	SqlDialect(EloquaConnection connection) {
		this.connection = connection;
	}
	
	@Override
	public int getScale(int i) {
		// Ids 8193, 8194, 8196, 8200, 8209, 8213 and 8214 all give a scale of 2; any other id
		// gives 1.
		int scale;
		switch (i) {
			case 8193:
			case 8194:
			case 8196:
				scale = 2;
				break;
			case 8200:
			case 8213:
			case 8214:
				scale = 2;
				break;
			case 8209:
				scale = 2;
				break;
			default:
				scale = 1;
				break;
		}		
		return scale;
	}

	@Override
	public String translateProcedureCall(ProcedureCall proc) {
		StringBuilder sb = new StringBuilder();
		sb.append("CALL ");
		sb.append(proc.getName());
		sb.append("(");
		// The arguments are inserted exactly as getArguments returns them, so a name P with
		// arguments "1, 2" gives CALL P(1, 2).
		sb.append(proc.getArguments());
		sb.append(")");
		return sb.toString();		
	}

	@Override
	public String translateDateTimeLiteral(DateTimeLiteral dv) {
		String literal = null;
		switch (dv.getType()) {
			case 8193:
				literal = "TIME '" + dv.getTimeString() + "'";
				break;
			case 8194:
				literal = "DATE '" + dv.getDateString() + "'";
				break;
			default:
				// Any type other than the two above is written as a TIMESTAMP literal.
				literal = "TIMESTAMP '" + dv.getTimestampString() + "'";
				break;
		}
		return literal;
	}

	@Override
	public String translateFunction(ScalarFunction function) throws SQLException {
		switch (function.getId()) {
			case 16:
				return "CURRENT_DATE";
			case 17:
				return "CURRENT_TIME";
			case 18:
				return "CURRENT_TIMESTAMP";
			default:
				return function.toSql();
		}
	}

	@Override
	public String translateNativeDdl(NativeDdl query) throws SQLException {
		String ddl = query.getSql();
		// The DDL text follows the prefix as given, untouched.
		return "NATIVE DDL "  + ddl;
	}

	@Override
	public String translateQuery(SelectQuery query) throws SQLException {
		return query.getSql();
	}
}
