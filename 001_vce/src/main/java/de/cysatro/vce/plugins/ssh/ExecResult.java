package de.cysatro.vce.plugins.ssh;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.schmizz.sshj.connection.channel.direct.Session;

/**
 * Wraps an sshj command; each stream is read from the live command once and its text kept.
 */
public class ExecResult {

    Session.Command cmd;
    private String sysOut;
    private String sysErr;

    public ExecResult(Session.Command cmd) {
        this.cmd = cmd;
    }

    public int getResultCode() {
        return cmd.getExitStatus();
    }

    /**
     * Reads stdout to its end as UTF-8 on the first call and returns null if reading fails. The
     * text read is kept, so a later call returns it again.
     */
    public String getSysOut() {
        try {
            if (sysOut == null) {
                sysOut = net.schmizz.sshj.common.IOUtils
                        .readFully(
                                cmd.getInputStream()
                        )
                        .toString(StandardCharsets.UTF_8.name());
            }
            return sysOut;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same text as getSysOut; no separate raw form is kept.
     */
    public String getRawSysOut() {
        return getSysOut();
    }

    public String getRawSysErr() {
        return getSysErr();
    }

    public String getSysErr() {
        try {
            if (sysErr == null) {
                sysErr = net.schmizz.sshj.common.IOUtils
                        .readFully(
                                cmd.getErrorStream()
                        )
                        .toString(StandardCharsets.UTF_8.name());
            }
            return sysErr;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
