package example;

import de.welvalor.jta.CliSessionProxy;
import de.welvalor.jta.HostUnreachableException;

import java.util.HashMap;

/**
 * Opens a CLI session, runs each command and prints its output.
 * 
 * Usage: Example TYPE ADDRESS USER PASSWORD COMMAND...; TYPE is 0 SSHv2, 1 SSHv1, 2 Telnet or
 * 3 serial. -DEnablePassword=E gives the enable password. Serial sessions and addresses with a
 * terminal-server line, e.g. localhost:2300(line1), are treated as consoles. -DRawOutput prints
 * the raw output, -DTTYXMLMode waits for the XML mode prompt.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        int type = Integer.parseInt(args[0]);
        HashMap properties = new HashMap();
        if (System.getProperty("EnablePassword") != null) {
            properties.put("EnablePassword", System.getProperty("EnablePassword"));
        }
        if (type == 3 || args[1].contains("(")) {
            properties.put("ConsoleData", null);
        }
        HashMap commandProperties = new HashMap();
        if (System.getProperty("RawOutput") != null) {
            commandProperties.put("RawOutput", null);
        }
        if (System.getProperty("TTYXMLMode") != null) {
            commandProperties.put("TTYXMLMode", null);
            commandProperties.put("ExpectedPrompts", new String[] { "XML>" });
        }
        // Raw commands carry their own line end
        String lineEnd = commandProperties.containsKey("RawOutput") ? "\n" : "";
        try {
            CliSessionProxy session = new CliSessionProxy(type, args[1], args[2], args[3],
                    properties);
            for (int i = 4; i < args.length; ++i) {
                String[] output = new String[3];
                boolean ok = session.sendCommand(args[i] + lineEnd, null, null,
                        new String[] { "% Invalid input" }, 0, output, commandProperties);
                System.out.println("=== " + args[i] + (ok ? "" : " (failed: " + output[1] + ")"));
                System.out.println(output[0]);
            }
            session.disconnect();
        } catch (HostUnreachableException hue) {
            System.out.println("Error: " + hue.getMessage());
            if (hue.getRemedy() != null) {
                System.out.println("Remedy: " + hue.getRemedy());
            }
        }
    }
}
