/*
 * Holds the JDBC data source settings shared by the concrete data sources and carries them in two
 * forms: as JNDI Reference addresses written by implAddProperties, and as a semicolon-separated
 * key=value string built by implGetPropertyNameValuePairs. The String setters turn null into each
 * field's default, so fields set through them stay non-null. Before base logging starts, spy
 * attributes may be taken from the log config file for the computed database name.
 */
package com.ibm.fluidquery.eloquaphoenix.jdbcx;

import com.ibm.fluidquery.eloquaphoenix.api.core.CoreUtils;
import com.ibm.fluidquery.eloquaphoenix.jdbc.EloquaConnection;
import com.ibm.fluidquery.jdbcx.eloquabase.BaseDataSource;

import java.net.URI;
import java.sql.SQLException;

import javax.naming.Reference;

/** Base BaseDataSource implementation for 
 *  the datasource classes. 
 *  
 */
public abstract class CloudDataSource extends BaseDataSource 
{
    private static final long serialVersionUID = 1L;
    private static String revisionTag = "$Revision: #6 $";

    /**
     * Compared against stmtCallLimit when writing properties; stmtCallLimit copies this value
     * during field initialization, so a later change here alters only which limit counts as the
     * default.
     */
    protected int defaultStmtCallLimit = 0;
    int stmtCallLimit = defaultStmtCallLimit;

    String stmtCallLimitBehavior = "ErrorAlways";

    boolean readOnly = false;

    String configOptions = "";

    String createMap = "NotExist";

    int fetchSize = 100;

    String transactionMode = "NoTransactions";
    
    String logConfigFile = "ddlogging.properties";
    
    /**
     * Set from the "refreshdirtycache" reference address by CloudDataSourceLoader, and written
     * back only when it is not 1.
     */
    int refreshDirtyCache = 1;

    /**
     * -1 counts as unset: the reference gets a resultmemorysize address only for other values.
     */
    int resultMemorySize = -1;

    String schemaMap = "";

    @Override
    protected void initializeLogging() {
        String databaseName = getActualDatabaseName();

        // Pick up spy attributes from the log config file

        String spyAttributes = 
            EloquaConnection.loadSpyAttributes(logConfigFile, databaseName);

        // An explicitly set spy value wins over the file's. The value is set before delegating, so
        // it is in place when the base class sets up logging.
        if (spyAttributes != null && getSpyAttributes() == null) {
            setSpyAttributes(spyAttributes);
        }

        super.initializeLogging();
    }

    /** Compute the actual database name from the database name and
     *  the login name, or "none" if there is no login name.
     */
    protected String getActualDatabaseName() {
        String shortDbName = getDatabaseName();
        String username = getUser();

        // Example: an empty user gives qualifyDatabaseName(dbName, "none"); otherwise the user
        // name is normalized first.
        if (CoreUtils.isEmpty(username))
            username = "none";
        else
            username = EloquaConnection.normalizeUserName(username);

        return EloquaConnection.qualifyDatabaseName(shortDbName, username);
    }

    /**
     * A limit of 0 equals the default and is left out of both the reference and the pair string.
     */
    public void setStmtCallLimit(int callCount) { this.stmtCallLimit = callCount; }

    public int getStmtCallLimit() { return this.stmtCallLimit; }

    public void setFetchSize(int fetchSize) { this.fetchSize = fetchSize; }

    public int getFetchSize() { return this.fetchSize; }

    public void setStmtCallLimitBehavior(String callLimitBehavior) 
    { 
        // Null restores the default, like the other String setters here, so the field always holds
        // a usable reference value.
        if (callLimitBehavior == null)
            this.stmtCallLimitBehavior = "ErrorAlways";
        else
            this.stmtCallLimitBehavior = callLimitBehavior;
    }

    public String getStmtCallLimitBehavior() { return this.stmtCallLimitBehavior; }

    public boolean getReadOnly() { return this.readOnly; }

    public void setReadOnly(boolean readOnly) { this.readOnly = readOnly; }

    public String getConfigOptions() { return this.configOptions; }

    public void setConfigOptions(String configOptions) 
    { 
        if (configOptions == null)
            this.configOptions = "";
        else
            this.configOptions = configOptions;
    }

    public String getCreateMap() { return this.createMap; }

    public void setCreateMap(String createSetting) 
    { 
        if (createSetting == null)
            this.createMap = "NotExist";
        else
            this.createMap = createSetting;
    }

    public String getTransactionMode() { return this.transactionMode; }

    public void setTransactionMode(String mode)
    {
        if (mode == null)
            this.transactionMode = "NoTransactions";
        else
            this.transactionMode = mode;
    }
    
    public String getLogConfigFile() { return this.logConfigFile; }

    public void setLogConfigFile(String configFile)
    {
        if (configFile == null)
            this.logConfigFile = "ddlogging.properties";
        else
            this.logConfigFile = configFile;
    }
    
    public int getResultMemorySize() { return this.resultMemorySize; }
    
    public void setResultMemorySize(int memorySize) { this.resultMemorySize = memorySize; }

    public void setSchemaMap(String map) { 
        this.schemaMap = map == null ? "" : map;
    }

    public String getSchemaMap() { return this.schemaMap; }

    /** Alias methods for schemamap : schemadefinition. */

    public String getSchemaDefinition() { return getSchemaMap(); }

    public void setSchemaDefinition(String map) { setSchemaMap(map); }


    /** Set reference attributes; some only if they differ from their defaults. */

    @Override
    protected void implAddProperties(Reference ref) {
        // Numeric settings are written only when they differ from their defaults, so an absent
        // address leaves the loader's field at that same default. String and boolean settings are
        // always written.
        if (this.stmtCallLimit != defaultStmtCallLimit)
            upsertReference(ref, "stmtcalllimit", Integer.toString(this.stmtCallLimit));

        upsertReference(ref, "stmtcalllimitbehavior", this.stmtCallLimitBehavior);

        // Stored as "true" or "false", which Boolean.parseBoolean in the loader reads back.
        upsertReference(ref, "readonly", (new Boolean(this.readOnly)).toString());

        upsertReference(ref, "configoptions", this.configOptions);

        upsertReference(ref, "createmap", this.createMap);
        
        if (this.fetchSize != 100)
            upsertReference(ref, "fetchsize", Integer.toString(this.fetchSize));
        
        if (this.refreshDirtyCache != 1)
            upsertReference(ref, "refreshdirtycache", Integer.toString(this.refreshDirtyCache));
        
        upsertReference(ref, "transactionmode", this.transactionMode);

        upsertReference(ref, "logconfigfile", this.logConfigFile);

        upsertReference(ref, "schemamap", this.schemaMap);

        if (this.resultMemorySize != -1)
            upsertReference(ref, "resultmemorysize", Integer.toString(this.resultMemorySize));
    }

    @Override
    protected String implGetPropertyNameValuePairs() throws SQLException {
        StringBuilder buf = new StringBuilder();

        // Uses the same default checks as implAddProperties; for example, all defaults give
        // "stmtcalllimitbehavior=ErrorAlways;readonly=false;configoptions=;createmap=NotExist;transactionmode=NoTransactions;logconfigfile=ddlogging.properties;schemamap=".
        if (this.stmtCallLimit != this.defaultStmtCallLimit)
            append(buf, "stmtcalllimit", this.stmtCallLimit);
        append(buf, "stmtcalllimitbehavior", this.stmtCallLimitBehavior);
        append(buf, "readonly", this.readOnly);
        append(buf, "configoptions", this.configOptions);

        append(buf, "createmap", this.createMap);
        
        if (this.fetchSize != 100)
            append(buf, "fetchsize", this.fetchSize);
        
        if (this.refreshDirtyCache != 1)
            append(buf, "refreshdirtycache", this.refreshDirtyCache);
        
        append(buf, "transactionmode", this.transactionMode);

        append(buf, "logconfigfile", this.logConfigFile);

        append(buf, "schemamap", this.schemaMap);

        return buf.toString();
    }
    
    protected static void append(StringBuilder buf, String key, String value) 
    {
        // Only null is skipped; an empty value still yields "key=" in the output.
        if (value == null) return;

        // A ';' goes before every pair except the first, so callers can append to a buffer that
        // already holds pairs, as ProxyDataSource does.
        if (buf.length() > 0) buf.append(';');
        buf.append(key).append('=').append(value);
    }

    protected static void append(StringBuilder buf, String key, int value) {
        // The int and boolean overloads never pass null, so their pairs are always written.
        append(buf, key, Integer.toString(value));
    }

    protected static void append(StringBuilder buf, String key, boolean value) {
        append(buf, key, Boolean.toString(value));
    }

    protected static void append(StringBuilder buf, String key, URI value) {
        append(buf, key, value.toString());
    }

}
