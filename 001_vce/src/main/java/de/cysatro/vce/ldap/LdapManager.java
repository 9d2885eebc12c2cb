package de.cysatro.vce.ldap;

import de.cysatro.vce.VCEEnv;

import javax.naming.CommunicationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eltalio.ldap.LdapConnectionPool;
import org.eltalio.ldap.LdapConnector;

/**
 * The pool is static, so every LdapManager shares one pool, guarded by the class lock, and
 * destroying it affects them all.
 */
public class LdapManager {
    private static LdapConnectionPool pool;
    private boolean waitIfBusy = true;
    static final Logger logger = LogManager.getLogger(LdapManager.class.getName());
    public LdapManager() throws Exception {
        connectPool();
    }
    
    /**
     * A pool that fails its check with CommunicationException is closed so a fresh one is built.
     * Port defaults to 636 and SSL to true.
     */
    public void connectPool() throws Exception {
        synchronized (LdapManager.class) {
            if(pool != null){
                try {
                    pool.checkPool();
                } catch (CommunicationException ex) {
                    //Server wird wohl offline sein, Pool löschen
                    destroyPool();
                }       
            }
            if(pool == null){ 
                try {
                    pool = new LdapConnectionPool(
                        VCEEnv.vceProperties.getProperty("vce.ldap.server")+
                        ":"+VCEEnv.vceProperties.getProperty("vce.ldap.port", "636"),
                        VCEEnv.vceProperties.getProperty("vce.ldap.user"),
                        VCEEnv.vceProperties.getProperty("vce.ldap.password"),
                        10, 150, waitIfBusy,
                        Boolean.parseBoolean(VCEEnv.vceProperties.getProperty("vce.ldap.useSSL","true"))
                    );
                } catch (CommunicationException ce){
                     // Failures are only logged, so pool can stay null after this call.
                     logger.error("Error creating LDAPConnectionPool:"+ce.getMessage());
                } catch (Exception e){
                    logger.error("Error creating LDAPConnectionPool:"+e.getMessage());
                    e.printStackTrace(); 
                }
                
            }
        }
    }

    /**
     * Returns null if no connection could be obtained. After a CommunicationException the pool is
     * closed, and the next call rebuilds it.
     */
    public LdapConnector getLDAPConnection() throws Exception {
        synchronized (LdapManager.class) {
            //Pool neu erzeugen wenn geschlossen
            connectPool();
            //LDAPConnection Objekt rausgeben
            try{
                return pool.getConnection();
            } catch(javax.naming.CommunicationException ce){
                //Server wird wohl offline sein, Pool löschen
                logger.error("Error getting LDAPConnection from Pool: "+ce.getMessage());
                destroyPool();
            }catch(Exception e){
                logger.error("Error getting LDAPConnection from Pool:"+e.getMessage());
            }
            return null;
        }
    }
    
    /**
     * A connection whose pool was destroyed or dropped in the meantime is closed.
     */
    public void freeLDAPConnection(LdapConnector lcon) {
        synchronized (LdapManager.class) {
            if(pool != null){
                pool.free(lcon);
            }else{
                lcon.close();
            }
        }
    }
    
    public String checkPool(){
        synchronized (LdapManager.class) {
            if(pool != null){
                try {
                    pool.checkPool();
                } catch (CommunicationException ex) {
                    logger.error("Checking pool comm error: "+ex.getMessage());
                } catch(Exception ex){
                    logger.error("Checking pool: "+ex.getMessage());
                    logger.error(ex.getMessage());
                }
                return pool.toString();            
            }else{
               return  "LDAPConnection Pool not inititalized!";
            }
        }
    }
    
    public void printPoolInfo() {
        synchronized (LdapManager.class) {
            if(pool != null){
                logger.debug(pool.toString());
            }
        }
    }
    /**
     * Returns -1 when no pool exists; this also applies to getPoolFree and getPoolMax.
     */
    public int getPoolBusy() {
        synchronized (LdapManager.class) {
            if(pool != null){
                return pool.busyConnections();
            }else{
               return -1;
            }
        }
    }

    public int getPoolFree() {
        synchronized (LdapManager.class) {
            if(pool != null){
                return pool.freeConnections();
            }else{
               return -1;
            }
        }
    }    

    public int getPoolMax() {
        synchronized (LdapManager.class) {
            if(pool != null){
                return pool.totalConnections();
            }else{
               return -1;
            }
        }
    }
    
    /**
     * Turns off checking before closing so the pool is not probed while it shuts down. Clearing
     * the field lets connectPool build a new pool.
     */
    public void destroyPool(){
        synchronized (LdapManager.class) {
            if(pool != null){
                pool.doCheck = false;
                pool.closeAllConnections();
                pool = null;
            }        
        }
    }
}
