/*
 * Tests EloquaDataSource against a StandIn server: connecting, storing itself as a JNDI Reference,
 * and being rebuilt by EloquaDataSourceFactory from that Reference. It also covers ProxyDataSource
 * and CloudDataSourceLoader. The server starts once before all tests and closes after them.
 * dataSource builds a source with the company and login these tests and SpyLoggingTest share, and
 * an equal Reference before and after a round trip is the check that every property set was
 * carried over.
 */
package com.ibm.fluidquery.jdbcx.eloqua;

import com.ibm.fluidquery.StandIn;
import com.ibm.fluidquery.eloquaphoenix.jdbcx.CloudDataSource;
import com.ibm.fluidquery.eloquaphoenix.jdbcx.CloudDataSourceLoader;
import com.ibm.fluidquery.eloquaphoenix.jdbcx.ProxyDataSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;

import static org.junit.jupiter.api.Assertions.*;

/** Connections from EloquaDataSource, and its JNDI Reference round trip. */
public class EloquaDataSourceTest {
    static StandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        standIn = StandIn.start();
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.close();
    }

    /**
     * Public and static so other test classes build the same source. The port goes both into
     * serverName as host:port and into the port number. The all-properties test passes 1234 with
     * nothing listening, since it never connects.
     */
    public static EloquaDataSource dataSource(int port) {
        EloquaDataSource ds = new EloquaDataSource();
        ds.setServerName("localhost:" + port);
        ds.setPortNumber(port);
        ds.setCompany("TestCo");
        ds.setUser("alice");
        ds.setPassword("secret");
        return ds;
    }

    static void assertConnects(EloquaDataSource ds) throws SQLException {
        // The try closes both the connection and the result set. The count of 5 is what the
        // StandIn server returns for its CONTACT table.
        try (Connection c = ds.getConnection(); ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM CONTACT")) {
            assertTrue(rs.next());
            assertEquals(5, rs.getInt(1));
        }
    }

    @Test
    void connectsAndConnectsAgainAfterAJndiRoundTrip() throws Exception {
        EloquaDataSource ds = dataSource(standIn.port());
        ds.setWsFetchSize(200);
        ds.setLoginTimeout(30);
        assertConnects(ds);
        Reference ref = ds.getReference();
        assertEquals(EloquaDataSourceFactory.class.getName(), ref.getFactoryClassName());
        // NamingManager reads the factory class name from the Reference and builds a new source.
        // The name, context and environment are all null.
        EloquaDataSource back = (EloquaDataSource) NamingManager.getObjectInstance(ref, null, null, null);
        assertNotSame(ds, back);
        // References compare by class, factory and addresses, so equal References mean the same
        // property set.
        assertEquals(ref, back.getReference());
        assertConnects(back);
        // The explicit user and password replace the stored ones for this call, and the refused
        // login surfaces as an error whose message carries HTTP status 401.
        SQLException wrong = assertThrows(SQLException.class, () -> back.getConnection("alice", "wrong"));
        assertTrue(wrong.getMessage().contains("401"), wrong.getMessage());
    }

    @Test
    void everyPropertySurvivesTheReference() throws Exception {
        // Each setter gets a distinct value, so a property that is lost or crossed with another
        // changes the Reference.
        EloquaDataSource ds = dataSource(1234);
        ds.setDatabaseName("db");
        ds.setSpyAttributes("(log=System.out)");
        ds.setLoginTimeout(9);
        ds.setAccessToken("at"); ds.setActivityBulkPagesize(1); ds.setActivitySlackPercent(2); ds.setBulkPagesize(3);
        ds.setBulkPollDuration(4); ds.setBulkPollInterval(5); ds.setBulkTimeout(6); ds.setBulkTopThreshold(7);
        ds.setClientId("ci"); ds.setClientSecret("cs"); ds.setEnableBulkapi(false); ds.setEncryptionMethod("noEncryption");
        ds.setFailOnIncompleteData(true); ds.setOauthCode("oc"); ds.setOauthScope("sc"); ds.setProxyhost("ph");
        ds.setProxypassword("pp"); ds.setProxyport(8); ds.setProxyuser("pu"); ds.setReadAheadThreads(9);
        ds.setRefreshSchema(true); ds.setRefreshToken("rt"); ds.setServerPath("sp"); ds.setWsFetchSize(10);
        ds.setWsPoolSize(11); ds.setWsRetryCount(12); ds.setWsTimeout(13);
        ds.setStmtCallLimit(14); ds.setStmtCallLimitBehavior("ReturnEmpty"); ds.setReadOnly(true); ds.setConfigOptions("co");
        ds.setCreateMap("Force"); ds.setFetchSize(15); ds.setTransactionMode("Ignore"); ds.setLogConfigFile("lc");
        ds.setResultMemorySize(16); ds.setSchemaMap("sm");
        Reference ref = ds.getReference();
        // The factory is called directly here, without NamingManager.
        EloquaDataSource back = (EloquaDataSource) new EloquaDataSourceFactory().getObjectInstance(ref, null, null, null);
        assertEquals(ref, back.getReference());
        // Besides the Reference comparison, two values are also read back through getters.
        assertEquals(16, back.getResultMemorySize());
        assertEquals(1234, back.getPortNumber());
        // A source with no properties set must round trip too, so the factory has to cope with
        // absent addresses.
        EloquaDataSource plain = new EloquaDataSource();
        assertEquals(plain.getReference(), ((EloquaDataSource) new EloquaDataSourceFactory()
                .getObjectInstance(plain.getReference(), null, null, null)).getReference());
    }

    @Test
    void proxyDataSourceAndCloudLoader() throws Exception {
        ProxyDataSource p = new ProxyDataSource();
        p.setProxyHost("proxy");
        p.setProxyPort(3128);
        p.setFetchSize(7);
        Reference ref = p.getReference();
        // Address names are lower case, and numbers are stored as text.
        assertEquals("proxy", ref.get("proxyhost").getContent());
        assertEquals("3128", ref.get("proxyport").getContent());
        // An unset refreshschema adds no address. ref was taken before it is set to true below, so
        // the loader still sees none.
        assertNull(ref.get("refreshschema"));
        p.setRefreshSchema(true);
        assertEquals("true", p.getReference().get("refreshschema").getContent());
        // The loader returns the subclass named in the Reference, here ProxyDataSource, with fetch
        // size 7 restored.
        CloudDataSource back = (CloudDataSource) new CloudDataSourceLoader().getObjectInstance(ref, null, null, null);
        assertInstanceOf(ProxyDataSource.class, back);
        assertEquals(7, back.getFetchSize());
        // A hand-built Reference using the address names createdb and schemadefinition, which the
        // loader maps to createMap and schemaMap.
        Reference old = new Reference(ProxyDataSource.class.getName());
        old.add(new StringRefAddr("createdb", "Force"));
        old.add(new StringRefAddr("schemadefinition", "defs"));
        back = (CloudDataSource) new CloudDataSourceLoader().getObjectInstance(old, null, null, null);
        assertEquals("Force", back.getCreateMap());
        assertEquals("defs", back.getSchemaMap());
        // With no server or login set, getConnection fails with SQLException.
        assertThrows(SQLException.class, p::getConnection);
    }
}
