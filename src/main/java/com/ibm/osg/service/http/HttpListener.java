/*
 * Implements the OSGi HttpService as a service factory: the framework asks getService for each
 * client bundle, and each gets its own HttpListener that shares the Http and its registration list
 * but keeps that bundle for default resource lookups. registerServlet and registerResources go
 * through create, which checks the alias, rejects an alias already registered and reuses the
 * ServletContextImpl made earlier for the same HttpContext. They then append the Registration that
 * ConnectionHandler matches against request URIs. Each change to http.servlets is made under a
 * lock on that list.
 */
package com.ibm.osg.service.http;

import com.ibm.osg.service.http.servlet.ServletContextImpl;

import java.net.URL;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

/**
 * The HttpService; as a service factory it gives each bundle one of its own.
 */
public class HttpListener implements HttpService, ServiceFactory {

	/**
	 * A servlet, or resources under a name, at an alias.
	 */
	static class Registration {
		String alias;
		/**
		 * registerServlet sets servlet and registerResources sets name; ConnectionHandler takes a
		 * null servlet to mean a resource registration.
		 */
		Servlet servlet;
		String name;
		HttpContext context;
		/**
		 * One instance per HttpContext object, shared by all registrations made with it.
		 */
		ServletContextImpl servletContext;
	}

	Http http;
	/**
	 * The bundle that got this HttpService.
	 */
	Bundle bundle;

	public HttpListener(Http http) {
		this.http = http;
	}

	public Object getService(Bundle bundle, ServiceRegistration registration) {
		// The factory instance itself gets no bundle; only these per-bundle copies have one for
		// the default context to load from.
		HttpListener service = new HttpListener(http);
		service.bundle = bundle;
		return service;
	}

	/**
	 * Nothing is released when a bundle ungets the service, so its registrations stay until
	 * unregistered.
	 */
	public void ungetService(Bundle bundle, ServiceRegistration registration, Object service) {
	}

	public void registerServlet(final String alias, Servlet servlet, Dictionary initparams, HttpContext context)
		throws ServletException, NamespaceException {
		synchronized (http.servlets) {
			// create runs inside the same lock, so its duplicate check and the add below cannot
			// interleave with another registration.
			Registration registration = create(alias, context);
			registration.servlet = servlet;
			final ServletContext servletContext = registration.servletContext;
			// A null initparams becomes an empty table, so the ServletConfig methods never work on
			// null.
			final Dictionary params = (initparams == null) ? new Hashtable() : initparams;
			// init runs before the add, so a ServletException from it leaves nothing registered
			// and reaches the caller.
			servlet.init(new ServletConfig() {
				public String getServletName() {
					return alias;
				}
				public ServletContext getServletContext() {
					return servletContext;
				}
				public String getInitParameter(String name) {
					return (String)params.get(name);
				}
				public Enumeration getInitParameterNames() {
					return params.keys();
				}
			});
			http.servlets.addElement(registration);
		}
	}

	public void registerResources(String alias, String name, HttpContext context) throws NamespaceException {
		synchronized (http.servlets) {
			Registration registration = create(alias, context);
			registration.name = name;
			http.servlets.addElement(registration);
		}
	}

	/**
	 * A registration at alias, sharing the ServletContextImpl of its HttpContext.
	 */
	private Registration create(String alias, HttpContext context) throws NamespaceException {
		// An alias must begin with "/" and may end with "/" only when it is "/" itself: "gone" and
		// "/gone/" fail, "/" passes; this check runs before the duplicate check.
		if (!alias.startsWith("/") || (alias.endsWith("/") && alias.length() > 1)) {
			throw new IllegalArgumentException("Invalid alias " + alias);
		}
		Registration registration = new Registration();
		registration.alias = alias;
		// A null context gets a new default context on each call, so two such registrations never
		// share a ServletContextImpl.
		registration.context = (context == null) ? createDefaultHttpContext() : context;
		for (int i = 0; i < http.servlets.size(); i++) {
			Registration other = (Registration)http.servlets.elementAt(i);
			if (other.alias.equals(alias)) {
				throw new NamespaceException("Alias " + alias + " is already registered");
			}
			// Contexts compare by identity; earlier registrations with this context all hold the
			// same ServletContextImpl, so any match gives it.
			if (other.context == registration.context) {
				registration.servletContext = other.servletContext;
			}
		}
		if (registration.servletContext == null) {
			registration.servletContext = new ServletContextImpl(http, registration.context);
		}
		return registration;
	}

	/**
	 * Remove the registration at alias; a servlet is destroyed.
	 */
	public void unregister(String alias) {
		// The search goes by alias alone over the shared list, so any bundle's HttpListener can
		// remove any alias.
		synchronized (http.servlets) {
			for (int i = 0; i < http.servlets.size(); i++) {
				Registration registration = (Registration)http.servlets.elementAt(i);
				if (registration.alias.equals(alias)) {
					http.servlets.removeElementAt(i);
					if (registration.servlet != null) {
						// destroy runs while the lock is held, so registration and request
						// matching wait for it.
						registration.servlet.destroy();
					}
					return;
				}
			}
		}
		// Reached only when no registration had this alias.
		throw new IllegalArgumentException("Alias " + alias + " is not registered");
	}

	/**
	 * An HttpContext that allows all and takes resources from this bundle.
	 */
	public HttpContext createDefaultHttpContext() {
		return new HttpContext() {
			public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) {
				return true;
			}
			public URL getResource(String name) {
				// Looks in the bundle that got this service; a null answer becomes a 404 in
				// ConnectionHandler.
				return bundle.getResource(name);
			}
			public String getMimeType(String name) {
				// null lets ServletContextImpl.getMimeType fall back to Http's extension table.
				return null;
			}
		};
	}
}
