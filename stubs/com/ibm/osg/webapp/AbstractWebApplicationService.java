package com.ibm.osg.webapp;

import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Stand-in for the platform's base web application service: the web
 * application of the context's bundle, with the given attributes.
 */
public abstract class AbstractWebApplicationService implements WebApplicationService {
	private BundleContext context;
	private Dictionary attributes;

	public AbstractWebApplicationService(BundleContext context, Dictionary attributes) {
		this.context = context;
		this.attributes = attributes;
	}

	public Bundle getBundle() {
		return context.getBundle();
	}

	public Dictionary getAttributes() {
		return attributes;
	}
}
