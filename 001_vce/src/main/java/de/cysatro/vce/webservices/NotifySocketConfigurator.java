/*
 * Copies the first value of each of two handshake headers into the endpoint's user properties
 * under the lower-case header name. The stored value is null when the header is absent or has no
 * values.
 */
package de.cysatro.vce.webservices;

import java.util.List;

import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/** Hands the x-forwarded-for and user-agent headers of the handshake to the endpoint's user properties. */
public class NotifySocketConfigurator extends ServerEndpointConfig.Configurator {

    @Override
    public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response) {
        for (String header : new String[] {"x-forwarded-for", "user-agent"}) {
            List<String> values = request.getHeaders().get(header);
            // Header names may arrive in another letter case, so a miss falls back to a
            // case-insensitive scan of every header.
            if (values == null) {
                values = request.getHeaders().entrySet().stream()
                        .filter(e -> e.getKey().equalsIgnoreCase(header))
                        .map(e -> e.getValue()).findFirst().orElse(null);
            }
            config.getUserProperties().put(header, values == null || values.isEmpty() ? null : values.get(0));
        }
    }
}
