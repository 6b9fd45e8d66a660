package com.ibm.osg.webapp;

import java.util.Dictionary;

import org.osgi.framework.Bundle;

/**
 * Stand-in for the platform's web application service: what the web
 * container needs to deploy a web application.
 */
public interface WebApplicationService {
	/** The bundle with the WEB-INF/web.xml and classes. */
	Bundle getBundle();

	/** The servlet-context attributes. */
	Dictionary getAttributes();
}
