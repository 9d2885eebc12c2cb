package de.cysatro.vce.plugins.ssh;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.schmizz.sshj.connection.channel.direct.Session;

/**
 * Wraps an sshj command; each getter reads from the live command streams.
 */
public class ExecResult {

    Session.Command cmd;

    public ExecResult(Session.Command cmd) {
        this.cmd = cmd;
    }

    public int getResultCode() {
        return cmd.getExitStatus();
    }

    /**
     * Reads stdout to its end as UTF-8 and returns null if reading fails. Once read, the stream
     * has nothing left for a later call.
     */
    public String getSysOut() {
        try {
            return net.schmizz.sshj.common.IOUtils
                    .readFully(
                            cmd.getInputStream()
                    )
                    .toString(StandardCharsets.UTF_8.name());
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
            return net.schmizz.sshj.common.IOUtils
                    .readFully(
                            cmd.getErrorStream()
                    )
                    .toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
