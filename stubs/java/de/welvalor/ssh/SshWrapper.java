// Stand-in for an SSH protocol 1 client: no served package speaks SSH-1 and writing one would
// outgrow its one caller, so this carries session type 1 over SSH-2.
package de.welvalor.ssh;

import de.welvalor.jta.SSHv2Session;

public class SshWrapper extends SSHv2Session {
}
