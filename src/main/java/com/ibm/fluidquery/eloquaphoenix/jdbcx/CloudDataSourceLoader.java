/*
 * Rebuilds a CloudDataSource from a JNDI Reference, the reverse of
 * CloudDataSource.implAddProperties. It reads each known address and writes the parsed value
 * straight into the data source's package-private fields. Absent addresses leave the field's
 * default in place. Two keys have older aliases that are consulted only when the main key is
 * missing: createdb for createmap and schemadefinition for schemamap.
 */
package com.ibm.fluidquery.eloquaphoenix.jdbcx;

import com.ibm.fluidquery.jdbcx.eloquabase.BaseDataSource;
import com.ibm.fluidquery.jdbcx.eloquabase.BaseDataSourceFactory;

import javax.naming.RefAddr;
import javax.naming.Reference;

public class CloudDataSourceLoader extends BaseDataSourceFactory {
    static String revisionTag = "$Revision: #2 $";

    @Override
    protected void implLoadProperties(Reference ref,
                                   BaseDataSource dataSource) {
        // This cast is outside the try, so a data source that is not a CloudDataSource raises
        // ClassCastException instead of being ignored.
        CloudDataSource realDataSrc = (CloudDataSource) dataSource;

        // A NullPointerException inside, such as from a null ref, stops loading silently and keeps
        // the fields already set.
        try {
            RefAddr addr;
            String content;

            if ((addr = ref.get("stmtcalllimit")) != null) {
                content = (String) addr.getContent();
                // Numeric content is parsed with Integer.parseInt; a malformed or null string
                // throws NumberFormatException, which the NullPointerException handler does not
                // catch.
                realDataSrc.stmtCallLimit = Integer.parseInt(content);
            }

            if ((addr = ref.get("stmtcalllimitbehavior")) != null) {
                content = (String) addr.getContent();
                realDataSrc.stmtCallLimitBehavior = content;
            }

            if ((addr = ref.get("readonly")) != null) {
                content = (String) addr.getContent();
                // Anything other than "true", ignoring case, reads as false, and null does too.
                realDataSrc.readOnly = Boolean.parseBoolean(content);
            }

            if ((addr = ref.get("configoptions")) != null) {
                content = (String) addr.getContent();
                // Goes through the setter, so null content becomes "" here, while the other String
                // fields take the content as is.
                realDataSrc.setConfigOptions(content);
            }

            if ((addr = ref.get("createmap")) != null) {
                content = (String) addr.getContent();
                // Example: with both createmap and createdb present, createmap wins and createdb
                // is never read.
                realDataSrc.createMap = content;
            } else if ((addr = ref.get("createdb")) != null) {
                // fall back to the createdb property
                content = (String) addr.getContent();
                realDataSrc.createMap = content;
            }
            
            if ((addr = ref.get("fetchsize")) != null) {
                content = (String) addr.getContent();
                realDataSrc.fetchSize = Integer.parseInt(content);
            }
            
            if ((addr = ref.get("refreshdirtycache")) != null) {
                content = (String) addr.getContent();
                realDataSrc.refreshDirtyCache = Integer.parseInt(content);
            }
            
            if ((addr = ref.get("transactionmode")) != null) {
                content = (String) addr.getContent();
                realDataSrc.transactionMode = content;
            }
            
            if ((addr = ref.get("logconfigfile")) != null) {
                content = (String) addr.getContent();
                realDataSrc.logConfigFile = content;
            }
            
            if ((addr = ref.get("resultmemorysize")) != null) {
                content = (String) addr.getContent();
                realDataSrc.resultMemorySize = Integer.parseInt(content);
            }
            
            if ((addr = ref.get("schemamap")) != null) {
                content = (String) addr.getContent();
                realDataSrc.schemaMap = content;
            } else if ((addr = ref.get("schemadefinition")) != null) {
                // fall back to the schemadefinition property
                content = (String) addr.getContent();
                realDataSrc.schemaMap = content;
            }

        } catch (NullPointerException ex) {
            // ignore
        }        
    }

}
