package com.ibm.fluidquery.eloquaphoenix.api.io;

import java.util.ArrayList;
import java.util.List;

import com.ibm.fluidquery.eloquaphoenix.api.AbstractSessionFactory;
import com.ibm.fluidquery.eloquaphoenix.api.SessionSettings;
import com.ibm.fluidquery.eloquaphoenix.sql.ConfigLoader;
import com.ibm.fluidquery.eloquaphoenix.sql.Expr;

/**
 * A parsed statement, and the context a session works within while it runs (the session pool and
 * the statement's ConfigLoader, set by the engine). SELECT: columns (empty for *), countAll for
 * COUNT(*), condition, orderBy with descending, limit (TOP n or LIMIT n, -1 for none). INSERT:
 * columns (empty when not listed) and values. UPDATE: columns and values (column i is set to value
 * i), condition. DELETE: condition. BULK: operation, columns and the options text that follows
 * them.
 */
public class SqlStatement implements ExecutionContext {

    public static final int SELECT = 1, INSERT = 2, UPDATE = 3, DELETE = 4, BULK = 5;

    public int kind;
    public String sql;
    public String schema;
    public String table;
    public final List<Expr> columns = new ArrayList<>();
    public boolean countAll;
    public Expr condition;
    public final List<Expr> orderBy = new ArrayList<>();
    public final List<Boolean> descending = new ArrayList<>();
    public long limit = -1;
    public final List<Expr> values = new ArrayList<>();
    public String operation;
    public String options;
    public int parameterCount;
    public AbstractSessionFactory sessionPool;
    public ConfigLoader config;

    @Override
    public AbstractSessionFactory getSessionPool() {
        return sessionPool;
    }

    @Override
    public ConfigLoader getCurrentStatement() {
        return config;
    }

    /** A statement carries no settings of its own. */
    @Override
    public SessionSettings getSettings() {
        return null;
    }
}
