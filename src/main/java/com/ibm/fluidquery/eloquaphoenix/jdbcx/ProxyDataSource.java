/*
 * Extends the cloud data source with proxy host, port, user and password, plus a refreshSchema
 * flag. These are added after the inherited entries in both the JNDI Reference and the key=value
 * pair string. The String setters map null to "", and the port defaults to 0.
 */
package com.ibm.fluidquery.eloquaphoenix.jdbcx;

import java.sql.SQLException;

import javax.naming.Reference;

/** DataSource implementation with proxy settings
 */
public class ProxyDataSource extends CloudDataSource
{
    private static String revisionTag = "$Revision: #3 $";
    private static final long serialVersionUID = 1L;

    String proxyHost = "";
    int proxyPort = 0;
    String proxyUser = "";
    String proxyPassword = "";

    /** Whether the schema is to be refreshed
     */
    boolean refreshSchema = false;

    public ProxyDataSource() {
    }

    public String getProxyHost() {
        return this.proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = (proxyHost == null ? "" : proxyHost);
    }

    public int getProxyPort() {
        return this.proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUser() {
        return this.proxyUser;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = (proxyUser == null ? "" : proxyUser);
    }

    public String getProxyPassword() {
        return this.proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = (proxyPassword == null ? "" : proxyPassword);
    }

    public boolean isRefreshSchema() {
        return this.refreshSchema;
    }

    public void setRefreshSchema(boolean refreshSchema) {
        this.refreshSchema = refreshSchema;
    }

    @Override
    protected void implAddProperties(Reference ref) {
        // Base entries go in first, then the proxy entries are added to the same Reference.
        super.implAddProperties(ref);

        upsertReference(ref, "proxyhost", this.proxyHost);
        // Proxy entries are always written, even at their defaults, so an unset host is stored as
        // an empty string and the port as "0".
        upsertReference(ref, "proxyport", Integer.toString(this.proxyPort));
        upsertReference(ref, "proxyuser", this.proxyUser);
        upsertReference(ref, "proxypassword", this.proxyPassword);

        // refreshschema appears only when true; false is the default and is omitted.
        if (this.refreshSchema)
            upsertReference(ref, "refreshschema", Boolean.toString(this.refreshSchema));
    }

    @Override
    protected String implGetPropertyNameValuePairs() throws SQLException {
        String superPairs = super.implGetPropertyNameValuePairs();

        StringBuilder buf = new StringBuilder();

        // append puts a ';' before the first proxy pair when superPairs is non-empty; for example,
        // default proxy settings add ";proxyhost=;proxyport=0;proxyuser=;proxypassword=" to the
        // base string.
        if (superPairs != null) {
            buf.append(superPairs);
        }

        if (this.proxyHost != null)
            append(buf, "proxyhost", this.proxyHost);
        append(buf, "proxyport", Integer.toString(this.proxyPort));
        if (this.proxyUser != null)
            append(buf, "proxyuser", this.proxyUser);
        if (this.proxyPassword != null)
            append(buf, "proxypassword", this.proxyPassword);

        if (this.refreshSchema)
            append(buf, "refreshschema", Boolean.toString(this.refreshSchema));

        return buf.toString();
    }

}
