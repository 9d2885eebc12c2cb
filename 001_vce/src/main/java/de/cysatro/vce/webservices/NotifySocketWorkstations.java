/*
 * One static set holds every open workstation socket, and each endpoint instance keeps its session
 * and the wsID from its path. onOpen adds the instance and onClose removes it. sendToClients
 * writes to every instance whose wsID equals the target, and closeAll closes each open session.
 * Both lock the instance, so a send and a close through these methods do not run on one session at
 * once.
 */
package de.cysatro.vce.webservices;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Push channel to the workstation agents. An agent connects with its workstation object ID (the
 * wsID that /ws/register answers) in the path and receives only the messages for that workstation.
 */
@ServerEndpoint(value = "/ws-workstations/{wsID}", configurator = NotifySocketConfigurator.class)
public class NotifySocketWorkstations {
    private Session session;
    private String wsID;
    /**
     * Copy-on-write, so the loops in sendToClients and closeAll iterate a snapshot while sockets
     * open and close. The class keeps Object's equals, so set membership is by instance.
     */
    private static Set<NotifySocketWorkstations> clientEndPoints = new CopyOnWriteArraySet<>();

    static final Logger logger = LogManager.getLogger(NotifySocketWorkstations.class.getName());

    @OnOpen
    public void onOpen(Session session, @PathParam("wsID") String wsID) {
        this.session = session;
        session.setMaxIdleTimeout(0); // open while the client is connected
        this.wsID = wsID;
        logger.debug("Opened workstation socket for: " + wsID);
        clientEndPoints.add(this);
    }

    @OnClose
    public void onClose(Session session) {
        logger.debug("Workstation socket closed: " + wsID);
        clientEndPoints.remove(this);
    }

    @OnError
    public void onError(Throwable e) {
        logger.error("Workstation socket: " + e);
    }

    /** Close all workstation sockets. */
    public static void closeAll() {
        clientEndPoints.forEach((endpoint) -> {
            synchronized (endpoint) {
                try {
                    if (endpoint.session.isOpen()) {
                        endpoint.session.close(new CloseReason(CloseReason.CloseCodes.GOING_AWAY, "Server shutdown"));
                    }
                } catch (IOException e) {
                    logger.error("IOException: " + e.getMessage());
                }
            }
        });
    }

    private static void sendToClients(String message, String wsID) {
        clientEndPoints.forEach((endpoint) -> {
            // A null wsID matches no socket. Two agents connected with the same wsID both get the
            // message.
            if (wsID != null && wsID.equals(endpoint.wsID)) {
                synchronized (endpoint) {
                    try {
                        logger.trace("Sending to workstation " + wsID + ": " + message);
                        endpoint.session.getBasicRemote().sendText(message);
                    } catch (IOException e) {
                        logger.error("IOException: " + e.getMessage());
                    }
                }
            }
        });
    }

    /** Send a message to the sockets of one workstation, in a separate thread. */
    public static void sendToClientsThreaded(String message, String wsID) {
        try {
            // Each call starts its own thread, so the caller does not wait on the sockets.
            // IOExceptions from a send are logged in that thread and never reach the caller.
            new Thread(() -> sendToClients(message, wsID)).start();
        } catch (Exception e) {
            logger.error("NotifySocketWorkstations Thread failed: " + e.getLocalizedMessage());
        }
    }
}
