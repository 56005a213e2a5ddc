package com.ibm.fluidquery.jdbcspyeloqua;

import java.io.PrintWriter;
import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The spy logger of a data source: it writes to the data source's log writer (or where its spy
 * attributes say), and spells out the XA values and failures that SpyXAResource logs.
 */
public class SpyLoggerForDataSource extends SpyLoggerForDriver {

  private static final int[] FLAGS = { XAResource.TMJOIN, XAResource.TMENDRSCAN, XAResource.TMSTARTRSCAN,
      XAResource.TMSUSPEND, XAResource.TMSUCCESS, XAResource.TMRESUME, XAResource.TMFAIL, XAResource.TMONEPHASE };
  private static final String[] FLAG_NAMES = { "TMJOIN", "TMENDRSCAN", "TMSTARTRSCAN", "TMSUSPEND", "TMSUCCESS",
      "TMRESUME", "TMFAIL", "TMONEPHASE" };

  public SpyLoggerForDataSource(Object dataSource, PrintWriter logTarget) {
    this.out = logTarget;
  }

  public String xidToString(Xid xid) {
    return xid == null ? "null" : "Xid[formatId=" + xid.getFormatId() + ", gtrid=" + hex(xid.getGlobalTransactionId())
        + ", bqual=" + hex(xid.getBranchQualifier()) + "]";
  }

  private static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      sb.append(String.format("%02x", b));
    }
    return sb.toString();
  }

  /** The names of the flags set, joined by '|'; TMNOFLAGS for none. */
  public String flagsToString(int flags) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < FLAGS.length; i++) {
      if ((flags & FLAGS[i]) != 0) {
        sb.append(sb.length() > 0 ? "|" : "").append(FLAG_NAMES[i]);
      }
    }
    return sb.length() > 0 ? sb.toString() : "TMNOFLAGS";
  }

  public String prepareResultToString(int result) {
    return result == XAResource.XA_OK ? "XA_OK" : result == XAResource.XA_RDONLY ? "XA_RDONLY" : String.valueOf(result);
  }

  /** Logs the failure and gives it as an XAException (XAER_RMERR around any other Throwable). */
  public XAException toXAException(Throwable cause) {
    println("Exception: " + cause);
    if (cause instanceof XAException) {
      return (XAException) cause;
    }
    XAException x = new XAException(XAException.XAER_RMERR);
    x.initCause(cause);
    return x;
  }

  public SQLException logSqlException(SQLException e) {
    println("Exception: " + e);
    return e;
  }
}
