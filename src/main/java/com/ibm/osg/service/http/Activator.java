/*
 * Bundle entry point: start builds an Http from the bundle context and starts it; stop stops and
 * closes that Http, then drops it.
 */
package com.ibm.osg.service.http;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Starts and stops the HttpService bundle.
 * @see Http
 */
public class Activator implements BundleActivator {

	private Http http;

	public void start(BundleContext context) throws Exception {
		http = new Http(context);
		http.start();
	}

	public void stop(BundleContext context) throws Exception {
		http.stop();
		http.close();
		http = null;
	}
}
