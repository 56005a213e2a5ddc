/*
 * Creates Eloqua table adapter sessions for the driver: each new session is wrapped in an
 * EloquaTableAdapter and authenticated before it is returned, and releasing a session does
 * nothing.
 */
package com.ibm.fluidquery.jdbc.eloqua.adapter;

import com.ibm.fluidquery.eloquaphoenix.api.AbstractSessionFactory;
import com.ibm.fluidquery.eloquaphoenix.api.DriverBase;
import com.ibm.fluidquery.eloquaphoenix.api.Session;

public class EloquaAdapterFactory extends AbstractSessionFactory {

  public EloquaAdapterFactory(DriverBase info) {
    super(info);
  }

  @Override
  protected EloquaTableAdapter createSession(Session sess) {
    EloquaTableAdapter ta = new EloquaTableAdapter(sess);
    ta.authenticate(sess);
    return ta;
  }

  @Override
  protected void release(Session sess) {
    /* EMPTY */
  }
}
