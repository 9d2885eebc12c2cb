package de.cysatro.vce.utils;

import javax.naming.CommunicationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eltalio.ldap.LdapConnectionPool;
import org.eltalio.ldap.LdapConnector;

/**
 * Die Klasse verwaltet den ConnectionPool
 */
public class LdapManager {

    /**
     * Static, so all LdapManager instances share one pool, guarded by the class lock. A later
     * instance's settings take effect only after the pool has been dropped.
     */
    private static LdapConnectionPool pool;
    private boolean waitIfBusy = true;

    // Settings
    private String server;
    private String port;
    private String user;
    private String password;
    private boolean useSSL;

    static final Logger logger = LogManager.getLogger(LdapManager.class.getName());

    public LdapManager(String server,String port,String user,String password,boolean useSSL) throws Exception {
        this.server = server;
        this.port = port;
        this.user = user;
        this.password = password;
        this.useSSL = useSSL;

        connectPool();
    }

    /**
     * A pool that fails its check with CommunicationException is closed and rebuilt from this
     * instance's settings. Other check failures propagate.
     */
    public void connectPool() throws Exception {
        synchronized (LdapManager.class) {
            if (pool != null) {
                // Checking
                try {
                    pool.checkPool();
                } catch (CommunicationException e) {
                    destroyPool();
                }
            }
            if (pool == null) {
                pool = new LdapConnectionPool(server + ":" + port, user, password, 10, 150, waitIfBusy, useSSL);
            }
        }
    }
    /**
     * Holt eine Verbindung aus dem Pool; bei Kommunikationsfehlern wird der Pool verworfen
     * @return
     * @throws Exception
     */
    public LdapConnector getLDAPConnection() throws Exception {
        synchronized (LdapManager.class) {
            // Checks, or rebuilds, the pool before every handout.
            connectPool();
            try {
                return pool.getConnection();
            } catch (CommunicationException e) {
                logger.error("Error getting LDAPConnection from Pool: "
                        + e.getMessage());
                // Closing the pool makes the next call build a new one.
                destroyPool();
                throw new Exception(e);
            } catch (Exception e) {
                logger.error("Error getting LDAPConnection from Pool:"
                        + e.getMessage());
                throw new Exception(e);
            }
        }
    }
    /**
     * A connection whose pool was dropped in the meantime is closed.
     */
    public void freeLDAPConnection(LdapConnector con){
        synchronized (LdapManager.class) {
            if (pool != null)
                pool.free(con);
            else
                con.close();
        }
    }

    /**
     * Returns the pool's text form, or a fixed message when no pool exists. Check failures are
     * only logged.
     */
    public String checkPool(){
      synchronized (LdapManager.class) {
        if (pool!=null)
        {
          try {
              pool.checkPool();
          }
          catch (CommunicationException e) {
              logger.error("Checking pool comm error: " + e.getMessage());
          }
          catch (Exception e) {
              logger.error("Checking pool: " +e.getMessage());
              logger.error(e.getMessage());
          }
          return pool.toString();
        }
        else
          return "LDAPConnection Pool not inititalized!";
      }
    }
    public void printPoolInfo(){
        synchronized (LdapManager.class) {
            if (pool!=null)
                logger.debug(pool.toString());
        }
    }

    /**
     * These pool statistics return -1 while no pool exists.
     */
    public int getPoolBusy(){
        synchronized (LdapManager.class) {
            if (pool!=null)
                return pool.busyConnections();
            else
                return -1;
        }
    }

    public int getPoolFree(){
        synchronized (LdapManager.class) {
            if (pool!=null)
                return pool.freeConnections();
            else
                return -1;
        }
    }
    public int getPoolMax(){
        synchronized (LdapManager.class) {
            if (pool!=null)
                return pool.totalConnections();
            else
                return -1;
        }
    }
    /**
     * After this, the next getLDAPConnection builds a fresh pool.
     */
    public void destroyPool(){
        synchronized (LdapManager.class) {
            if (pool!=null)
            {
                pool.doCheck = false;
                pool.closeAllConnections();
                pool = null;
            }
        }
    }
}
