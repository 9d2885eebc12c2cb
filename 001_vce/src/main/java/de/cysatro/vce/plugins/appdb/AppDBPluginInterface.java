/*
 * Contract for an application-database plugin: assign or remove apps for targets, fetch apps,
 * workstations and images, check assignments and image a workstation. Most operations come in
 * pairs, taking either one MasterBean or a collection of bean ID strings that an implementation
 * resolves itself. Every method declares Exception, so callers must handle failures of the
 * backend.
 */
package de.cysatro.vce.plugins.appdb;

import de.cysatro.vce.world.Application;
import de.cysatro.vce.world.MasterBean;
import de.cysatro.vce.world.Workstation;

import java.util.Collection;
import java.util.List;

/**
 * 
 * AppDBPlugin (MDM) interface definition
 * 
 */
public interface AppDBPluginInterface {

	public void assignApps(List<MasterBean> apps, Collection<String> beanID) throws Exception;

	public void assignApps(List<MasterBean> apps, MasterBean bean) throws Exception;

	public void removeApps(List<MasterBean> apps, Collection<String> beanID) throws Exception;

	public void removeApps(List<MasterBean> apps, MasterBean bean) throws Exception;

	public void removeAllApps(MasterBean bean) throws Exception;

	public void removeAllApps(Collection<String> beanID) throws Exception;

	public void getApps() throws Exception;

	public Application getApp(String appID) throws Exception;

	public void getWorkstations() throws Exception;

	public Workstation getWorkstation(String wsID) throws Exception;

	public void checkAppAssignements(MasterBean wsBean) throws Exception;

	public void checkAppAssignements(Collection<String> wsID) throws Exception;

	public void imageWorkstation(MasterBean wsBean, MasterBean imageBean) throws Exception;

}
