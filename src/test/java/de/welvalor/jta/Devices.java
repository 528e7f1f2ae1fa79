package de.welvalor.jta;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import router.DeviceStandIn;

/**
 * Starts device stand-ins on free ports for the tests.
 */
class Devices {
    static {
        // A preference file with a short login timeout, so that a login that waits for a prompt
        // that never comes (an SSH landing at '>', a silent device) gives up after 2 s, not 20 s
        try {
            File home = Files.createTempDirectory("cli-home").toFile();
            Files.write(new File(home, "cwi.ini").toPath(),
                    "[CWI]\nlogin.timeout=2000\n".getBytes());
            System.setProperty("user.home", home.getPath());
        } catch (IOException ioe) {
            throw new IllegalStateException(ioe);
        }
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Starts a stand-in with the listener option (e.g. --telnet) on a free port.
     * 
     * @return The port
     */
    static int start(String listener, String... options) throws IOException {
        int port = freePort();
        List<String> args = new ArrayList<String>(Arrays.asList(options));
        args.add(listener);
        args.add(String.valueOf(port));
        DeviceStandIn.start(args.toArray(new String[0]));
        return port;
    }
}
