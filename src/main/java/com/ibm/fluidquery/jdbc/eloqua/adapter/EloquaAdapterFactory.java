package com.ibm.fluidquery.jdbc.eloqua.adapter;

import com.ibm.fluidquery.eloquaphoenix.api.BaseAdapterFactory;
import com.ibm.fluidquery.eloquaphoenix.api.ConnectionInfo;
import com.ibm.fluidquery.eloquaphoenix.api.Session;

public class EloquaAdapterFactory extends BaseAdapterFactory {

  public EloquaAdapterFactory(ConnectionInfo info) {
    super(info);
  }

  /**
   * Endpoints are discovered before the adapter is returned, because URL resolution needs both
   * base URLs.
   */
  @Override
  protected EloquaTableAdapter createAdapter(Session sess) {
    EloquaTableAdapter ta = new EloquaTableAdapter(sess);
    ta.discoverEndpoints(sess);
    return ta;
  }

  @Override
  protected void onInit(Session sess) {
    /* EMPTY */
  }
}
