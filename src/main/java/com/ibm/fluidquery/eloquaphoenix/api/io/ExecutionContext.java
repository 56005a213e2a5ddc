package com.ibm.fluidquery.eloquaphoenix.api.io;

import com.ibm.fluidquery.eloquaphoenix.api.AbstractSessionFactory;
import com.ibm.fluidquery.eloquaphoenix.api.SessionSettings;
import com.ibm.fluidquery.eloquaphoenix.sql.ConfigLoader;

/**
 * What a session works within: the session pool (null when sessions are not pooled), the
 * statement being run (null when none) and its settings (null when none).
 */
public interface ExecutionContext {
    AbstractSessionFactory getSessionPool();

    ConfigLoader getCurrentStatement();

    SessionSettings getSettings();
}
