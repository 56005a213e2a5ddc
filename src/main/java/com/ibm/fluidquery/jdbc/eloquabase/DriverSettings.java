package com.ibm.fluidquery.jdbc.eloquabase;

import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.DriverBase;
import com.ibm.fluidquery.eloquaphoenix.api.props.ConnectionOptions;
import com.ibm.fluidquery.eloquaphoenix.api.props.PropertyDescriptor;
import com.ibm.fluidquery.eloquaphoenix.api.props.PropertyGroup;
import com.ibm.fluidquery.eloquaphoenix.api.props.SessionTemplate;

import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The settings a driver registers: the session template of its REST driver (login, service and
 * session properties) and its own property group.
 */
public class DriverSettings {

  private final DriverBase driver;
  private final SessionTemplate template;
  private final PropertyGroup group;

  public DriverSettings(DriverBase driver, SessionTemplate template, PropertyGroup group) {
    this.driver = driver;
    this.template = template;
    this.group = group;
  }

  public DriverBase getDriver() {
    return driver;
  }

  private List<PropertyDescriptor> all() {
    List<PropertyDescriptor> all = new ArrayList<>(template.getProperties().getAll());
    if (group != null) {
      all.addAll(group.getProperties().getAll());
    }
    return all;
  }

  /** The registered setting of that name (without regard to case), or null. */
  public PropertyDescriptor getSetting(String name) {
    PropertyDescriptor d = template.getProperties().get(name);
    return d != null || group == null ? d : group.getProperties().get(name);
  }

  /** Every registered setting with its default value. */
  public DriverPropertyInfo[] getPropertyInfo() {
    List<DriverPropertyInfo> info = new ArrayList<>();
    for (PropertyDescriptor d : all()) {
      info.add(new DriverPropertyInfo(d.getKey(), d.getDefaultValue() == null ? null : String.valueOf(d.getDefaultValue())));
    }
    return info.toArray(new DriverPropertyInfo[0]);
  }

  /** The defaults as text, by key. */
  public LinkedHashMap<String, String> getDefaults() {
    LinkedHashMap<String, String> defaults = new LinkedHashMap<>();
    for (PropertyDescriptor d : all()) {
      if (d.getDefaultValue() != null) {
        defaults.put(d.getKey(), String.valueOf(d.getDefaultValue()));
      }
    }
    return defaults;
  }

  /**
   * The typed options of the given properties: [0] the session's (template), [1] the driver
   * configuration's (group). A refused value throws an SQLException with the refusal's text,
   * state and code.
   */
  public ConnectionOptions[] resolve(ConnectionProperties props) throws SQLException {
    try {
      ConnectionOptions session = template.resolve(driver, props.toProperties());
      ConnectionOptions config = group == null ? session : group.resolve(driver, props.toProperties());
      return new ConnectionOptions[] { session, config };
    } catch (AuthException e) {
      throw new SQLException(e.getMessage(), e.getState(), e.getErrorCode(), e);
    }
  }
}
