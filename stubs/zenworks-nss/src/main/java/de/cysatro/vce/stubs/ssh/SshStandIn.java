/*
 * Stand-in for the SSH access to the ZENworks primary server and to the NSS file server, which
 * can't be had here: an Apache MINA SSH server on a loopback address (port 22, as the web app's
 * SSHManager connects there) that takes one user's password or authorized key and runs each
 * command with /bin/sh. A command whose first word is an absolute path that exists under the
 * stand-in root (root/opt/microfocus/zenworks/bin/zman, root/sbin/rights) runs that script
 * instead; the scripts append their arguments to the call log (VCE_STUB_LOG).
 */
package de.cysatro.vce.stubs.ssh;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;

public final class SshStandIn {

    private SshStandIn() {
    }

    /**
     * Starts the server. authorizedKeys may be null (password only); the host key is kept in
     * hostKey (created on first start); root holds the stand-in scripts; log is the call log.
     */
    public static SshServer start(String host, int port, String user, String password, Path authorizedKeys,
            Path hostKey, Path root, Path log) throws Exception {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost(host);
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(hostKey));
        server.setPasswordAuthenticator((u, p, s) -> user.equals(u) && password != null && password.equals(p));
        if (authorizedKeys != null) {
            AuthorizedKeysAuthenticator keys = new AuthorizedKeysAuthenticator(authorizedKeys);
            server.setPublickeyAuthenticator((u, k, s) -> user.equals(u) && keys.authenticate(u, k, s));
        }
        String prefix = "VCE_STUB_LOG=" + quote(log.toAbsolutePath().toString()) + "; export VCE_STUB_LOG; ";
        server.setCommandFactory((channel, command) -> {
            String cmd = command.trim();
            String first = cmd.split("\\s+", 2)[0];
            if (first.startsWith("/") && Files.isRegularFile(root.resolve(first.substring(1)))) {
                cmd = quote(root.toAbsolutePath().resolve(first.substring(1)).toString()) + cmd.substring(first.length());
            }
            return new ProcessShellFactory(command, "/bin/sh", "-c", prefix + cmd).createShell(channel);
        });
        server.start();
        return server;
    }

    /** The known_hosts line of the running server's host key, e.g. "127.0.0.1 ecdsa-sha2-nistp256 AAAA...". */
    public static String knownHostsLine(SshServer server) throws Exception {
        KeyPair key = server.getKeyPairProvider().loadKeys(null).iterator().next();
        String host = server.getPort() == 22 ? server.getHost() : "[" + server.getHost() + "]:" + server.getPort();
        return host + " " + PublicKeyEntry.toString(key.getPublic());
    }

    private static String quote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>(Map.of("--host", "127.0.0.1", "--port", "22", "--user", "root",
                "--password", "secret", "--host-key", "/var/tmp/vce4/ssh-hostkey",
                "--root", "stubs/zenworks-nss/root", "--log", "/var/tmp/vce4/ssh-calls.log"));
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("--") || i + 1 >= args.length) {
                System.out.println("Options: --host H --port P --user U --password PW --authorized-keys FILE"
                        + " --host-key FILE --root DIR --log FILE --known-hosts FILE (appends the host key line)");
                System.exit(args[i].equals("-?") || args[i].equals("--help") ? 0 : 2);
            }
            o.put(args[i], args[++i]);
        }
        Path log = Path.of(o.get("--log"));
        Files.createDirectories(log.toAbsolutePath().getParent());
        Path hostKey = Path.of(o.get("--host-key"));
        Files.createDirectories(hostKey.toAbsolutePath().getParent());
        SshServer server = start(o.get("--host"), Integer.parseInt(o.get("--port")), o.get("--user"),
                o.get("--password"), o.containsKey("--authorized-keys") ? Path.of(o.get("--authorized-keys")) : null,
                hostKey, Path.of(o.get("--root")), log);
        String line = knownHostsLine(server);
        if (o.containsKey("--known-hosts")) {
            Path known = Path.of(o.get("--known-hosts"));
            Files.createDirectories(known.toAbsolutePath().getParent());
            Files.writeString(known, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        System.out.println("SSH stand-in on " + o.get("--host") + ":" + o.get("--port") + ", user " + o.get("--user")
                + ", call log " + log.toAbsolutePath() + "\nknown_hosts: " + line);
        Thread.currentThread().join();
    }
}
