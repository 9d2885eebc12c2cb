package de.cysatro.vce.webservices;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** WebSocket endpoint that pushes notification messages to all connected clients. */
@ServerEndpoint(value = "/ws-notify", configurator = NotifySocketConfigurator.class)
public class NotifySocket {
    private Session session;
    private static Set<NotifySocket> clientEndPoints = new CopyOnWriteArraySet<>();

    // Logger instance for NotifySocket messages
    static final Logger logger = LogManager.getLogger(NotifySocket.class.getName());
    
    /** Store the session and register this endpoint as a client.
     */
    @OnOpen
    public void onOpen(Session session, EndpointConfig endpointConfig) throws Exception {
        this.session = session;
        session.setMaxIdleTimeout(0); // open while the client is connected
        String ipAddress = (String) endpointConfig.getUserProperties().get("x-forwarded-for");
        String userAgent = (String) endpointConfig.getUserProperties().get("user-agent");

        logger.debug("Opened notify socket for: " + ipAddress+": "+userAgent);

        // Add client only once
        if (!clientEndPoints.contains(this)) {
            clientEndPoints.add(this);
        }
    }

    /** Remove this endpoint from the registered clients when the session is closed. */
    @OnClose
    public void onClose(Session session) {
        logger.debug("WebSocket: Closed Connection...");
        if (clientEndPoints.contains(this)) {
            clientEndPoints.remove(this);
        }
    }

    @OnMessage
    public void onMessage(Session session, String message) throws IOException {
        logger.trace("Message from the client: " + message);
        String echoMsg = "message:vCE4 websocket"; 
        
        synchronized (this) {
            if (session.isOpen()) {
                session.getAsyncRemote().sendText(echoMsg);
            } else {
                session.close();
            }
        }
    }

    @OnError
    public void onError(Throwable e) {
        logger.error("WebSocket: " + e);
    }

/**
 Close all running web socket connections to clients
 */    
    public static void closeAll() {
        clientEndPoints.forEach((endpoint) -> {
            synchronized (endpoint) {
                try {
                    if (endpoint.session.isOpen()) {
                        endpoint.session.close(new CloseReason(CloseReason.CloseCodes.GOING_AWAY, "Tomcat shutdown"));
                    }
                } catch (IOException e) {
                    logger.error("IOException: " + e.getMessage());
                }
            }
        });
    }

    /** Send a message to all connected clients.
    * @param message the message text
    */
    private static synchronized void sendToClients(String message) {
        clientEndPoints.forEach((endpoint) -> {
            synchronized (endpoint) {
                try {
                    logger.trace("Sending to client: " + message);
                    endpoint.session.getBasicRemote().sendText(message);
                } catch (Exception e) {
                    logger.error("IOException: " + e.getMessage());
                }
            }
        });
    }

    /** Send a ping to all connected clients.
    */
    private static synchronized void pingClients() {
        clientEndPoints.forEach((endpoint) -> {
            synchronized (endpoint) {
                try {
                    logger.debug("Sending ping to client EP");
                    
                    String data = "Ping";
                    ByteBuffer payload = ByteBuffer.wrap( data.getBytes() );
                    endpoint.session.getBasicRemote().sendPing(payload);
                } catch (Exception e) {
                    logger.error("IOException: " + e.getMessage());
                }
            }
        });
    }    

    /** Send a message to all connected clients in a separate thread.
    * 
    * @param message the message text
    */
    public static void sendToClientsThreaded(String message) {
        try {
            new Thread(() -> sendToClients(message)).start();
        } catch (Exception e) {
            logger.error("NotifySocket Thread failed: " + e.getLocalizedMessage());
        }
    }

    
    /** Send a ping to all connected clients in a separate thread.
    */
    public static void pingClientsThreaded() {
        try {
            new Thread(() -> pingClients()).start();
        } catch (Exception e) {
            logger.error("NotifySocket Ping Thread failed: " + e.getLocalizedMessage());
        }
    }
}
