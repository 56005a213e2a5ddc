package com.ibm.fluidquery.jdbc.eloquabase;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The text connection properties of one connect: from the URL, the Properties argument and the
 * defaults, keyed without regard to case (the key keeps the spelling it was last set with).
 */
public class ConnectionProperties {

  private final LinkedHashMap<String, String[]> values = new LinkedHashMap<>();

  public ConnectionProperties(Properties defaults) {
    merge(defaults);
  }

  public String getValue(String key) {
    String[] kv = values.get(key.toLowerCase());
    return kv == null ? null : kv[1];
  }

  public void setValue(String key, String value) {
    values.put(key.toLowerCase(), new String[] { key, value });
  }

  public String remove(String key) {
    String[] kv = values.remove(key.toLowerCase());
    return kv == null ? null : kv[1];
  }

  public void setUser(char[] user) {
    setValue("user", new String(user));
  }

  public void setPassword(char[] password) {
    setValue("password", new String(password));
  }

  /** Every key of the given Properties replaces a value of the same name. */
  public void merge(Properties props) {
    for (String key : props.stringPropertyNames()) {
      setValue(key, props.getProperty(key));
    }
  }

  /** Each setting without a value here takes the setting's default. */
  public void applyDefaults(DriverSettings settings) {
    for (Map.Entry<String, String> d : settings.getDefaults().entrySet()) {
      if (getValue(d.getKey()) == null) {
        setValue(d.getKey(), d.getValue());
      }
    }
  }

  /** Checks every value against the settings: a missing required or a refused value throws. */
  public void validate(DriverSettings settings, ExceptionFactory errors) throws SQLException {
    settings.resolve(this);
  }

  public Properties toProperties() {
    Properties p = new Properties();
    for (String[] kv : values.values()) {
      if (kv[1] != null) {
        p.setProperty(kv[0], kv[1]);
      }
    }
    return p;
  }
}
