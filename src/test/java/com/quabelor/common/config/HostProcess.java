package com.quabelor.common.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A host program that a test starts (the Consul stand-in, dnsmasq) and stops after.
 */
public final class HostProcess implements AutoCloseable {
    private final Process process;
    private final String readyLine;

    /** Starts the command and waits for the first line of its output that contains the marker. */
    public HostProcess(String marker, String... command) throws IOException {
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = output.readLine();
        while (line != null && !line.contains(marker)) {
            line = output.readLine();
        }
        if (line == null) {
            throw new IOException(command[0] + " ended before it was ready");
        }
        readyLine = line;
        new Thread(() -> output.lines().forEach(l -> { }), "drain " + command[0]).start();
    }

    /** The port at the end of the ready line. */
    public int port() {
        return Integer.parseInt(readyLine.substring(readyLine.lastIndexOf(' ') + 1));
    }

    @Override
    public void close() {
        process.destroy();
    }
}
