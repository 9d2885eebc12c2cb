/*
 * Opens sshj sessions and runs single commands on them, reusing one connected client per host and
 * login across all instances. getSession finds or reconnects a client and starts a session, and
 * execute runs one command on that session, waits, logs the output and closes the session. The
 * client last obtained stays on the instance for isConnected and close.
 */
package de.cysatro.vce.plugins.ssh;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.connection.channel.direct.Session;


import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SSHManager {

    public static final String VERSION = "1.0";

    /**
     * Static, so clients are shared by every SSHManager; the key is host and login joined and
     * lower-cased, e.g. host Srv01 with login Admin gives srv01admin.
     */
    private static ConcurrentHashMap<String, SSHClient> sshClients = new ConcurrentHashMap<>();
    private Session sshSession;
    private SSHClient sshClient;
    private String sshhost;
    private String sshuser;
    private String passwd;
    private String keyFile;
    final static Logger logger = LogManager.getLogger(SSHManager.class.getName());
    String schoolID;

    public Session getSession(String sshHost, String loginName, String password, String keyFile) throws IOException {

        String searchKey = (sshHost + loginName).toLowerCase();

        if (sshClients != null && sshClients.containsKey(searchKey)) {
            sshClient = sshClients.get(searchKey);

            // A cached connected client is reused without authenticating again, so the password
            // and key file passed in are not used on this path.
            if (sshClient.isConnected()) {
                return sshClient.startSession();
            } else {
                sshClients.remove(searchKey);
                sshClient = doConnectClient(sshHost, loginName, password, keyFile);
                return sshClient.startSession();
            }

        } else {
            sshClient = doConnectClient(sshHost, loginName, password, keyFile);
            return sshClient.startSession();
        }
    }

    /**
     * Rethrows the failure if authentication throws. The key is then removed so a failed client is
     * never reused.
     */
    private SSHClient doConnectClient(String sshHost, String loginName, String password, String keyFile) throws IOException {

        String searchKey = (sshHost + loginName).toLowerCase();

        sshClient = new SSHClient();
        sshClient.loadKnownHosts();
        // Both limits are 30000 ms, that is 30 seconds for connecting and for socket reads.
        sshClient.setConnectTimeout(30000);
        sshClient.setTimeout(30000);
        sshClient.connect(sshHost);

        try {
            // A key file wins over the password when its path is longer than two characters and
            // exists; an empty password leads to no authentication call, and the client is still
            // stored under its key.
            if (keyFile != null && keyFile.length() > 2 && Files.exists(FileSystems.getDefault().getPath(keyFile))) {
                sshClient.authPublickey(loginName, keyFile);
            } else {
                if (password != null && password.length() > 0) {
                    sshClient.authPassword(loginName, password);
                }
            }
            sshClients.put(searchKey, sshClient);
            return sshClient;
        } catch (Exception e) {
            System.out.println(e.getMessage());
            sshClients.remove(searchKey);
            e.printStackTrace();
            throw e;
        }
    }

    public SSHManager(String schoolID) {
        this.schoolID = schoolID;
    }

    public boolean isConnected() {
        if (sshClient != null) {
            return sshClient.isConnected();
        } else {
            return false;
        }
    }

    public ExecResult execute(Session session, String exec) {
        try {
            try {
                if (session == null || !session.isOpen()) {
                    return null;
                }
                Session.Command cmd = session.exec(exec);
                // Waits up to 30 seconds for the command to end before its output is read.
                cmd.join(30, TimeUnit.SECONDS);
                ExecResult res = new ExecResult(cmd);
                if (res != null) {
                    logger.debug("CMD executed: " + exec);
                    // Reading both streams here caches their text in the ExecResult before the
                    // finally block closes the session, so callers can still get the output
                    // afterwards.
                    logger.debug("SSH CONSOLE OUT: " + res.getSysOut());
                    if (res.getSysErr() != null && res.getSysErr().length() > 0) {
                        logger.error("STDERR: " + res.getSysErr());
                    }
                }
                return res;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Each session carries one command and is closed here, so callers need a new
                // session from getSession for each command.
                session.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void close() {
        try {
            if (this.sshClient != null && !this.sshClient.isConnected()) {
                this.sshClient.disconnect();
            }
            this.sshClient.close();
            sshClient = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
