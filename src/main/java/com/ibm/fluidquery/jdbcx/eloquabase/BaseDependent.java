package com.ibm.fluidquery.jdbcx.eloquabase;

/** A wrapper over a driver object that can be cut loose from it. */
public interface BaseDependent {

  Object getBaseObject();

  void clearBaseObject();
}
