package com.ibm.osg.service.http;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Tracks the framework's PermissionAdmin for the HttpService.
 * It is opened on creation.
 */
public class HttpSecurityTracker extends ServiceTracker {

	public HttpSecurityTracker(BundleContext context) {
		super(context, "org.osgi.service.permissionadmin.PermissionAdmin", null);
		open();
	}
}
