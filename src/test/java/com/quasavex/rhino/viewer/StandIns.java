package com.quasavex.rhino.viewer;

import android.content.Context;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.Security;

import keystore.AndroidKeyStoreStub;

/**
 * The host's part for tests that reach the servers: the keystore stand-in and what a phone's system
 * sets, and the stand-in server (stubs/server) run as its own process on the address that
 * target/stub-hosts gives the servers' names. One server per test JVM, reset by each test.
 */
public final class StandIns {
    /**
     * Null until start succeeds, and set back to null when the server fails to report ready, so
     * the next command tries again; replies and commands belong to this process.
     */
    private static Process server;
    private static BufferedReader replies;
    private static Writer commands;

    private StandIns() {
    }

    /** Installs the keystore stand-in and sets the boot count, as the device does. */
    public static void device(Context context) {
        // Only the first call in a JVM installs the provider; later calls find it by name and
        // leave the same instance in place.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreStub());
        }
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 1);
    }

    /** Starts the server once, then clears its state; also sets up the device. */
    public static void servers(Context context) {
        device(context);
        command("reset");
    }

    /** Sends one control line to the server and returns its reply after "ok "; fails on "error". */
    public static synchronized String command(String line) {
        try {
            if (server == null) {
                start();
            }
            commands.write(line + "\n");
            commands.flush();
            String reply = replies.readLine();
            if (reply == null || !reply.startsWith("ok")) {
                throw new AssertionError("stand-in server: " + line + " -> " + reply);
            }
            // A reply of "ok 7" gives "7"; a bare "ok" is 2 characters and gives "".
            return reply.length() > 3 ? reply.substring(3) : "";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void start() throws IOException {
        String target = System.getProperty("stub.target");
        // The system properties stub.target, stub.classpath and stub.ip must be set; the server
        // gets the TLS keystore file, the notice file and the address to listen on.
        ProcessBuilder builder = new ProcessBuilder("java", "-cp", System.getProperty("stub.classpath"),
                "server.StubServer", target + "/stub-tls.p12", new File("stubs/server/notice.json").getAbsolutePath(),
                System.getProperty("stub.ip") + ":443");
        // Only stderr goes to the log, because stdout carries the replies that command reads.
        builder.redirectError(new File(target, "stub-server.log"));
        server = builder.start();
        replies = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        commands = new OutputStreamWriter(server.getOutputStream(), StandardCharsets.UTF_8);
        // The server's first stdout line must be "ready"; anything else, or end of stream,
        // destroys the process.
        String ready = replies.readLine();
        if (!"ready".equals(ready)) {
            server.destroy();
            server = null;
            throw new IOException("stand-in server did not start: " + ready);
        }
        Process started = server;
        // Kills the server when the test JVM exits; the local copy keeps the hook on this process
        // even if the field changes later.
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
    }
}
