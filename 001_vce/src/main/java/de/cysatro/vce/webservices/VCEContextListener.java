package de.cysatro.vce.webservices;

import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.utils.db.DBHelper;
import de.cysatro.vce.world.MasterBean;
import de.cysatro.vce.world.WorldController;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * This Listener is used to get the Servlet Context at startup.
 */
public class VCEContextListener implements ServletContextListener {

  /**
   * The servlet context
   */
  ServletContext context;

  /**
   * The VCEEnv
   */
  VCEEnv env;

  /**
   * Action to be performed when the servlet context is destroyed
   * 
   * @param contextEvent
   *          The servlet context event
   */
  public void contextDestroyed(final ServletContextEvent contextEvent) {
    context = contextEvent.getServletContext();
    try {
      WorldController.shutdown();
      MasterBean.shutdown();
      env.getLdapManager().destroyPool();
      DBHelper.shutdown();

      NotifySocket.closeAll();
      NotifySocketWorkstations.closeAll();

      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      Enumeration<Driver> drivers = DriverManager.getDrivers();
      while (drivers.hasMoreElements()) {
        Driver driver = drivers.nextElement();
        // Only drivers loaded by this web application's class loader are deregistered; drivers
        // shared by the container stay registered, and dropping ours lets the class loader be
        // released on redeploy.
        if (driver.getClass().getClassLoader() == cl) {
          try {
            DriverManager.deregisterDriver(driver);
          } catch (SQLException e) {
            contextEvent.getServletContext().log("Failed to deregister JDBC driver", e);
          }
        }
      }
      env.shutdown();
      env = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Action to be performed when the servlet context is created
   * 
   * @param contextEvent
   *          The servlet context event
   */
  public void contextInitialized(final ServletContextEvent contextEvent) {
    this.context = contextEvent.getServletContext();
    this.env = new VCEEnv(this.context);
    // Publishes the environment under the fully qualified VCEEnv class name as the attribute key.
    this.context.setAttribute(VCEEnv.class.getName(), this.env);
  }
}
