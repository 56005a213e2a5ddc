/*
 * Runs SQL text against a JDBC statement and prints the results to console streams in one of four
 * layouts: labeled rows, tab-separated rows, an aligned grid, or a bare row count. executeAndPrint
 * picks query or update from the first word of the script, hands the result set to a printer
 * chosen by OutputMode, closes it, and reports elapsed time and rows per second through
 * printTiming and formatDuration. The printers share quoteValue and the binary and time column
 * helpers so cell text is rendered the same way across layouts. The remaining utilities
 * pretty-print Jackson JSON trees, delete per-source log and cache files from several folders, and
 * report the SYSTEM_REST_EVENTS table of an open connection.
 */
package com.ibm.fluidquery.eloquaphoenix.api.core;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.fluidquery.eloquaphoenix.jdbc.EloquaConnection;
import com.ibm.fluidquery.eloquaphoenix.sql.ConfigLoader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SqlConsoleUtils {
  /**
   * Heading of the row-number column in printGrid; its length is the minimum width of that column.
   */
  private final static String ROW_LABEL = "ROW";
  /**
   * Shown in grid cells whose value is null, so that an empty string and a null look different.
   */
  private final static String NULL_TEXT = "«null»";
  /**
   * Width of the separator line in executeScripts and of printHeader lines, and the maximum width
   * of any grid column.
   */
  private final static int MAX_COLUMN_WIDTH = 100;

  public static void executeScripts(Statement aStatement, String[] theScripts) {
    // Scripts run in array order, and the loop stops at the first empty entry, so later scripts in
    // the array are skipped. Each failure is printed and the loop goes on to the next script.
    for (int i = 0; i < theScripts.length && !theScripts[i].isEmpty(); i++) {
      char[] line = new char[MAX_COLUMN_WIDTH];
      Arrays.fill(line, '_');
      System.out.println(line);
      // The percentage keeps one decimal of precision in the rounding and then drops it through
      // long division: for script 1 of 3, round(1000/3) = 333, and 333/10 = 33, so the line reads
      // "1 of 3 (33%)".
      System.out.print((i + 1) + " of " + theScripts.length + " (" + (Math.round((1000.0 * (i + 1)) / theScripts.length) / 10) + "%) ");
      System.out.println(theScripts[i]);
      try {
        executeAndPrint(System.out, aStatement, theScripts[i], null);
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns the row count from a query or the update count from any other statement. With a null
   * mode the header is not printed and the labeled layout is used. Timing always goes to
   * System.out, whatever theOut is.
   */
  public static int executeAndPrint(PrintStream theOut, Statement aStatement, String aScript, OutputMode theMode) throws SQLException {
    ResultSet rs;
    long start;
    int recordCount;
    if (theMode == null) {
      theMode = OutputMode.LABELS;
    } else {
      printHeader(theOut, aScript, null);
    }
    // Only the text before the first space is checked, without case, so "select x" is a query but
    // a script that starts with a line break or a tab goes to executeUpdate.
    String keyword = aScript.split(" ", 2)[0];
    if (keyword.toUpperCase().equals("SELECT")) {
      start = System.currentTimeMillis();
      // A prepared statement runs its own prepared SQL, so the script is then used only to choose
      // between query and update and to fill the header.
      if (aStatement instanceof PreparedStatement) {
        rs = ((PreparedStatement) aStatement).executeQuery();
      } else {
        rs = aStatement.executeQuery(aScript);
      }
      // The result set is closed even when reading or printing a row fails.
      try {
        switch (theMode) {
          case GRID:
            recordCount = printGrid(theOut, rs, true);
            break;
          case TABS:
            recordCount = printTabbedRows(theOut, rs, true);
            break;
          case NONE:
            // NONE reads every row to count them but prints nothing.
            recordCount = printRows(null, rs, true);
            break;
          default:
            recordCount = printRows(theOut, rs, true);
        }
        // For queries the measured time covers fetching and printing all rows, not only running
        // the query.
        start = System.currentTimeMillis() - start;
      } finally {
        CoreUtils.closeQuietly(rs);
      }
    } else {
      start = System.currentTimeMillis();
      if (aStatement instanceof PreparedStatement) {
        recordCount = ((PreparedStatement) aStatement).executeUpdate();
      } else {
        recordCount = aStatement.executeUpdate(aScript);
      }
      start = System.currentTimeMillis() - start;
    }
    printTiming(start, recordCount);
    return recordCount;
  }

  /**
   * Prints the title and a numbered line per row, with thePrefix before each of them. With a null
   * stream the rows are still read and counted, so the return value is the same either way.
   */
  public static int printLabeledRecords(PrintStream anOut, String aTitle, String thePrefix, ResultSet aResultSet) throws SQLException {
    int count = 0;
    if (anOut != null && aTitle != null) {
      if (thePrefix != null)
        anOut.print(thePrefix);
      printHeader(anOut, aTitle, null);
    }
    while (aResultSet.next()) {
      count += 1;
      if (anOut != null) {
        if (thePrefix != null)
          anOut.print(thePrefix);
        anOut.print(count);
        anOut.print("->");
      }
      printRecord(anOut, aResultSet, true);
    }
    return count;
  }

  /**
   * With a null stream it only advances the cursor to count rows. Otherwise each row is printed as
   * "n->label=value|…" through printRecord.
   */
  public static int printRows(PrintStream anOut, ResultSet aResultSet, boolean showRowNumbers) throws SQLException {
    int rowCount = 0;
    if (anOut == null) {
      while (aResultSet.next()) {
        rowCount += 1;
      }
    } else {
      while (aResultSet.next()) {
        rowCount += 1;
        if (showRowNumbers) {
          anOut.print(rowCount);
          anOut.print("->");
        }
        printRecord(anOut, aResultSet, true);
      }
    }
    return rowCount;
  }

  /**
   * Writes one label=value pair per column, separated by '|'. When allowNullOutput is false, null
   * columns are left out and the separator counts only printed columns, so a=1, b=null, c=x prints
   * as a=1|c="x".
   */
  public static void printRecord(PrintStream anOut, ResultSet aResultSet, boolean allowNullOutput) throws SQLException {
    String value;
    ResultSetMetaData meta = aResultSet.getMetaData();
    int count = meta.getColumnCount();
    boolean isFirstColumn = true;
    for (int i = 1; i <= count; i++) {
      value = aResultSet.getString(i);
      if (allowNullOutput || value != null) {
        if (anOut != null) {
          if (!isFirstColumn)
            anOut.print('|');
          isFirstColumn = false;
          anOut.print(meta.getColumnLabel(i));
          anOut.print('=');
          anOut.print(quoteValue(value));
        }
      }
    }
    if (anOut != null) {
      anOut.println();
      anOut.flush();
    }
  }

  /**
   * Prints the column labels on one tab-separated line, then one line per row. Binary and time
   * columns go through the same helpers as printGrid, and each cell is then passed through
   * quoteValue. The label line is printed even when there are no rows.
   */
  public static int printTabbedRows(PrintStream anOut, ResultSet aResultSet, boolean showRowNumbers) throws SQLException {
    String value;
    int rowCount = 0;
    if (anOut == null) {
      while (aResultSet.next()) {
        rowCount += 1;
      }
    } else {
      ResultSetMetaData meta = aResultSet.getMetaData();
      int count = meta.getColumnCount();
      for (int i = 1; i <= count; i++) {
        if (i > 1)
          anOut.print('\t');
        anOut.print(meta.getColumnLabel(i));
      }
      anOut.println();
      while (aResultSet.next()) {
        rowCount += 1;
        if (showRowNumbers) {
          // Row numbers are written as "<n>" followed by a tab, in front of the first column.
          anOut.print("<" + rowCount + ">\t");
        }
        for (int i = 1; i <= count; i++) {
          if (i > 1)
            anOut.print('\t');
          if (isBinaryColumn(meta, i)) {
            value = getBinaryText(aResultSet, i);
          } else if (isTimeColumn(meta, i)) {
            value = getTimeText(aResultSet, i);
          } else {
            value = aResultSet.getString(i);
          }
          anOut.print(quoteValue(value));
        }
        anOut.println();
      }
      anOut.flush();
    }
    return rowCount;
  }

  /**
   * Buffers every row in memory, because each column width must be known before any line is
   * printed. Row 0 of records holds the labels, so records.get(j) lines up with row number j and
   * the loop over j runs rowCount + 1 times.
   */
  public static int printGrid(PrintStream anOut, ResultSet aResultSet, boolean addRowColumn) throws SQLException {
    String[] cols;
    String output;
    int rowCount = 0;
    if (anOut == null) {
      while (aResultSet.next()) {
        rowCount += 1;
      }
    } else {
      ResultSetMetaData meta = aResultSet.getMetaData();
      int count = meta.getColumnCount();
      int[] lengths = new int[count];
      boolean[] rightJustify = new boolean[count];
      List<String[]> records = new ArrayList<String[]>();
      cols = new String[count];
      int type;
      for (int i = 1; i <= count; i++) {
        type = meta.getColumnType(i);
        cols[i-1] = meta.getColumnLabel(i);
        // A column is as wide as its longest label or cell, but never more than MAX_COLUMN_WIDTH.
        lengths[i-1] = Math.min(MAX_COLUMN_WIDTH, cols[i-1].length());
        // NUMERIC through DOUBLE is the contiguous JDBC code range 2..8 (NUMERIC, DECIMAL,
        // INTEGER, SMALLINT, FLOAT, REAL, DOUBLE). Together with BIGINT and TINYINT these columns
        // are right-aligned.
        rightJustify[i-1] = (type == Types.BIGINT || type == Types.TINYINT || (type >= Types.NUMERIC && type <= Types.DOUBLE));
      }
      records.add(cols);
      while (aResultSet.next()) {
        rowCount += 1;
        cols = new String[count];
        for (int i = 1; i <= count; i++) {
          if (isBinaryColumn(meta, i)) {
            cols[i-1] = getBinaryText(aResultSet, i);
          } else if (isTimeColumn(meta, i)) {
            cols[i-1] = getTimeText(aResultSet, i);
          } else {
            // Text cells are JSON-escaped rather than quoted, so control characters and quotes
            // cannot break a grid line.
            cols[i-1] = escapeJson(aResultSet.getString(i));
          }
          if (cols[i-1] == null) {
            cols[i-1] = NULL_TEXT;
          }
          lengths[i-1] = Math.min(MAX_COLUMN_WIDTH, Math.max(lengths[i-1], cols[i-1].length()));
        }
        records.add(cols);
      }
      // The row-number column is wide enough for "ROW" or for the last row number, whichever is
      // longer: 12345 rows give a width of 5.
      int maxRowCount = Math.max(ROW_LABEL.length(), Integer.toString(rowCount).length());
      for (int j = 0; j <= rowCount; j++) {
        anOut.print('|');
        if (addRowColumn) {
          if (j == 0) {
            anOut.print(CoreUtils.padLeft(ROW_LABEL, maxRowCount, ' '));
          } else {
            anOut.print(CoreUtils.padLeft(Integer.toString(j), maxRowCount, ' '));
          }
          anOut.print('|');
        }
        for (int i = 0; i < count; i++) {
          if (rightJustify[i]) {
            output = CoreUtils.padLeft(records.get(j)[i], lengths[i], ' ');
            // An over-long right-aligned cell keeps its first lengths - 1 characters and shows an
            // ellipsis in front, so the cell is still lengths characters wide.
            if (records.get(j)[i].length() > lengths[i]) {
              output = '\u2026' + output.substring(0, lengths[i] - 1);
            }
          } else {
            output = CoreUtils.padRight(records.get(j)[i], lengths[i], ' ');
            if (records.get(j)[i].length() > lengths[i]) {
              // Left-aligned cells are cut the other way: the first lengths - 1 characters are
              // kept and the ellipsis goes at the end.
              output = output.substring(0, lengths[i] - 1) + '\u2026';
            }
          }
          anOut.print(output);
          anOut.print('|');
        }
        anOut.println();
        // The dashed rule goes under the label line only, and only when at least one data row
        // follows.
        if (j == 0 && rowCount > 0) {
          anOut.print('|');
          if (addRowColumn) {
            anOut.print(CoreUtils.padLeft("", maxRowCount, '-'));
            anOut.print('|');
          }
          for (int i = 0; i < count; i++) {
            anOut.print(CoreUtils.padLeft("", lengths[i], '-'));
            anOut.print('|');
          }
          anOut.println();
        }
      }
      anOut.flush();
    }
    return rowCount;
  }

  /**
   * Returns the content of a JSON string literal without its surrounding quotes, or null for null
   * so the caller can substitute NULL_TEXT.
   */
  private static String escapeJson(String aValue) {
    if (aValue == null) {
      return null;
    }
    JsonStringEncoder encoder = JsonStringEncoder.getInstance();
    return new String(encoder.quoteAsString(aValue));
  }

  private static boolean isBinaryColumn(ResultSetMetaData meta, int i) throws SQLException {
    int type = meta.getColumnType(i);
    return (type == Types.VARBINARY || type == Types.LONGVARBINARY || type == Types.BINARY);
  }

  private static boolean isTimeColumn(ResultSetMetaData meta, int i) throws SQLException {
    int type = meta.getColumnType(i);
    return (type == Types.TIME || type == Types.TIME_WITH_TIMEZONE);
  }

  /**
   * Decodes the bytes as UTF-16BE and wraps them in '|' characters. quoteValue recognizes this
   * wrapping and then skips quoting. A null column value gives null.
   */
  private static String getBinaryText(ResultSet aResultSet, int i) throws SQLException {
    byte[] bytes = aResultSet.getBytes(i);
    String value = null;
    if (bytes != null) {
      try {
        value = '|' + new String(bytes, "UTF-16BE") + '|';
      } catch (UnsupportedEncodingException e) {
        value = "";  // Ignore - probably can't happen
      }
    }
    return value;
  }

  /**
   * Formats with milliseconds because the default Time text drops them. A new formatter is created
   * per call.
   */
  private static String getTimeText(ResultSet aResultSet, int i) throws SQLException {
    Time time = aResultSet.getTime(i);
    if (time == null) {
      return null;
    }
    return new SimpleDateFormat("HH:mm:ss.SSS").format(time);
  }

  /**
   * Numbers stay bare and all other text is double-quoted, with embedded quotes doubled. A leading
   * '-' and a single '.' still count as numeric, so "-12.5" stays unquoted while "1.2.3" and "12a"
   * are quoted. Null gives the word NULL, and an empty string gives empty output.
   */
  private static String quoteValue(String aValue) {
    if (aValue == null) {
      return "NULL";
    }
    StringBuilder out = new StringBuilder(aValue.length() + 20);
    boolean wasNumeric = true;
    // Values that look like JSON objects, JSON arrays or the binary text from getBinaryText are
    // printed without surrounding quotes and without doubling their quotes.
    boolean isJson = (aValue.length() > 1 && aValue.charAt(0) == '{' && aValue.charAt(aValue.length() - 1) == '}');
    boolean isJsonArray = (aValue.length() > 1 && aValue.charAt(0) == '[' && aValue.charAt(aValue.length() - 1) == ']');
    boolean isBinary = (aValue.length() > 1 && aValue.charAt(0) == '|' && aValue.charAt(aValue.length() - 1) == '|');
    for (int i = 0; i < aValue.length(); i++) {
      char ch = aValue.charAt(i);
      if (ch >= '0' && ch <= '9') {
        out.append(ch);
        continue;
      } else if (out.length() == 0 && ch == '-') {
        out.append(ch);
        continue;
      } else if (ch == '.' && out.toString().indexOf('.') == -1) {
        out.append(ch);
        continue;
      }
      // The opening quote is inserted in front of the digits already copied, at the first
      // character that is not numeric. Clearing wasNumeric makes sure it is inserted only once.
      if (wasNumeric && !isJson && !isJsonArray && !isBinary) {
        out.insert(0, '"');
      }
      wasNumeric = false;
      if (ch == '"' && !isJson && !isJsonArray && !isBinary) {
        out.append("\"\"");
      } else if (isBinary && ch == '|' && i > 0 && i < aValue.length() - 1) {
        out.append("\\|");
      } else if (ch >= 0x20 && ch <= 0x7f && ch != '\\')  {    // space to DEL, but the backslash (escaped below)
        out.append(ch);
      } else if (ch >= 0xa1 && ch <= 0x2ff && ch != 0xad) {    // First useful high block up to last letter
        out.append(ch);
      } else if (ch >= 0x370 && ch <= 0x3ff &&
          ch != 0x378 && ch != 0x379 && ch != 0x37f && ch != 0x380 &&
          ch != 0x381 && ch != 0x382 && ch != 0x383 && ch != 0x38b &&
          ch != 0x38d && ch != 0x3a2) {             // Greek and Coptic
        out.append(ch);
      } else if (ch >= 0x400 && ch <= 0x527 && (ch < 0x483 || ch > 0x489)) {        // Cyrillic without combining marks
        out.append(ch);
      } else if (ch >= 0x531 && ch <= 0x58a && ch != 0x557 && ch != 0x558 && ch != 0x588) {        // Armenian
        out.append(ch);
      } else if (ch == 0x58f || ch == 0x5c6) {
        out.append(ch);
      } else if (ch >= 0x5d0 && ch <= 0x5ea) {  // Hebrew
        out.append(ch);
      } else if (ch >= 0x5f0 && ch <= 0x5f4) {
        out.append(ch);
      } else if (ch >= 0x606 && ch <= 0x60f) {  // Arabic
        out.append(ch);
      } else if (ch == 0x61b) {
        out.append(ch);
      } else if (ch >= 0x61e && ch <= 0x64a) {
        out.append(ch);
      } else if (ch >= 0x660 && ch <= 0x66f) {
        out.append(ch);
      } else if (ch >= 0x671 && ch <= 0x6d5) {
        out.append(ch);
      } else if (ch >= 0x6dd && ch <= 0x6de) {
        out.append(ch);
      } else if (ch >= 0x6e5 && ch <= 0x6e6) {
        out.append(ch);
      } else if (ch == 0x6e9) {
        out.append(ch);
      } else if (ch >= 0x6ee && ch <= 0x70d) {
        out.append(ch);
      } else if (ch == 0x710) {                 // Syriac
        out.append(ch);
      } else if (ch >= 0x712 && ch <= 0x72f) {
        out.append(ch);
      } else if (ch >= 0x74d && ch <= 0x7a5) {        // Arabic Supplement and Thaana
        out.append(ch);
      } else if (ch == 0x7b1) {
        out.append(ch);
      } else if (ch >= 0x7c0 && ch <= 0x7ea) {        // NKo
        out.append(ch);
      } else if (ch >= 0x7f4 && ch <= 0x7fa) {
        out.append(ch);
      } else if (ch >= 0x800 && ch <= 0x815) {        // Samaritan
        out.append(ch);
      } else if (ch == 0x828) {
        out.append(ch);
      } else if (ch >= 0x830 && ch <= 0x83e) {
        out.append(ch);
      } else if (ch >= 0x840 && ch <= 0x858) {        // Mandaic
        out.append(ch);
      } else if (ch == 0x85e) {
        out.append(ch);
      } else if (ch == 0x8a0) {                       // Arabic Extended-A
        out.append(ch);
      } else if (ch >= 0x8a2 && ch <= 0x8ac) {
        out.append(ch);
      } else if (ch >= 0x2010 && ch <= 0x2027 && ch != 0x2011) { // general punctuation
        out.append(ch);
      } else if (ch >= 0x2030 && ch <= 0x205e) {      // more general punctuation
        out.append(ch);
      } else if (ch >= 0x2070 && ch <= 0x209c && ch != 0x2072 && ch != 0x2073 && ch != 0x208f) { // superscripts and subscripts
        out.append(ch);
      } else if (ch >= 0x20a0 && ch <= 0x20ba) {      // currency symbols!
        out.append(ch);
      } else if (ch >= 0x2100 && ch <= 0x2189) {      // letterlike symbols and number forms
        out.append(ch);
      } else if (ch >= 0x2190 && ch <= 0x23f3) {      // arrows, maths, technical
        out.append(ch);
      } else if (ch >= 0x2400 && ch <= 0x2426) {      // control pictures
        out.append(ch);
      } else if (ch >= 0x2440 && ch <= 0x244a) {      // OCR symbols
        out.append(ch);
      } else if (ch >= 0x2460 && ch <= 0x25ff) {     // enclosed alphanumerics+geometry
        out.append(ch);
      } else if (ch == '\t') {
        out.append("\\t");
      } else if (ch == '\n') {
        out.append("\\n");
      } else if (ch == '\r') {
        out.append("\\r");
      } else if (ch == '\\') {
        out.append("\\\\");
      } else {
        // anything else as a four digit unicode escape
        out.append("\\u").append(Integer.toHexString(0x10000 | ch).substring(1));
      }
    }
    // The closing quote is added only if an opening quote was inserted, that is, only if the loop
    // met a non-numeric character.
    if (!wasNumeric && !isJson && !isJsonArray && !isBinary) {
      out.append('"');
    }
    return out.toString();
  }

  /**
   * Prints a JSON node to the given stream.
   * @param anIndent spaces per level if positive, tabs per level if negative, a single line if zero
   */
  public static void printJson(OutputStream anOut, JsonNode aNode, int anIndent) {
    // A caller's PrintStream is written to directly, and a trailing line break is added only in
    // indented mode. Any other stream is wrapped, flushed, and left open.
    if (anOut instanceof PrintStream) {
      printJsonNode((PrintStream) anOut, aNode, null, anIndent, 0);
      if (anIndent != 0) {
        ((PrintStream) anOut).println();
      }
    } else {
      PrintStream out = new PrintStream(anOut);
      printJsonNode(out, aNode, null, anIndent, 0);
      out.flush();
    }
  }

  /**
   * Writes one node at aDepth, prefixed by its quoted field name when it is an object member. Each
   * nested child starts on a new line in indented mode. Closing brackets go on their own line at
   * the parent's indentation.
   */
  private static void printJsonNode(PrintStream anOut, JsonNode aNode, String aName, int anIndent, int aDepth) {
    if (aDepth > 0 && anIndent != 0) {
      anOut.println();
    }
    // The padding is depth times the indent magnitude: depth 2 with indent 2 gives four spaces,
    // and with indent -1 it gives two tabs. An indent of 0 gives no padding.
    char[] padding = new char[aDepth * Math.abs(anIndent)];
    Arrays.fill(padding, anIndent > 0 ? ' ' : '\t');
    anOut.print(padding);
    if (aName != null) {
      printJsonString(anOut, aName);
      anOut.print(':');
    }
    if (aNode.isArray()) {
      anOut.print('[');
      boolean isFirst = true;
      for (JsonNode child : aNode) {
        if (isFirst) {
          isFirst = false;
        } else {
          anOut.print(',');
        }
        printJsonNode(anOut, child, null, anIndent, aDepth + 1);
      }
      if (anIndent != 0) {
        anOut.println();
      }
      anOut.print(padding);
      anOut.print(']');
    } else if (aNode.isObject()) {
      anOut.print('{');
      boolean isFirst = true;
      Iterator<Map.Entry<String, JsonNode>> fields = aNode.fields();
      while (fields.hasNext()) {
        Map.Entry<String, JsonNode> field = fields.next();
        if (isFirst) {
          isFirst = false;
        } else {
          anOut.print(',');
        }
        printJsonNode(anOut, field.getValue(), field.getKey(), anIndent, aDepth + 1);
      }
      if (anIndent != 0) {
        anOut.println();
      }
      anOut.print(padding);
      anOut.print('}');
    } else if (aNode.isNull()) {
      anOut.print("null");
    } else if (aNode.isTextual()) {
      printJsonString(anOut, aNode.asText());
    } else {
      // Numbers, booleans and other scalar values are printed as their text, without quotes.
      anOut.print(aNode.asText());
    }
  }

  private static void printJsonString(PrintStream anOut, String aValue) {
    anOut.print('"');
    for (int i = 0; i < aValue.length(); i++) {
      char ch = aValue.charAt(i);
      switch (ch) {
        case '\b':
          anOut.print("\\b");
          break;
        case '\t':
          anOut.print("\\t");
          break;
        case '\n':
          anOut.print("\\n");
          break;
        case '\f':
          anOut.print("\\f");
          break;
        case '\r':
          anOut.print("\\r");
          break;
        case '"':
          anOut.print("\\\"");
          break;
        case '\\':
          anOut.print("\\\\");
          break;
        default:
          if (ch >= ' ' && ch < 0x7f || Character.isAlphabetic(ch)) {
            anOut.print(ch);
            break;
          }
          anOut.print("\\u");
          anOut.print(Integer.toHexString(0x10000 | ch).substring(1));
          break;
      }
    }
    anOut.print('"');
  }

  /**
   * Prints timing info to console out
   * @param aDuration in milliseconds
   * @param aNumberOfRows
   */
  public static void printTiming(long aDuration, int aNumberOfRows) {
    // Prints, for example, "250 rows in 0:00:00.500 (=500ms) is 500 rows/second".
    StringBuilder s = new StringBuilder();
    if (aNumberOfRows == 1) {
      s.append("1 row in ");
    } else {
      s.append(aNumberOfRows).append(" rows in ");
    }
    s.append(formatDuration(aDuration));
    long rate;
    // A zero duration avoids dividing by zero. The rate is printed then only when there were no
    // rows.
    if (aDuration == 0) {
      s.append(aNumberOfRows == 0 ? " is 0 rows/second" : "");
    } else {
      // The rate is whole rows per second, rounded down: 3 rows in 2000 ms gives 1 and the
      // singular wording.
      rate = ((1000L * aNumberOfRows) / aDuration);
      if (rate == 1) {
        s.append(" is 1 row/second");
      } else {
        s.append(" is ").append(rate).append(" rows/second");
      }
    }
    System.out.println(s.toString());
  }

  /**
   * Takes a millisecond value and formats it as H:MM:SS or H:MM:SS.<3 digits> (= <amount in ms>)
   * @param aMsElapsed is the input time in milliseconds
   */
  public static String formatDuration(long aMsElapsed) {
    long msElapsed = aMsElapsed;
    long msParts = msElapsed % 1000;
    msElapsed = (msElapsed - msParts) / 1000;
    long secParts = msElapsed % 60;
    msElapsed = (msElapsed - secParts) / 60;
    long minParts = msElapsed % 60;
    msElapsed = (msElapsed - minParts) / 60;
    long hrParts = msElapsed;
    // Adding 100 or 1000 and dropping the first digit zero-pads minutes and seconds to two digits
    // and milliseconds to three. The fraction is left out entirely when the milliseconds are zero.
    return Long.toString(hrParts) + ":" + Long.toString(minParts + 100).substring(1) + ":" + Long.toString(secParts + 100).substring(1) + (msParts > 0 ? "." : "") + (msParts > 0 ? Long.toString(msParts + 1000).substring(1) : "") + " (=" + formatWithCommas(aMsElapsed) + "ms)";
  }

  /**
   * Converts number to String preceded by thousands commas
   */
  public static String formatWithCommas(long aNumber) {
    long num = aNumber;
    if (num == 0) {
      return "0";
    }
    StringBuilder s = new StringBuilder();
    boolean isNegative = num < 0;
    if (isNegative) {
      num = -num;
    }
    int commaCounter = 0;
    int digit = 0;
    // Digits are taken from the low end and inserted at the front. After every third digit a comma
    // is added, but only if more digits follow: 1234567 becomes "1,234,567".
    while (num > 0) {
      digit = (int) (num % 10);
      s.insert(0, (char) (digit + '0'));
      num = (num - digit) / 10;
      commaCounter += 1;
      if (num > 0 && commaCounter % 3 == 0) {
        s.insert(0, ',');
      }
    }
    if (isNegative) {
      s.insert(0, '-');
    }
    return s.toString();
  }

  /**
   * Deletes the files a source leaves behind: first the localhost subfolder of the schema data
   * folder, then the files named after the source in that folder, "debug" and the working
   * directory. Each is tried for both the given and the normalized source name, since the two may
   * differ.
   */
  public static void cleanLogFiles(String aSource, String aSchema) {
    if (aSource == null) {
      aSource = "";
    }
    String source = EloquaConnection.normalizeUserName(aSource);
    File baseFolder = new File(System.getProperty("user.home") + "/AppData/Local/Progress/DataDirect/" + aSchema + "_Schema");
    ConfigLoader.loadConfiguration("ddlogging.properties", "");
    Logger logger = Logger.getLogger("datadirect.cloud.adapter");
    // The logger is dropped unless CONFIG messages are enabled, so deleteFile then neither builds
    // nor logs a message.
    if (!logger.isLoggable(Level.CONFIG)) {
      logger = null;
    }
    File folder;
    try {
      folder = new File(baseFolder.getCanonicalFile() + "/localhost");
      if (folder.isDirectory()) {
        // File.delete removes a directory only when it is empty, so a folder that still holds
        // files is left in place.
        deleteFile(folder, logger);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    if (baseFolder.isDirectory()) {
      deleteAppFiles(baseFolder, aSource, aSchema, logger);
      deleteAppFiles(baseFolder, source, aSchema, logger);
      // The data folder itself is removed only if the deletions above left it empty.
      deleteFile(baseFolder, logger);
    }
    folder = new File("debug");
    if (folder.isDirectory()) {
      deleteAppFiles(folder, aSource, aSchema, logger);
      deleteAppFiles(folder, source, aSchema, logger);
    }
    folder = new File(".");
    if (folder.isDirectory()) {
      deleteAppFiles(folder, aSource, aSchema, logger);
      deleteAppFiles(folder, source, aSchema, logger);
    }
  }

  /**
   * Logs an rm-style line only for a deletion that succeeded. Missing files and failed deletions
   * are ignored without any message.
   */
  private static void deleteFile(File aFile, Logger aLogger) {
    if (aFile.exists()) {
      StringBuilder sb = null;
      if (aLogger != null) {
        sb = new StringBuilder();
        sb.append(aFile.isDirectory()?"rmdir ":"del ").append(aFile.getAbsolutePath());
      }
      boolean isDeleted = aFile.delete();
      if (isDeleted) {
        if (aLogger != null) {
          aLogger.log(Level.CONFIG, sb.toString());
        }
      }
    }
  }

  /**
   * Deletes the fixed set of files named after the source in aFolder, then cleans ".tmp"
   * subfolders of a directory named after the source. Those subfolders are cleaned under both the
   * source name and the schema folder name before being removed.
   */
  private static void deleteAppFiles(File aFolder, String aSource, String aSchema, Logger aLogger) {
    File file;
    file = new File(aFolder, aSource + ".app.log");
    deleteFile(file, aLogger);
    file = new File(aFolder, aSource + ".config");
    deleteFile(file, aLogger);
    file = new File(aFolder, aSource + ".log");
    deleteFile(file, aLogger);
    file = new File(aFolder, aSource + ".properties");
    deleteFile(file, aLogger);
    file = new File(aFolder, aSource + ".script");
    deleteFile(file, aLogger);
    // The map and native file names carry the schema in upper case.
    file = new File(aFolder, aSource + "." + aSchema.toUpperCase() + ".map");
    deleteFile(file, aLogger);
    file = new File(aFolder, aSource + "." + aSchema.toUpperCase() + ".native");
    deleteFile(file, aLogger);
    file = new File(aFolder, aSource);
    if (file.isDirectory()) {
      for (File temp : file.listFiles()) {
        if (temp.isDirectory() && temp.getName().endsWith(".tmp")) {
          deleteAppFiles(temp, aSource, aSchema, aLogger);
          deleteAppFiles(temp, aSchema + "_Schema", aSchema, aLogger);
          deleteFile(temp, aLogger);
        }
      }
      // With an empty source name the directory resolves to aFolder itself, so this check keeps
      // aFolder from being removed.
      if (aSource.length() > 0) {
        deleteFile(file, aLogger);
      }
    }
  }

  /**
   * LABELS is the default used by executeAndPrint. NONE only counts rows.
   */
  public enum OutputMode {LABELS, TABS, GRID, NONE}

  /**
   * Report SYSTEM_REST_EVENTS if current connection is not closed
   * @param aConnection
   * @param trimHistory only the latest event, without header and numbering
   */
  public static void printSystemRestEvents(Connection aConnection, boolean trimHistory) {
    // A null or closed connection only prints a notice; nothing is thrown.
    if (aConnection == null || isConnectionClosed(aConnection)) {
      System.out.print("Cannot display INFORMATION_SCHEMA.SYSTEM_REST_EVENTS: Connection is ");
      System.out.println(aConnection == null ? "null" : "closed");
      return;
    }
    if (!trimHistory) {
      printHeader(System.out, "SYSTEM REST EVENTS", null);
    }
    PreparedStatement aStatement = null;
    ResultSet aResultSet = null;
    try {
      if (trimHistory) {
        // Only the event with the highest SEQUENCE is fetched, and it is printed without a row
        // number.
        aStatement = aConnection.prepareStatement("SELECT TOP 1 * FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS ORDER BY SEQUENCE DESC");
      } else {
        aStatement = aConnection.prepareStatement("SELECT * FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS");
      }
      aResultSet = aStatement.executeQuery();
      int count = 1;
      while (aResultSet.next()) {
        if (!trimHistory) {
          System.out.print(count);
        }
        System.out.print(">> ");
        // Null columns are left out so that each event line shows only the fields it has.
        printRecord(System.out, aResultSet, false);
        count += 1;
      }
    } catch (SQLException e) {
      // SQL errors are printed rather than thrown, and the result set and statement are closed in
      // both cases.
      e.printStackTrace();
    } finally {
      CoreUtils.closeQuietly(aResultSet);
      CoreUtils.closeQuietly(aStatement);
    }
  }

  /**
   * A failure while checking counts as open, so the caller still attempts the query.
   */
  private static boolean isConnectionClosed(Connection aConnection) {
    boolean isClosed;
    try {
      isClosed = aConnection != null && aConnection.isClosed();
    } catch (SQLException e) {
      isClosed = false;
    }
    return isClosed;
  }

  /**
   * Prints a header line to the given stream.
   */
  public static void printHeader(PrintStream aStream, String aLabel, String anExtra) {
    int i;
    // With an extra, the fill stops earlier to leave room for " extra ##", which adds extra length
    // + 4 characters, so the total width still comes to 100.
    int length = anExtra == null ? MAX_COLUMN_WIDTH : (MAX_COLUMN_WIDTH - 4) - anExtra.length();
    int initial = 0;
    if (aLabel != null) {
      aStream.print("## ");
      aStream.print(aLabel);
      aStream.print(' ');
      initial = aLabel.length() + 4;
    }
    for (i = initial; i < length; i += 1) {
      aStream.print('#');
    }
    if (anExtra != null) {
      aStream.print(' ');
      aStream.print(anExtra);
      aStream.print(" ##");
    }
    aStream.println();
    aStream.flush();
  }

}
