/*
 * Fans out statement events: for each listed entry that is a PreparedStatement, every registered
 * listener gets its own StatementEvent whose source is the pooled connection given at
 * construction.
 */
package com.ibm.fluidquery.jdbcx.eloquabase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.PooledConnection;
import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;

/**
 * Tells the statement event listeners of a pooled connection that its prepared statements were
 * closed, or failed.
 */
public class EventNotifier {

  private final PooledConnection source;
  /**
   * Copy-on-write, so a listener added or removed while an event is being fired does not disturb
   * the loop already running.
   */
  private final List<StatementEventListener> listeners = new CopyOnWriteArrayList<>();

  public EventNotifier(PooledConnection source) {
    this.source = source;
  }

  public void addListener(StatementEventListener listener) {
    listeners.add(listener);
  }

  public void removeListener(StatementEventListener listener) {
    listeners.remove(listener);
  }

  /**
   * Entries that are not PreparedStatement are skipped. For example, two prepared statements and
   * three listeners make six statementClosed calls, one statement at a time.
   */
  public void fireStatementEvents(List statements, List sqlStates) throws SQLException {
    for (Object s : statements) {
      if (s instanceof PreparedStatement) {
        for (StatementEventListener l : listeners) {
          l.statementClosed(new StatementEvent(source, (PreparedStatement) s));
        }
      }
    }
  }

  /**
   * Each event carries the same exception, so one failure is reported once for each prepared
   * statement in the list.
   */
  public void fireStatementErrors(SQLException e, List statements) {
    for (Object s : statements) {
      if (s instanceof PreparedStatement) {
        for (StatementEventListener l : listeners) {
          l.statementErrorOccurred(new StatementEvent(source, (PreparedStatement) s, e));
        }
      }
    }
  }
}
