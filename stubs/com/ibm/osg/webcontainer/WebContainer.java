/*
 * Launches Felix with extra system packages, a WebContainer as system bundle activator, and the
 * bundle files named in args installed and started. On start it runs a Jetty server over a context
 * collection, replays the stored settings to each HttpSettingListener as it arrives, and gives
 * each WebApplicationService a servlet context at "/" plus its webapp.context property, pairing
 * the i-th servlet-class with the i-th url-pattern of its WEB-INF/web.xml. It registers itself as
 * a ManagedServiceFactory. Each configuration update or delete, under the object's lock, replaces
 * that PID's connector, making one only for scheme http, and tells the listeners added, modified
 * or removed.
 */
package com.ibm.osg.webcontainer;

import com.ibm.osg.webapp.WebApplicationService;
import com.ibm.osg.webcontainer.listeners.HttpSettingListener;

import java.io.File;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.felix.framework.Felix;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.util.tracker.ServiceTracker;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the web container: Felix with a Jetty server. Each http setting
 * (factory PID com.ibm.osg.webcontainer.http) goes to the HttpSettingListeners,
 * an http one gets a connector; each WebApplicationService gets a context.
 */
public class WebContainer implements BundleActivator, ManagedServiceFactory {
	private Server server = new Server();
	private ContextHandlerCollection contexts = new ContextHandlerCollection();
	/** Settings and connectors by config PID. */
	private Hashtable settings = new Hashtable();
	private Hashtable connectors = new Hashtable();
	private ServiceTracker listeners;

	/**
	 * Runs the framework with the bundle jars that args name.
	 */
	public static void main(String[] args) throws Exception {
		launch(args).waitForStop(0);
	}

	public static Framework launch(String[] args) throws Exception {
		Map config = new HashMap();
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "javax.servlet;javax.servlet.http;version=2.5,"
			+ "org.osgi.service.http;version=1.2,org.osgi.service.log;version=1.3,org.osgi.service.cm;version=1.6,"
			+ "com.ibm.osg.util,com.ibm.osg.webapp,com.ibm.osg.webcontainer.listeners");
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put("felix.fileinstall.dir", "load");
		config.put("felix.systembundle.activators", Collections.singletonList(new WebContainer()));
		Framework framework = new Felix(config);
		framework.start();
		for (int i = 0; i < args.length; i++) {
			framework.getBundleContext().installBundle(new File(args[i]).toURI().toString()).start();
		}
		return framework;
	}

	public void start(BundleContext context) throws Exception {
		server.setHandler(contexts);
		server.start();
		listeners = new ServiceTracker(context, HttpSettingListener.class.getName(), null) {
			public Object addingService(ServiceReference reference) {
				HttpSettingListener listener = (HttpSettingListener)context.getService(reference);
				synchronized (WebContainer.this) {
					for (Enumeration pids = settings.keys(); pids.hasMoreElements();) {
						String pid = (String)pids.nextElement();
						listener.settingsAdded(pid, (Dictionary)settings.get(pid));
					}
				}
				return listener;
			}
		};
		listeners.open();
		new ServiceTracker(context, WebApplicationService.class.getName(), null) {
			public Object addingService(ServiceReference reference) {
				WebApplicationService app = (WebApplicationService)context.getService(reference);
				ServletContextHandler handler = new ServletContextHandler(contexts, "/" + reference.getProperty("webapp.context"));
				for (Enumeration names = app.getAttributes().keys(); names.hasMoreElements();) {
					String name = (String)names.nextElement();
					handler.setAttribute(name, app.getAttributes().get(name));
				}
				try {
					Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(app.getBundle().getEntry("WEB-INF/web.xml").openStream());
					NodeList classes = xml.getElementsByTagName("servlet-class");
					NodeList patterns = xml.getElementsByTagName("url-pattern");
					for (int i = 0; i < classes.getLength(); i++) {
						handler.addServlet(new ServletHolder(app.getBundle().loadClass(classes.item(i).getTextContent().trim())), patterns.item(i).getTextContent().trim());
					}
					handler.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return handler;
			}
			public void removedService(ServiceReference reference, Object handler) {
				contexts.removeHandler((ServletContextHandler)handler);
				try {
					((ServletContextHandler)handler).stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.open();
		Hashtable props = new Hashtable();
		props.put(Constants.SERVICE_PID, "com.ibm.osg.webcontainer.http");
		context.registerService(ManagedServiceFactory.class.getName(), this, props);
	}

	public void stop(BundleContext context) throws Exception {
		server.stop();
	}

	public String getName() {
		return "Web container http settings";
	}

	public synchronized void updated(String pid, Dictionary setting) {
		boolean added = settings.put(pid, setting) == null;
		connect(pid, setting);
		notifyListeners(pid, setting, added);
	}

	public synchronized void deleted(String pid) {
		settings.remove(pid);
		connect(pid, null);
		notifyListeners(pid, null, false);
	}

	/**
	 * Replaces the connector of pid, by one if the setting is http.
	 */
	private void connect(String pid, Dictionary setting) {
		try {
			Connector connector = (Connector)connectors.remove(pid);
			if (connector != null) {
				connector.stop();
				server.removeConnector(connector);
			}
			if (setting != null && "http".equalsIgnoreCase((String)setting.get("http.scheme"))) {
				connector = new SelectChannelConnector();
				connector.setPort(Integer.parseInt(setting.get("http.port").toString()));
				if (setting.get("http.timeout") != null) {
					connector.setMaxIdleTime(Integer.parseInt(setting.get("http.timeout").toString()));
				}
				server.addConnector(connector);
				connectors.put(pid, connector);
				connector.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hands the setting to each HttpSettingListener; a null one is removed.
	 */
	private void notifyListeners(String pid, Dictionary setting, boolean added) {
		Object[] services = listeners.getServices();
		for (int i = 0; services != null && i < services.length; i++) {
			HttpSettingListener listener = (HttpSettingListener)services[i];
			if (setting == null) {
				listener.settingsRemoved(pid);
			} else if (added) {
				listener.settingsAdded(pid, setting);
			} else {
				listener.settingsModified(pid, setting);
			}
		}
	}
}
