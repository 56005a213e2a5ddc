package com.ibm.fluidquery.eloquautil;

/** A resource could not be found or read. */
public class ResourceLoadException extends Exception {

  private static final long serialVersionUID = 1L;

  public ResourceLoadException(String message, Throwable cause) {
    super(message, cause);
  }
}
