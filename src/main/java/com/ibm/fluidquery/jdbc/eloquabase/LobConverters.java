/*
 * Turns a column's value into a JDBC NClob or SQLXML. For a null column, both return null. Unless
 * the connection's mode is 0, they first call getString on the column; toNClob also skips that
 * call for CLOB columns. A non-null value is wrapped in the driver's DriverNClob or DriverSQLXML.
 * Failures that are not SQLExceptions become the factory's 6024 exception.
 */
package com.ibm.fluidquery.jdbc.eloquabase;

import java.io.Reader;
import java.sql.NClob;
import java.sql.SQLException;
import java.sql.SQLXML;

public class LobConverters {
    public static String footprint = "$Revision: #1 $";

    public static NClob toNClob(EloquaColumn baseData,  EloquaConnection f,  ExceptionFactory conn) throws SQLException {
        if (baseData.valueIsNull()) {
            if ((f != null) && (f.mode == 0)) {
                return null;
            }    

            if (baseData.isClob()) {
                return null;
            }
           
            // The result is discarded, so only the call's side effects or exceptions matter.
            baseData.getString(0, conn);

            return null;
        }
        
        try {
            NClob n = null;

            if (baseData.isClob()) {
                Object val = baseData.getObject();

                if (val != null) {                        
                    // A LobData is wrapped in a DriverNClob. Any other object must already be an
                    // NClob for the cast below.
                    if (val instanceof LobData) {
                        val = new DriverNClob((LobData)val, f, conn);
                    }
                    
                    n = (NClob)val;
                }
            } else {
                // Wrapping is switched off so the Reader comes back without a LimitedReader cap,
                // then switched back on. The uncapped Reader becomes the source of a
                // ReaderLobData.
                baseData.setWrapStreams(false);

                Reader r = baseData.getCharacterStream(-1, f, conn);

                baseData.setWrapStreams(true);

                ReaderLobData dr = new ReaderLobData(conn, r);

                n = new DriverNClob(dr, f, conn);
            }
                
            return n;
        } catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException)e;
            } else {
                throw conn.createException(
                    6024);
            }
        }
    }

    public static SQLXML toSQLXML(EloquaColumn baseData,  EloquaConnection f,  ExceptionFactory conn) throws SQLException {
        if (baseData.valueIsNull()) {
            if ((f != null) && (f.mode == 0))
                return null;

            baseData.getString(0, conn);

            return null;
        }
        
        try {
            DriverSQLXML x = new DriverSQLXML(conn);

            Object val = null;

            // The checks run in order: CLOB, then BLOB, then XML. Any other column gives its full
            // text, since precision -1 means no cut.
            if (baseData.isClob()) {
                val = baseData.getClob(f, conn);
            } else if (baseData.isBlob()) {
                val = baseData.getBlob(f, conn);
            } else if (baseData.isXml()) {
                val = baseData.getXml();
            } else {
                val = baseData.getString(-1, conn);
            }

            x.setValue(val);

            return x;
        } catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException)e;
            } else {
                throw conn.createException(
                    6024);
            }
        }
    }
}
