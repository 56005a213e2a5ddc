package com.ibm.fluidquery;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs stubs/EloquaStandIn.java as a process for tests: start() waits for its ready line, makes
 * this JVM trust its certificate, and close() stops it. The lines it logs (one per request) are
 * kept in requests().
 */
public final class StandIn implements AutoCloseable {
    private final Process process;
    private final int port;
    private final List<String> requests = new ArrayList<>();

    private StandIn(Process process, int port) {
        this.process = process;
        this.port = port;
    }

    /** A stand-in on a free port with the certificate in stubs/. */
    public static StandIn start() throws IOException {
        return start(0, "stubs/localhost.p12");
    }

    /**
     * A stand-in on the given port (0: a free one) serving the given key store (password changeit).
     * A fixed port held by another test run is tried again for up to a minute.
     */
    public static StandIn start(int port, String keyStore) throws IOException {
        for (int attempt = 1; ; attempt++) {
            try {
                return launch(port, keyStore);
            } catch (IOException e) {
                if (port == 0 || attempt == 60)
                    throw e;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
    }

    private static StandIn launch(int port, String keyStore) throws IOException {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String keyStorePath = new File(keyStore).getAbsolutePath();
        Process p = new ProcessBuilder(java, "-Dstandin.keystore=" + keyStorePath, "stubs/EloquaStandIn.java", String.valueOf(port))
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = out.readLine()) != null && !line.startsWith("EloquaStandIn listening on port "))
            ;
        if (line == null) {
            p.destroy();
            throw new IOException("The stand-in did not start");
        }
        StandIn standIn = new StandIn(p, Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1).trim()));
        Thread drain = new Thread(() -> {
            try {
                String l;
                while ((l = out.readLine()) != null)
                    synchronized (standIn.requests) {
                        standIn.requests.add(l);
                    }
            } catch (IOException e) {
                // the process ended
            }
        });
        drain.setDaemon(true);
        drain.start();
        System.setProperty("javax.net.ssl.trustStore", keyStorePath);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return standIn;
    }

    public int port() {
        return port;
    }

    /** The request lines logged so far: "METHOD path?query -> status". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
