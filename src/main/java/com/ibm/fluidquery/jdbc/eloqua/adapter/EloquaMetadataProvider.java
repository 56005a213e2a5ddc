/*
 * Builds the JDBC catalog for an Eloqua connection: one catalog named after the driver, holding
 * tables declared by connection parameters, one table per custom object, and custom field columns
 * added to the Account, Contact and Campaign tables. populateMetadata drives the work by issuing
 * paged and single REST requests through the session's table adapter. Each field's JSON
 * description goes through makeCustomColumn, which turns it into a comma-separated attribute
 * string for an EloquaField. Option lists are fetched lazily and cached in a map shared across one
 * populate call. Column names pass through sanitizeColumnName according to the configured
 * special-character mode.
 */
package com.ibm.fluidquery.jdbc.eloqua.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import org.apache.http.client.methods.HttpGet;
import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.DriverBase;
import com.ibm.fluidquery.eloquaphoenix.api.MetadataProviderBase;
import com.ibm.fluidquery.eloquaphoenix.api.Session;
import com.ibm.fluidquery.eloquaphoenix.api.TableCollection;
import com.ibm.fluidquery.eloquaphoenix.api.core.CharsetUtils;
import com.ibm.fluidquery.eloquaphoenix.api.core.CoreUtils;
import com.ibm.fluidquery.eloquaphoenix.api.core.ParameterMap;
import com.ibm.fluidquery.eloquaphoenix.api.core.RequestKind;
import com.ibm.fluidquery.eloquaphoenix.api.core.StringUtils;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.DriverRegistry;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.MetadataFactory;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.TableMetadata;
import com.ibm.fluidquery.eloquaphoenix.api.props.ConnectionOptions;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ApiEndpoint;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.DefaultTable;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.EloquaField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class EloquaMetadataProvider extends MetadataProviderBase
{
   /**
    * Mode values are compared against the index of the configured option in
    * EloquaSettings.SPECIAL_CHAR_OPTIONS.
    */
   private final static int SPECIALCHARBEHAVIOR_STRIP  =0;
   private final static int SPECIALCHARBEHAVIOR_ESCAPE =2;

   private final boolean    checkboxAsText;
   private final boolean    useIntegrationNames;
   /**
    * Holds 0 to strip, 2 to escape, or any other value, including -1 when the option text is not
    * in the list, to keep names unchanged.
    */
   private final int        specialCharBehavior;

   @Override
   protected MetadataFactory newMetadataFactory()
   {
      // Both factory methods ignore their arguments and return an empty DefaultTable bound to this
      // collection.
      return new TableCollection(this)
      {
         @Override
         public TableMetadata newQuery()
         {
            return new DefaultTable(this);
         }

         @Override
         public TableMetadata createTable(TableMetadata spec, TableMetadata ref)
         {
            return new DefaultTable(this);
         }
      };
   }

   public EloquaMetadataProvider(DriverRegistry registry,DriverBase info,ConnectionOptions props)
   {
      super(registry,info,props);

      checkboxAsText = props.getBoolean("checkboxastext");
      useIntegrationNames = props.getBoolean("useintegrationnames");
      // indexOf returns -1 when the configured string matches no option, which sanitizeColumnName
      // treats as pass-through.
      specialCharBehavior = java.util.Arrays.asList(EloquaSettings.SPECIAL_CHAR_OPTIONS).indexOf(props.getString("specialcharbehavior"));
   }

   @Override
   protected void populateMetadata(Session session)
   {
      TableCollection tableCollection = new TableCollection(this);
      // The single catalog takes the upper-cased driver name.
      tableCollection.setCatalog(connection().getDriverName().toUpperCase());

      ArrayList<TableCollection> metadata = new ArrayList<TableCollection>(1);
      metadata.add(tableCollection);

      ArrayList<TableMetadata> tables = new ArrayList<TableMetadata>();
      Set<String> tableNames = new HashSet<String>();

      // Process all other tables from overrides.
      ParameterMap overrides = connection().getParameters();

      // Parameter keys such as "Contact*path1" or "Contact*bulk" declare a table named by the text
      // before the first '*', here "Contact".
      for (Map.Entry<String,String> entry : overrides.entrySet())
      {
         String key = entry.getKey();
         if (key.endsWith("*path1") || key.endsWith("*bulk"))
         {
            String tableName = key.substring(0,key.indexOf('*'));
            // Both suffixes can exist for one table, so the set ensures a single DefaultTable per
            // name.
            if (!tableNames.contains(tableName))
            {
               tableNames.add(tableName);

               DefaultTable t = new DefaultTable(tableCollection,overrides,tableName);
               tables.add(t);
            }
         }
      }

      // Add metadata for custom objects.
      Map<Integer,OptionList> optionLists = null;
      // With fetchoptionlists off the map stays null, and makeCustomColumn then makes no
      // option-list requests and leaves text columns unsized.
      if (properties().getBoolean("fetchoptionlists"))
      {
         optionLists = new HashMap<Integer,OptionList>();
      }

      addCustomObjects(session,tableCollection,tables,optionLists);

      // Pass into Zephyr.
      tableCollection.setTables(tables);

      // Add custom columns to existing tables.
      addCustomColumns(session,tableCollection,"","Account",optionLists,true);
      addCustomColumns(session,tableCollection,"","Contact",optionLists,true);
      // Campaign custom fields are added without the bulk flag, so their attributes get depth=c
      // alone and no query= entry.
      addCustomColumns(session,tableCollection,"","Campaign",optionLists,false);

      addTables(metadata);
   }

   @SuppressWarnings("boxing")
   final void addCustomObjects(Session session,TableCollection tableCollection,ArrayList<TableMetadata> tables,Map<Integer,OptionList> optionLists) throws AuthException
   {
      // The session must be an EloquaTable, whose delegate resolves the REST URLs.
      EloquaTableAdapter adapter = ((EloquaTable)session).getDelegate();
      String prefix = properties().getString("customobjectprefix");

      int page = 1;
      // Requests pages of up to 1000 custom objects ordered by id, stopping at the first page that
      // has no elements node or an empty one.
      while (true)
      {
         HttpGet listRequest = new HttpGet(adapter.resolveStandardUrl("assets/customObjects") + "?depth=complete&orderBy=id&count=1000&page=" + page);
         CharsetUtils listResponse = session.execute(listRequest,RequestKind.API,null,"addCustomObjects");
         ArrayNode objects = (ArrayNode)StringUtils.findNode(listResponse.getJson(),"elements");
         if ((objects == null) || (objects.size() == 0))
         {
            break;
         }

         for (JsonNode object : objects)
         {
            // Table names carry the customobjectprefix setting, whereas their field columns are
            // built with an empty prefix.
            String tableName = sanitizeColumnName(prefix,CoreUtils.getText(object,"name"));
            String id = CoreUtils.getText(object,"id");

            // Create ApiEndpoint with path /../1.0/data/customObject/{id}
            DefaultTable table = new DefaultTable(
               tableCollection,
               tableName,
               new ApiEndpoint[] { new ApiEndpoint(session.getConfig().getBaseUrl(),"/../1.0/data/customObject/" + id,false) }
            );

            table.addProperty("isCustomObject","true");

            table.setItemPath("/data/customObject/" + id + "/instance/{id}");
            table.setCollectionPath("/data/customObject/" + id + "/instance");
            table.setItemPathTemplate("/data/customObject/" + id + "/instance/{id}");
            table.setResource("customObjects/" + id);

            // Add ID columns.
            ArrayList<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
            // These fixed id and contactid columns explain why makeCustomColumn renames custom
            // fields whose names sanitize to ID or CONTACTID.
            columns.add(new EloquaField(table,"id",",long,nprucw,,depth=mb,query=CustomObject[" + id + "].Id"));
            columns.add(new EloquaField(table,"contactid",",long,r,ContactId,depth=b,query=CustomObject[" + id + "].Contact.Id"));
            table.addColumns(columns);
            // The list is cleared after the ID columns are added so it can collect only custom
            // field columns, which decide below whether the table is kept.
            columns.clear();

            // Add custom columns.
            for (JsonNode field : (ArrayNode)object.get("fields"))
            {
               ColumnMetadata col = makeCustomColumn(session,field,table,"",optionLists,true,false);
               if (null != col)
               {
                  columns.add(col);
               }
            }

            // Skip custom objects without any fields.
            if (!columns.isEmpty())
            {
               // An object whose fields all yield no column is dropped entirely, ID columns
               // included.
               table.addColumns(columns);
               tables.add(table);
            }
         }

         ++page;
      }
   }

   /**
    * Returns null when the response has no JSON or no option elements; the caller caches that null
    * so the same list is not requested again.
    */
   private final OptionList fetchOptionList(Session session,int optionListId)
   {
      EloquaTableAdapter adapter = ((EloquaTable)session).getDelegate();

      HttpGet listRequest = new HttpGet(adapter.resolveStandardUrl("assets/optionList/" + optionListId) + "?depth=complete");
      CharsetUtils listResponse = session.execute(listRequest,RequestKind.API,null,"fetchOptionList");
      if (listResponse.getJson() == null)
      {
         return null;
      }

      ArrayNode options = (ArrayNode)listResponse.getJson().get("elements");
      if ((options == null) || (options.size() == 0))
      {
         return null;
      }

      // The constructor ignores the response body and starts both lengths at zero, so all sizing
      // comes from the addOption calls.
      OptionList optionList = new OptionList(listResponse.getJson());
      for (JsonNode option : options)
      {
         optionList.addOption(option);
      }

      return optionList;
   }

   /**
    * Add columns for custom fields present on the given asset table.
    */
   private final void addCustomColumns(Session session,TableCollection tableCollection,String schemaName,String tableName,Map<Integer,OptionList> optionLists,boolean bulk) throws AuthException
   {
      EloquaTableAdapter adapter = ((EloquaTable)session).getDelegate();
      // The table is looked up by its plain name, so it must be among the tables already set on
      // the collection.
      DefaultTable table = (DefaultTable)tableCollection.findTable(tableName);

      HttpGet listRequest = new HttpGet(adapter.resolveStandardUrl("assets/" + tableName.toLowerCase() + "/fields") + "?depth=complete");
      CharsetUtils listResponse = session.execute(listRequest,RequestKind.API,null,"addCustomColumns");
      ArrayNode fields = (ArrayNode)StringUtils.findNode(listResponse.getJson(),"elements");
      // A missing or empty elements node leaves the table's columns unchanged.
      if ((fields == null) || (fields.size() == 0))
      {
         return;
      }

      ArrayList<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
      for (JsonNode field : fields)
      {
         ColumnMetadata col = makeCustomColumn(session,field,table,schemaName,optionLists,bulk,false);
         if (col != null)
         {
            columns.add(col);
         }
      }

      table.addColumns(columns);
   }

   /**
    * Maps one Eloqua field description to a column whose attribute string is laid out as
    * ",type,flags,name,depth=..." followed by optional key=value pairs. For example, a read-only
    * text field "First Name" with id 100001 in strip mode, built with bulk on a table named
    * Contact whose resource path does not start with customObjects/, yields
    * ",text,r,FirstName,depth=cb,id=100001,query=Contact.Field[100001]".
    */
   private final ColumnMetadata makeCustomColumn(Session session,JsonNode field,DefaultTable table,String prefix,Map<Integer,OptionList> optionLists,boolean bulk,boolean customObject) throws AuthException
   {
      // Read the field description returned by the asset fields request.
      String id = CoreUtils.getText(field,"id");
      String dataType = CoreUtils.getText(field,"dataType");
      String displayType = CoreUtils.getText(field,"displayType");
      String name = CoreUtils.getText(field,"name");
      String internalName = CoreUtils.getText(field,"internalName");
      boolean caseSensitive = StringUtils.isTrue(CoreUtils.getText(field,"isCaseSensitive"));
      boolean readOnly = StringUtils.isTrue(CoreUtils.getText(field,"isReadOnly"));
      boolean required = StringUtils.isTrue(CoreUtils.getText(field,"isRequired"));
      int optionListId = CoreUtils.parseInt(CoreUtils.getText(field,"optionListId"));
      String checkedValue = CoreUtils.getText(field,"checkedValue");
      String uncheckedValue = CoreUtils.getText(field,"uncheckedValue");
      String defaultValue = CoreUtils.getText(field,"defaultValue");

      String columnName = sanitizeColumnName(prefix,name);

      // The level check avoids building the log entry unless FINER output is enabled.
      if (log.isLoggable(Level.FINER))
      {
         log.begin();
         log.add("id",id);
         log.add("name",name);
         log.add("internalName",internalName);
         log.add("fixedName",columnName);
         log.add("dataType",dataType);
         log.add("displayType",displayType);
         log.log(Level.FINER,"makeCustomColumn");
      }

      // Fall back to the fixed name when no internal name is given.
      if (internalName == null)
      {
         // The fallback uses the already sanitized name, so internalName is non-null from here on.
         internalName = columnName;
      }

      // With useintegrationnames every column takes the internal name; otherwise only names that
      // would clash with the fixed id and contactid columns do.
      if (useIntegrationNames || columnName.toUpperCase().equals("ID") || columnName.toUpperCase().equals("CONTACTID"))
      {
         columnName = internalName;
      }

      // Branch order matters: a checkbox whose dataType starts with "int" becomes boolean, and
      // multiSelect only yields text(1000) when dataType matched no earlier case.
      String sqlType = "text";
      if (dataType.equals("date"))
      {
         sqlType = "datetime";
      }
      else if (dataType.equals("largeText"))
      {
         sqlType = "largetext";
      }
      else if (dataType.equals("numeric"))
      {
         sqlType = "decimal";
      }
      else if (dataType.equals("number"))
      {
         sqlType = "integer";
      }
      else if (dataType.startsWith("bool") || displayType.startsWith("check"))
      {
         // Checkbox fields are treated as boolean whatever their data type.
         sqlType = "boolean";
      }
      else if (dataType.startsWith("int"))
      {
         sqlType = "integer";
      }
      else if(dataType.equals("long"))
      {
    	  sqlType = "long";
      }
      else if (displayType.equals("multiSelect"))
      {
         sqlType = "text(1000)";
      }

      OptionList optionList = null;
      // The map caches one option list per id, including a null result, so each list is fetched at
      // most once per populateMetadata call.
      if ((optionListId > 0) && (optionLists != null))
      {
         if (optionLists.containsKey(optionListId))
         {
            optionList = optionLists.get(optionListId);
         }
         else
         {
            optionList = fetchOptionList(session,optionListId);
            optionLists.put(optionListId,optionList);
         }
      }

      // Size text columns from the option list.
      if ((optionList != null) && sqlType.startsWith("text"))
      {
         if (displayType.equals("multiSelect"))
         {
            sqlType = "text(" + optionList.totalLength + ")";
         }
         else
         {
            sqlType = "text(" + optionList.maxLength + ")";
         }
      }

      // Applied last, so checkboxastext overrides both the boolean mapping and any sizing from an
      // option list.
      if (checkboxAsText && displayType.startsWith("check"))
      {
         sqlType = "text";
      }

      // Strings may have a length in the type
      StringBuilder attrs = new StringBuilder();
      attrs.append(',').append(sqlType).append(',');
      if (caseSensitive)
      {
         attrs.append('I');
      }
      if (customObject)
      {
         attrs.append("nrpuwc");
      }
      else
      {
         if (readOnly)
         {
            attrs.append('r');
         }
         if (required)
         {
            attrs.append('n');
         }
      }
      // The column name field follows the flag letters, which may be empty, giving for example
      // ",boolean,,Opted,depth=c".
      attrs.append(",").append(columnName);
      attrs.append(",depth=c");
      if (bulk)
      {
         attrs.append('b');
      }
      if (sqlType.equals("datetime"))
      {
         attrs.append(",search=mdy");
      }

      if (sqlType.equals("boolean"))
      {
         if (!CoreUtils.isBlank(checkedValue))
         {
            attrs.append(",true=").append(checkedValue);
         }
         if (!CoreUtils.isBlank(uncheckedValue))
         {
            attrs.append(",false=").append(uncheckedValue);
         }
      }

      // Defaults that contain a comma are left out, since commas separate the attribute fields.
      if (!CoreUtils.isBlank(defaultValue) && (defaultValue.indexOf(',') == -1))
      {
         attrs.append(",default=").append(defaultValue);
      }

      // Mark field as custom.
      attrs.append(",id=").append(id);

      if (bulk)
      {
         // Handle custom object field.
         if ((table.getResourcePath() != null) && table.getResourcePath().startsWith("customObjects/"))
         {
            // substring(14) drops the "customObjects/" prefix, so a resource path of
            // "customObjects/42" gives "CustomObject[42].Field[id]".
            attrs.append(",query=CustomObject[").append(table.getResourcePath().substring(14)).append("].Field[").append(id).append(']');
         }
         else
         {
            // Indicate a base field query.
            attrs.append(",query=").append(table.getName()).append(".Field[").append(id).append(']');
         }
      }

      if (log.isLoggable(Level.FINER))
      {
         log.begin();
         log.add("table",table.getName());
         log.add("fixedName",columnName);
         log.add("attrs",attrs.toString());
         log.log(Level.FINER,"makeCustomColumn");
      }

      return new EloquaField(table,columnName,attrs.toString());
   }

   /**
    * Adds the prefix plus '_' only when the prefix is non-empty. For example, prefix "CO" and name
    * "Order #1" give "CO_Order__1" when escaping, "CO_Order1" when stripping, and "CO_Order #1" in
    * any other mode.
    */
   private final String sanitizeColumnName(String prefix,String name)
   {
      StringBuilder str = new StringBuilder(prefix);
      if (prefix.length() > 0)
      {
         str.append('_');
      }

      if (specialCharBehavior == SPECIALCHARBEHAVIOR_ESCAPE)
      {
         for (int i = 0; i < name.length(); ++i)
         {
            char ch = name.charAt(i);
            // Only ASCII letters, digits and underscore are kept; every other character, including
            // accented letters, becomes '_'.
            if (((ch >= 'A') && (ch <= 'Z')) ||
                ((ch >= 'a') && (ch <= 'z')) ||
                ((ch >= '0') && (ch <= '9')) ||
                (ch == '_'))
            {
               str.append(ch);
            }
            else
            {
               str.append('_');
            }
         }
      }
      else if (specialCharBehavior == SPECIALCHARBEHAVIOR_STRIP)
      {
         for (int i = 0; i < name.length(); ++i)
         {
            char ch = name.charAt(i);
            // The same ASCII test as the escape branch, but failing characters are dropped, so a
            // name made only of symbols yields just the prefix part.
            if (((ch >= 'A') && (ch <= 'Z')) ||
                ((ch >= 'a') && (ch <= 'z')) ||
                ((ch >= '0') && (ch <= '9')) ||
                (ch == '_'))
            {
               str.append(ch);
            }
         }
      }
      else
      {
         str.append(name);
      }

      return str.toString();
   }

   @Override
   public int getCatalogMode()
   {
      return 1;
   }

   @Override
   public String getSchemaTerm()
   {
      return null;
   }

   @Override
   public String getCatalogTerm()
   {
      return null;
   }

   @Override
   public String getProcedureTerm()
   {
      return null;
   }

   /**
    * For the four listed type codes the size comes from the registry's column metadata; every
    * other type reports null.
    */
   @Override
   public Integer getColumnDisplaySize(int col)
   {
      int sqlType = getSqlType(col);
      switch (sqlType)
      {
         case 2:
         case 3:
         case 4:
         case 25:
            return super.registry.getMetadata().getColumn(col).getDisplaySize();

         default:
            return null;
      }
   }

   /**
    * Uses the same type-code test as getColumnDisplaySize, returning the registry column's
    * precision or null.
    */
   @Override
   public Integer getColumnPrecision(int col)
   {
      int sqlType = getSqlType(col);
      switch (sqlType)
      {
         case 2:
         case 3:
         case 4:
         case 25:
            return super.registry.getMetadata().getColumn(col).getPrecision();
         default:
            return null;
      }
   }

   /**
    * Collects the values of one option list to size text columns and maps each value to its
    * display name.
    */
   private class OptionList
   {
      int                 maxLength;
      int                 totalLength;
      Map<String,String>  displayNames = new HashMap<String,String>();

      OptionList(@SuppressWarnings("unused") JsonNode info)
      {
         maxLength = 0;
         totalLength = 0;
      }

      final void addOption(JsonNode node)
      {
         String value = CoreUtils.getText(node,"value");
         String displayName = CoreUtils.getText(node,"displayName");

         // A missing value counts as the empty string, contributing length zero and mapping "" to
         // its display name.
         if (value == null)
         {
            value = "";
         }

         maxLength = Math.max(maxLength,value.length());
         // Length of all values joined with a separator.
         totalLength += ((totalLength == 0) ? 0 : 1) + value.length();

         // A repeated value overwrites its earlier display name but still adds to both lengths.
         displayNames.put(value,displayName);
      }
   }
}
