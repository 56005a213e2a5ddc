/*
 * Declares the factory through which the driver base builds its connection, metadata, statement,
 * cursor, value, procedure and wrapper objects. BaseDriver reaches one instance through
 * DriverRegistry.classCreator rather than calling constructors. The JDBC-facing wrappers
 * (WrappedConnection, WrappedStatement, ResultSetWrapper and the handles) are built from a wrapped
 * connection plus the underlying java.sql object, while the internal handles are built from a
 * DriverConnection. Error handling is built in two steps: createErrorMessages per driver name,
 * then createErrorHandle from those messages and a flag.
 */
package com.ibm.fluidquery.jdbc.eloquabase;

import com.ibm.fluidquery.eloquaphoenix.api.props.ConnectionOptions;
import com.ibm.fluidquery.jdbcx.eloquabase.CallableHandle;
import com.ibm.fluidquery.jdbcx.eloquabase.MetaDataHandle;
import com.ibm.fluidquery.jdbcx.eloquabase.ParameterSource;
import com.ibm.fluidquery.jdbcx.eloquabase.PreparedHandle;
import com.ibm.fluidquery.jdbcx.eloquabase.ResultSetWrapper;
import com.ibm.fluidquery.jdbcx.eloquabase.WrappedConnection;
import com.ibm.fluidquery.jdbcx.eloquabase.WrappedStatement;
import com.ibm.fluidquery.jdbcx.eloquabase.XAConnectionWrapper;
import com.ibm.fluidquery.jdbcx.eloquabase.XADataSourceImpl;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public interface BaseClassCreator {

	/**
	 * Interface fields are implicitly public, static and final, so this marker is a constant
	 * shared by every implementer.
	 */
	public static String footprint = "$Revision: #1 $";

	public DriverConnection createConnectionInfo();
	
    public XAConnectionWrapper createXAConnection(XADataSourceImpl dataSource,  DriverConnection connection) throws SQLException;
	
    public TableHandle createTableHandle(DriverConnection dc, String    schema, int val4, int val2, int i0) throws SQLException;
    
    public ColumnHandle createColumnHandle(TableHandle dh, ColumnInfo cf);
    
    public DatabaseMetaHandle createDatabaseMetaHandle(Connection driverConn);
    
    /**
     * BaseDriver's version helpers call this with null options because they only read
     * getDriverVersion from the result.
     */
    public BaseDatabaseMetaData createDatabaseMetaData(DriverConnection connection, ConnectionOptions options) throws SQLException;
    
    public CursorHandle createCursor(CursorSource cr);
    
    public ProcedureInfo createProcedure(DriverConnection c0, String string0, int val0, int val2, int val3, 
                 boolean bool0, QueryOptions opts,  String[] recBuf) throws SQLException;
     
    public  ProcedureHandle createProcedureHandle(ProcedureInfo proc, ColumnInfo recBuf);
                 
    public ResultHandle createResultHandle(StatementHandle st, QueryOptions opts, ReadOptions ro) throws SQLException;
    
    public  ValueHandle createValueHandle(Object val1, ExceptionFactory rm);
    
    public  StatementHandle createStatementHandle(DriverConnection dc, int type, int concurrency, int holdability)
                   throws SQLException;
    
    public   CallableHandle createCallableHandle(WrappedConnection conn, CallableStatement cs);

    /**
     * Returns a WrappedConnection built from a ParameterSource and an ExceptionFactory.
     */
    public   WrappedConnection createParameterHandle(ParameterSource ps, ExceptionFactory msgs);
    
    public   MetaDataHandle createMetaDataHandle(DatabaseMetaData md,   WrappedConnection conn);
    
    public   ParameterSource createParameterSource(DriverConnection dc);
    
    public   PreparedHandle createPreparedHandle (WrappedConnection wc, PreparedStatement ps);
    
    public   ResultSetWrapper createResultSetHandle(WrappedStatement ws, ResultSet rs, WrappedConnection wc) throws SQLException;
    
    public   ResultSetWrapper createRowHandle(ResultSet rs, WrappedConnection wc) throws SQLException;
    
    public   WrappedStatement createStatementWrapper(WrappedConnection wc, Statement st);
    
    /**
     * BaseDriver calls this once per driver instance and keeps the result in its factory field for
     * reuse.
     */
    public ExceptionFactory createErrorMessages(String driverName) throws SQLException;
    
    /**
     * BaseDriver calls this on every getMessagesFactory call, passing the cached factory's
     * messages and its includesDriverName flag, so each caller gets a fresh handle.
     */
    public ExceptionFactory createErrorHandle(BaseMessages messages, boolean includeDriverName) throws SQLException;
	
	
}
