package com.ibm.fluidquery.eloquautil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Loads a properties resource named relative to a class. */
public class PropertiesLoader {

  private final Class<?> anchor;
  private final String name;

  public PropertiesLoader(Class<?> anchor, String name) {
    this.anchor = anchor;
    this.name = name;
  }

  public Properties load() throws ResourceLoadException {
    try (InputStream in = anchor.getResourceAsStream(name)) {
      if (in == null) {
        throw new ResourceLoadException(name + " not found beside " + anchor.getName(), null);
      }
      Properties p = new Properties();
      p.load(in);
      return p;
    } catch (IOException e) {
      throw new ResourceLoadException(name + ": " + e, e);
    }
  }
}
