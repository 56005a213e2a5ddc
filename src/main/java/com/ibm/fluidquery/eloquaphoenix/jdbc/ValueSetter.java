package com.ibm.fluidquery.eloquaphoenix.jdbc;

import java.sql.SQLException;

/** 
 * This interface sets the value of a Column based on a particular Java Object 
 * 
 */


public  interface ValueSetter {
	
	/**
	 * Type codes assigned as sqlType by the column classes in this package; each must stay
	 * distinct.
	 */
	public static final int TYPE_BIT = 51;
    public static final int TYPE_INTEGER = 52;
    public static final int TYPE_NUMERIC = 53;
    public static final int TYPE_DOUBLE = 54;
    public static final int TYPE_SMALLINT = 55;
    public static final int TYPE_VARCHAR = 56;
    public static final int TYPE_BINARY = 57;
    public static final int TYPE_DATE = 58; 
    public static final int TYPE_TIME = 59;
    public static final int TYPE_TIMESTAMP = 60;
    public static final int TYPE_BOOLEAN = 61;

	/**
	 * The column classes here cast obj to the type they expect, so a mismatched object fails with
	 * ClassCastException.
	 */
	public void setValue(Object obj) throws SQLException;;

}
