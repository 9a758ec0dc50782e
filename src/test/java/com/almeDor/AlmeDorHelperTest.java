/*
 * Tests AlmeDorHelper.main against a local HTTP stub that serves options files from stubs/options.
 * The stub is started once for the class and set as the JVM's HTTP proxy. Each test gives main an
 * identity and a flavor folder, then checks which bytes, if any, end up in assets/cmsData.xml.
 */
package com.almeDor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import cms.CmsServer;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AlmeDorHelperTest {

    /**
     * Relative to the working directory; the stub serves from it and the tests read expected bytes
     * from it.
     */
    private static final Path OPTIONS = Paths.get("stubs", "options");

    /**
     * Shared by every test: created in startCms, stopped in stopCms.
     */
    private static HttpServer cms;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startCms() throws Exception {
        // Port 0 lets the system pick a free port.
        cms = CmsServer.start(0, OPTIONS);
        // The JDK's HTTP client sends plain-HTTP requests through these proxy properties, so such
        // requests reach the stub.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(cms.getAddress().getPort()));
    }

    @AfterClass
    public static void stopCms() {
        // Cleared so later tests in the same JVM don't use a proxy port that is about to close.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        cms.stop(0);
    }

    @Test
    public void eachFlavorGetsItsOwnIdentitysOptions() throws Exception {
        // Two identities run in turn, each with a fresh folder, so one identity's options can't
        // pass for the other's.
        for (String identity : new String[] {"com.example.app", "com.example.other"}) {
            Path flavor = tmp.newFolder(identity).toPath();
            AlmeDorHelper.main(new String[] {identity, flavor.toString()});
            assertArrayEquals(identity, Files.readAllBytes(OPTIONS.resolve(identity + ".xml")),
                    Files.readAllBytes(flavor.resolve("assets/cmsData.xml")));
        }
    }

    @Test
    public void wrongArgumentsOrMissingFlavorWriteNothing() throws Exception {
        Path flavor = tmp.newFolder("flavor").toPath();
        // One argument too many, so the assets folder must not appear.
        AlmeDorHelper.main(new String[] {"com.example.app", flavor.toString(), "extra"});
        assertFalse(Files.exists(flavor.resolve("assets")));

        // This flavor folder doesn't exist, and main must not create it.
        Path missing = flavor.resolve("missing");
        AlmeDorHelper.main(new String[] {"com.example.app", missing.toString()});
        assertFalse(Files.exists(missing));
    }

    @Test
    public void refusedDownloadIsNoSuccessAndLeavesNoFile() throws Exception {
        Path flavor = tmp.newFolder("flavor").toPath();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Captures stdout to check the success marker; the finally block restores it even if main
        // throws.
        System.setOut(new PrintStream(out, true));
        try {
            AlmeDorHelper.main(new String[] {"com.example.unknown", flavor.toString()});
        } finally {
            System.setOut(stdout);
        }
        assertFalse(out.toString().contains(AlmeDorHelper.TAG + "USPESNO"));
        assertFalse(Files.exists(flavor.resolve("assets/cmsData.xml")));

        // A file that is already there must keep its bytes after a refused download.
        Path earlier = Files.createDirectories(tmp.newFolder("earlier").toPath().resolve("assets"));
        Files.write(earlier.resolve("cmsData.xml"), "earlier".getBytes());
        AlmeDorHelper.main(new String[] {"com.example.unknown", earlier.getParent().toString()});
        assertArrayEquals("earlier".getBytes(), Files.readAllBytes(earlier.resolve("cmsData.xml")));
    }
}
