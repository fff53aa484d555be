package com.minetra.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;
import com.minetra.federationset.interfaces.MinetraFederationSetFactory;
import com.minetra.federationset.interfaces.MinetraFederationSetIf;

/** run-server --ssl and its clients through minetras:// URLs, with a key pair made for the test. */
public class SslServerTest {

    private static final String[] PROPERTIES = {"javax.net.ssl.keyStore", "javax.net.ssl.keyStorePassword",
            "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"};

    /** The JVM reads the key and trust stores once, for its first SSL socket: one key pair serves all tests. */
    @ClassRule
    public static TemporaryFolder keys = new TemporaryFolder();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public ServerJobsTest.Servers servers = new ServerJobsTest.Servers();

    private static final Map<String, String> saved = new HashMap<String, String>();
    private static File store;

    /** A self-signed key pair for localhost serves as the key store and the trust store of both sides. */
    @BeforeClass
    public static void makeKeys() throws Exception {
        store = new File(keys.getRoot(), "keys.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret")
                .redirectErrorStream(true).redirectOutput(new File(keys.getRoot(), "keytool.out")).start();
        assertEquals(0, keytool.waitFor());
        for (String property : PROPERTIES) {
            saved.put(property, System.getProperty(property));
            System.setProperty(property, property.endsWith("Password") ? "secret" : store.getPath());
        }
    }

    @AfterClass
    public static void restoreProperties() {
        for (String property : PROPERTIES) {
            if (saved.get(property) == null) {
                System.clearProperty(property);
            } else {
                System.setProperty(property, saved.get(property));
            }
        }
    }

    private static List<String> createAndList(MinetraDriverIf driver, String database, File file) {
        MinetraSessionIf session = driver.createSession();
        session.connect("superuser", "secret", null);
        session.begin();
        session.getFederation().createDatabase(database, file.getPath());
        session.commit();
        session.begin();
        List<String> names = new ArrayList<String>();
        session.getFederation().getDatabaseNames().forEach(names::add);
        session.commit();
        session.getFederation().shutdown(null);
        driver.close();
        return names;
    }

    @Test(timeout = 60000)
    public void aClientCreatesADatabaseOverSsl() throws Exception {
        String boot = ServerJobsTest.federation(folder, "fed");
        int port = servers.run("--federation", boot, "--ssl", "--clientauth");
        // --clientauth refuses a client that trusts the server but shows no key of its own.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(KeyStore.getInstance(store, "secret".toCharArray()));
        SSLContext keyless = SSLContext.getInstance("TLS");
        keyless.init(null, trust.getTrustManagers(), null);
        MinetraDriverIf stranger = MinetraDriverFactory.getDriver("minetras://localhost:" + port + "/keyless");
        try {
            stranger.init(100, keyless.getSocketFactory());
            fail("a client without a key passed --clientauth");
        } catch (MinetraException refused) {
            assertEquals(MinetraException.IO_ERROR, refused.getErrorCode());
        }
        MinetraDriverIf driver = MinetraDriverFactory.getDriver("minetras://localhost:" + port);
        driver.init(100);
        assertEquals(List.of("db"), createAndList(driver, "db", new File(folder.getRoot(), "db.dat")));
    }

    @Test(timeout = 60000)
    public void aFederationSetIsServedOverSsl() throws Exception {
        String set = new File(folder.getRoot(), "feds.set").getPath();
        Cmd.main(new String[] {"federation-set", "create", set});
        Cmd.main(new String[] {"federation-set", "addfd", set, "--name", "a", "--value",
                ServerJobsTest.federation(folder, "a")});
        int port = servers.run("--federationset", set, "--ssl");
        MinetraFederationSetIf remote = MinetraFederationSetFactory.getFederationSet("minetras://localhost:" + port,
                MinetraDriverFactory.getFederationFactory().createPageCache(100));
        assertEquals(Set.of("a"), remote.getFederationMap().keySet());
        MinetraDriverIf driver = remote.getFederation("a");
        assertTrue(driver.getFederationBootFileName().startsWith("minetras://"));
        assertEquals(List.of("in-a"), createAndList(driver, "in-a", new File(folder.getRoot(), "a.dat")));
    }
}
