package com.ibm.fluidquery.eloquautil;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message texts of one bundle, keyed by the message id written as a decimal number.
 */
public class UtilLocalMessages {

  private ResourceBundle bundle;

  public void loadBundle(ResourceBundle rb) {
    this.bundle = rb;
  }

  // The parameters are filled in by the caller's MessageFormat; an unknown id throws
  // MissingResourceException so the caller can fall back to another bundle.
  public String getMessage(int id, String[] params) {
    if (bundle == null) {
      throw new MissingResourceException("No bundle", getClass().getName(), String.valueOf(id));
    }
    return bundle.getString(String.valueOf(id));
  }
}
