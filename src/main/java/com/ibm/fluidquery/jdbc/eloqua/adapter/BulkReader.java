package com.ibm.fluidquery.jdbc.eloqua.adapter;

import org.apache.http.client.methods.HttpGet;
import com.ibm.fluidquery.eloquaphoenix.api.AbstractResultReader;
import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.ExceptionFactory;
import com.ibm.fluidquery.eloquaphoenix.api.core.StringUtils;
import com.ibm.fluidquery.eloquaphoenix.api.core.ResponseFormat;
import com.ibm.fluidquery.eloquaphoenix.api.core.ResponseStream;
import com.ibm.fluidquery.eloquaphoenix.api.core.TraceLogger;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.eloquaphoenix.api.query.Query;
import com.ibm.fluidquery.eloquaphoenix.api.type.TypeUtils;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrField;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.type.ZephyrDataType;
import com.ibm.fluidquery.eloquaphoenix.sql.types.DataType;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * Reads query results through Bulk API exports, one page of CSV at a time. Activity tables are
 * scanned in blocks of activity IDs, one export per block.
 */
public class BulkReader extends AbstractResultReader {
   
    final static int      MAX_PAGE_SIZE = 250;
    final static int      LIMIT_CODE = 5000000;
   
    private final EloquaTable     context;
    
    private final int      skipRows;             // Number of leading rows to skip on the first page.
    private final int      rowLimit;             // Number of rows including skipped rows to process.
    
    private BulkExportReader currentExport;
    private int            cursor;               // The value of this.rowIndex relative to the whole query, not just the current page.
    private int            state;                // Enumerated values.
   
    private int          exportCount = 0;
    private int          pageIndex = 0;
    private int          rowIndex = 0;
    private String[]       currentRow;
    
    private final List<BulkExportReader> exports;
    private final TraceLogger      logger;
    private final boolean          isActivity;
    private final long             chunkSize;
    private final int              pageSize;
    private final String           filterExpression;
    private final Map<String,String> columnQueries;
    private       long             exportOffset;     // Inclusive position of first activity for next export
    private       long             rangeEnd;         // Inclusive of last activity for next export or zero

    /**
     * Preps the cursor for traversing the result set. If the filter can be
     * pushed to the Bulk API, its text is prepared as well.
     * 
     * @param query the SQL query
     * @param context the table handle
     * @param offset the number of first row to return
     * @param count the number of rows to return
     */
    public BulkReader(Query query, EloquaTable context, int offset, int count) {
       super(query, context);
      
       this.context = context;
       this.logger = context.getTracer();

       final String activityKey = query.getTable().getName() + "*activity";
       this.isActivity = StringUtils.isTrue(context.getConfig().getParameters().get(activityKey));

       // offset + count is summed as a long and clamped, so an offset near Integer.MAX_VALUE gives
       // MAX_VALUE instead of a negative wrap.
       final int rows = (int) Math.min((long) offset + count, Integer.MAX_VALUE);
       this.cursor = 0;
       this.state = 1;
       this.exportOffset = 1;
       if (isActivity) {
          // Each activity export covers a block of this many activity IDs, shrunk by the
          // bulkActivitySlack percentage. With slack 10 it is 50000 * 90 = 4,500,000, below the
          // 5,000,000 of LIMIT_CODE.
          this.chunkSize = 50000 * (100 - context.getSessionOptions().getInteger("bulkActivitySlack"));
          this.pageSize = Math.max(1, Math.min(context.getSessionOptions().getInteger("bulkActivityPagesize"), rows));
          this.rangeEnd = this.chunkSize;
          
       } else {
          this.chunkSize = Long.MAX_VALUE;
          this.pageSize = Math.max(1, Math.min(context.getSessionOptions().getInteger("bulkPageSize"), rows));
          this.rangeEnd = 0;
       }
       // Paging is aligned to pageSize, and cursor counts from the start of the first page. With
       // pageSize 100, offset 250 and count 30: rows 280, firstPage 2, lastPage 2, skipRows 50,
       // rowLimit 80. A page holds at least one row, so offset 0 and count 0 give lastPage -1.
       super.firstPage = offset / pageSize;
       super.lastPage = (rows - 1) / pageSize;
       this.skipRows = offset % pageSize;
       this.rowLimit = count + this.skipRows;
       this.exports = new ArrayList<>();
      
       // Push the filter up to the Bulk API if possible.
       if (query.getCondition() == null || context.getSessionOptions().getBoolean("debugDisablePushing")) {
          this.filterExpression = null;
       } else {
          this.filterExpression = new FilterTextBuilder(context).buildFilter(query.getCondition(), isActivity);
       }
       
       if (filterExpression != null && isActivity) {
          // A pushed filter makes the activity export unbounded; zero means no upper Activity.Id
          // bound.
          this.rangeEnd = 0;  // Unbounded range for activity
       }
       
       // Sort out what names we need.
       this.columnQueries = new LinkedHashMap<>();
       // A normal select maps its projected columns. A count with no columns maps every table
       // column, so the export still has fields.
       if ((query.projection == null) || (query.getColumnCount() != 0)) {
          // Map the columns required in the result set.
          for (int i = 0; i < query.getColumnCount(); i++) {
             final ZephyrField column = (ZephyrField) query.getColumn(i).getField();
             // Aliases are "C" plus the index zero-padded to three digits, so index 7 gives
             // "C007". The LinkedHashMap keeps the columns in result-set order.
             columnQueries.put("C" + Integer.toString(i+1000).substring(1), column.getAttribute("query"));
          }
          
       } else {
          // A count request means the needed columns must be mapped.
          final ColumnMetadata[] columns = query.getTable().getColumns();
          for (int i = 0; i < columns.length; i++) {
             final ZephyrField column = (ZephyrField) columns[i].getField();
             columnQueries.put("C" + Integer.toString(i+1000).substring(1), column.getAttribute("query"));
          }
       }
    }
   
   /**
    * Moves forward to the next row, paging and exporting as needed.
    * 
    * @return true if a new row was found and false at the end of the result set.
    */
   @Override
   public boolean next() throws AuthException {

      // A count request returns only a single row.
      if (getQuery().projection != null && cursor++ == 1) {
         // On every call after the first, a count has already returned its one row.
         return false;
      }
      
      while (true) {
         if (logger.isLoggable(Level.FINEST)) {
            logger.begin()
              .append("[state=")
              .append(state)
              .append("][export=")
              .append(exportCount)
              .append("][page=")
              .append(pageIndex)
              .append("][row=")
              .append(rowIndex)
              .append("][cursor=")
              .append(cursor)
              .append(']')
              .log(Level.FINEST, "BulkReader.read.before");
         }

         /*
          * The state variable defines what stage of the export we're currently at
          * and is based on this enumeration:
          *      1 == need to create an export and wait for completion
          *      2 == need to open the stream for the next page, if any
          *      3 == need to read the next row in the current page, if any
          */
         switch(state) {
         
            case 1: // Need to create export and wait for completion, then open stream.
               nextExport();

               // If we have a count then we return a single result row with no failure.
               if (cursor == 1 && getQuery().projection != null) {
                  // For a count the single row is the export's record count, which getTotalCount
                  // reports. cursor is already 1 from the check at the top of next.
                  return true;
               }
               exportCount++;
               pageIndex = 0;
               rowIndex = 0;
               state = 2;
               break;
               
            case 2: // Need to open the next page, or move to next export if no more pages.
               // When no page remains, control returns to state 1 for a new export, unless the
               // current one is exhausted.
               state = currentExport.openNextStream()? 3 : 1;
               
               // Check whether we've actually gotten the final batch.
               if (state == 1 && currentExport.isExhausted()) {
                  currentExport.close();
                  return false;
               }
               pageIndex++;
               rowIndex = 0;
               break;
               
            case 3: // Need to read the next row in the current page and check for end of page.
               // The limit is checked before reading, so no extra record is pulled once rowLimit
               // rows have been consumed.
               if (cursor == rowLimit) {
                  return false;
               } 

               // Read the next row.
               currentRow = currentExport.readRecord();
               rowIndex++;
               if (currentRow == null) {
                  state = 2;  // No more rows on this page
               } else if (cursor++ >= skipRows) {
                  return true;
               }
               break;
         }
         
         if (logger.isLoggable(Level.FINEST)) {
            logger.begin()
              .append("[state=")
              .append(state)
              .append("][export=")
              .append(exportCount)
              .append("][page=")
              .append(pageIndex)
              .append("][row=")
              .append(rowIndex)
              .append("][cursor=")
              .append(cursor)
              .append(']')
              .log(Level.FINEST, "BulkReader.read.after");
         }
      }
   }

   /**
    * Forces setup of the response stream.
    * 
    * @return the response stream
    */
   final ResponseStream openStream() throws AuthException {
      return super.getStream();
   }
   
   /**
    * Extracts a value of any type from the current row.
    *
    * @param columnIndex the row index of the desired column
    * @return the converted value, or null in the case of a count projection
    */
   @Override
   public Object getValue(int columnIndex) throws AuthException {
      // A count has no per-column values; the count comes from getTotalCount.
      if (getQuery().projection != null) {
         return null;
      }
      
      String stringValue = currentRow[columnIndex];
      if (stringValue == null) {
         return null;
      }

      final ZephyrField column = (ZephyrField) getColumn(columnIndex);
      if (stringValue.trim().isEmpty()) {
         return column.getDataType().isNullable() ? "" : null;
      }
      if (column.getDataType().getSqlType() == Types.BOOLEAN) {
         final String trueValue = column.getAttribute("true");
         final String falseValue = column.getAttribute("false");
         
         // With no true/false attributes, only "true" (any case) is true. With attributes, a value
         // matching neither gives null.
         if (null == trueValue && null == falseValue) {
            return Boolean.valueOf(stringValue);
            
         } else if (null != trueValue && trueValue.equalsIgnoreCase(stringValue)) {
            return true;
            
         } else if (null != falseValue && falseValue.equalsIgnoreCase(stringValue)) {
            return false;
            
         } else {
            return null;
         }
      }
      
      // Special and raw types are parsed as timestamps rather than through the column's type
      // handler.
      if (column.getDataType().isSpecial() || column.getDataType().isRaw()) {
         return TypeUtils.toObject(parseTimestamp(stringValue));
      } else {
         return ((ZephyrDataType) getColumnType(context, columnIndex)).parseValue(stringValue, column, context);
      }
   }

   @Override
   public void close() throws AuthException {
      for (final BulkExportReader export : exports) {
         export.close();
      }
      super.close();
   }

   private final static TimeZone EASTERN_TIME_ZONE = TimeZone.getTimeZone("US/Eastern");
   
   private final static Pattern DATE_PATTERN = Pattern.compile("[0-9][0-9][0-9][0-9]-[0-1][0-9]-[0-3][0-9]( [0-2][0-9]:[0-5][0-9]:[0-5][0-9](\\.[0-9]{1,3})?)?");

   /**
    * Parses into epoch milliseconds, reading the text as US/Eastern local time.
    */
   private final long parseTimestamp(String text) {
      if (DATE_PATTERN.matcher(text).matches()) {
         final int year   = Integer.parseInt(text.substring(0, 4));
         final int month  = Integer.parseInt(text.substring(5, 7));
         final int day    = Integer.parseInt(text.substring(8, 10));
         int hour   = 0;
         int minute = 0;
         int second = 0;
         int ms     = 0;

         // The pattern allows lengths 10 (date only), 19 (with seconds) or 21 to 23 (with a
         // fraction). These checks pick which fields are present.
         if (text.length() > 12) {
            hour = Integer.parseInt(text.substring(11, 13));
         }
         if (text.length() > 15) {
            minute = Integer.parseInt(text.substring(14, 16));
         }
         if (text.length() > 18) {
            second = Integer.parseInt(text.substring(17, 19));
         }
         if (text.length() > 20) {
            // The fraction has one to three digits; scale it to milliseconds.
            ms = Integer.parseInt((text.substring(20) + "00").substring(0, 3));
         }
         final Calendar c = Calendar.getInstance(EASTERN_TIME_ZONE);
         // Calendar months are zero-based.
         c.set(year, month - 1, day, hour, minute, second);
         // Calendar.set with six fields leaves the milliseconds of the current time in place, so
         // they are set explicitly.
         c.set(Calendar.MILLISECOND, ms);
         return c.getTimeInMillis();
         
      } else {
         // Any text not matching DATE_PATTERN raises SQL state HY000.
         throw ExceptionFactory.create("Date value is not in correct format", "HY000", 9936);
      }
   }
   
   /**
    * Starts the next bulk API export. If the export produces no results then 
    * we increment the ranges and try the next block, unless the export was
    * unbounded. If an activity export reaches the record limit, the next
    * export is bounded to one block; a bounded export reaching the limit is
    * an error.
    */
   private final void nextExport() {
      // Only one export is open at a time; the previous one is closed before the next starts.
      if (this.currentExport != null) {
         this.currentExport.close(); // Close the previous export
         restartPages(); // Its pages start at the first one again
      }
      
      final int timeout = context.getSessionOptions().getInteger("bulkTimeout");
      final int duration = context.getSessionOptions().getInteger("bulkPollDuration");
      final int interval = context.getSessionOptions().getInteger("bullPollInterval");
      
      this.currentExport = new BulkExportReader(context, this, getQuery(), columnQueries
            , filterExpression, timeout, isActivity, exportOffset, rangeEnd, pageSize);
      this.exports.add(this.currentExport);
      this.currentExport.runExport(duration, interval);
      
      // An export with no records ends the scan if it was unbounded. If it was bounded, the scan
      // moves to the next block, and the next export has no upper ID bound.
      if (this.currentExport.getBatchCount() == 0) {
         if (this.currentExport.isUnbounded()) {
            this.currentExport.markExhausted();
         } else {
            this.exportOffset += chunkSize;
            this.rangeEnd = 0;
         }
         
      } else if (isActivity && this.currentExport.getBatchCount() == LIMIT_CODE) {
         if (!this.currentExport.isUnbounded()) {
            throw context.getExceptionFactory().create(null, 10117, new Object[] {"bulkActivitySlack"
                  , context.getSessionOptions().getInteger("bulkActivitySlack")});
         }
         this.rangeEnd = exportOffset + chunkSize - 1;

      } else if (this.currentExport.isUnbounded()) {
         // An unbounded export with records covered all remaining IDs, so no further export
         // follows.
         this.currentExport.markExhausted();
         
      } else {
         // The next bounded export covers the following block. With chunkSize 4,500,000 and offset
         // 1, the next range is 4,500,001 to 9,000,000.
         exportOffset += chunkSize;
         this.rangeEnd = exportOffset + chunkSize - 1;
      }
   }

   @Override
   protected boolean isBulk() {
      return true;
   }

   /**
    * Generates a request to obtain the current page from the current export
    * in CSV format.
    * 
    * @return a stream from which the desired CSV response can be read
    */
   @Override
   protected ResponseStream createRequest() throws AuthException {
      final EloquaTableAdapter adapter = context.getDelegate();
      final StringBuilder url = new StringBuilder(100);
      
      url.append(adapter.resolveBulkUrl(this.currentExport.getSyncUri() + "/data"));
      // The offset is in records: page 2 with pageSize 100 asks for offset=200.
      url.append("?offset=").append(getCurrentPage() * pageSize);
      url.append("&limit=").append(pageSize);
      url.append("&format=csv");
      
      final HttpGet get = new HttpGet(url.toString());
      get.setHeader("Content-Type", "text/csv");
      
      return new ResponseStream(context, this, get, ResponseFormat.STREAM_CSV);
   }
   
   /**
    * Returns the record count reported by the current export.
    * 
    * @param column an ignored value
    * @param resultType an ignored value
    * @return the record count of the current export
    */
   @Override
   public Object getTotalCount(int column, DataType resultType) throws AuthException {
      return currentExport.getBatchCount();
   }
   
}
