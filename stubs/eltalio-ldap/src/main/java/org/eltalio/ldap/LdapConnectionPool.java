/*
 * Stand-in for org.eltalio.ldap.LdapConnectionPool of the eltalio LDAP client library, which no
 * registry serves: a pool of bound LdapConnectors to one server.
 */
package org.eltalio.ldap;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.naming.CommunicationException;
import javax.naming.NamingException;

public class LdapConnectionPool {

    /** While false, checkPool probes nothing. */
    public boolean doCheck = true;

    private final String[] urls;
    private final String user;
    private final String password;
    private final int maxConnections;
    private final boolean waitIfBusy;
    private final boolean useSSL;
    private final Deque<LdapConnector> free = new ArrayDeque<>();
    private int busy;

    public LdapConnectionPool(String hostPort, String user, String password, int initialConnections,
            int maxConnections, boolean waitIfBusy, boolean useSSL) throws NamingException {
        this.urls = new String[] {(useSSL ? "ldaps://" : "ldap://") + hostPort};
        this.user = user;
        this.password = password;
        this.maxConnections = maxConnections;
        this.waitIfBusy = waitIfBusy;
        this.useSSL = useSSL;
        for (int i = 0; i < initialConnections; i++) {
            free.push(newConnector());
        }
    }

    private LdapConnector newConnector() throws NamingException {
        return new LdapConnector(user, password, urls, useSSL);
    }

    public synchronized LdapConnector getConnection() throws NamingException, InterruptedException {
        while (free.isEmpty() && busy >= maxConnections) {
            if (!waitIfBusy) {
                throw new NamingException("Connection limit reached: " + maxConnections);
            }
            wait();
        }
        LdapConnector con = free.isEmpty() ? newConnector() : free.pop();
        busy++;
        return con;
    }

    public synchronized void free(LdapConnector con) {
        busy--;
        free.push(con);
        notifyAll();
    }

    /** Replaces the free connections that no longer answer; throws when the server is gone. */
    public synchronized void checkPool() throws CommunicationException {
        if (!doCheck) {
            return;
        }
        int count = free.size();
        for (int i = 0; i < count; i++) {
            LdapConnector con = free.poll();
            if (con.isConnected()) {
                free.add(con);
                continue;
            }
            con.close();
            try {
                free.add(newConnector());
            } catch (NamingException e) {
                CommunicationException ce = new CommunicationException("LDAP server unreachable: " + e.getMessage());
                ce.setRootCause(e);
                throw ce;
            }
        }
    }

    public synchronized int busyConnections() {
        return busy;
    }

    public synchronized int freeConnections() {
        return free.size();
    }

    public synchronized int totalConnections() {
        return busy + free.size();
    }

    public synchronized void closeAllConnections() {
        for (LdapConnector con : free) {
            con.close();
        }
        free.clear();
    }

    @Override
    public synchronized String toString() {
        return "LdapConnectionPool " + urls[0] + ": busy=" + busy + ", free=" + free.size()
                + ", total=" + totalConnections() + ", max=" + maxConnections;
    }
}
