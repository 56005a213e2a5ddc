package com.ibm.fluidquery.jdbc.eloquabase;

/**
 * Reads URLs of the form jdbc:fluidquery:&lt;driver name in lower case&gt;://&lt;serverName&gt;[:&lt;portNumber&gt;][;&lt;property&gt;=&lt;value&gt;]...
 * The prefix is matched without regard to case; a test (null properties) looks at the prefix alone,
 * so a URL whose attributes cannot be read is still recognised.
 */
public class DriverURLParser implements BaseURLParser {

  @Override
  public boolean acceptsUrl(String driverName, String url, ConnectionProperties props) {
    String prefix = "jdbc:fluidquery:" + driverName.toLowerCase() + "://";
    if (url == null || !url.regionMatches(true, 0, prefix, 0, prefix.length())) {
      return false;
    }
    if (props == null) {
      return true;
    }
    java.util.List<String> parts = split(url.substring(prefix.length()));
    String server = parts.get(0).trim();
    int colon = server.lastIndexOf(':');
    if (colon > -1) {
      String port = server.substring(colon + 1);
      if (port.isEmpty() || !port.chars().allMatch(Character::isDigit)) {
        return false;
      }
      props.setValue("portNumber", port);
      server = server.substring(0, colon);
    }
    if (!server.isEmpty()) {
      props.setValue("serverName", server);
    }
    for (String part : parts.subList(1, parts.size())) {
      int eq = part.indexOf('=');
      if (eq < 1) {
        // an empty attribute (a trailing ';') is allowed; anything else must be name=value
        if (part.trim().isEmpty()) {
          continue;
        }
        return false;
      }
      props.setValue(part.substring(0, eq).trim(), part.substring(eq + 1));
    }
    return true;
  }

  /** Splits at each ';' outside parentheses, so a value such as (log=(file)a;b=c) stays whole. */
  static java.util.List<String> split(String text) {
    java.util.List<String> parts = new java.util.ArrayList<>();
    int depth = 0, start = 0;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      depth += c == '(' ? 1 : c == ')' ? -1 : 0;
      if (c == ';' && depth == 0) {
        parts.add(text.substring(start, i));
        start = i + 1;
      }
    }
    parts.add(text.substring(start));
    return parts;
  }
}
