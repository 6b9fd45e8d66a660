/*
 * Each instance is made by HttpListener.create; it is handed to servlets through their
 * ServletConfig and to requests through HttpServletRequestImpl.init, and ConnectionHandler asks it
 * for the MIME type of served resources. Attributes live in one Hashtable shared by every servlet
 * of the context, and log calls go to Http's logInfo and logError. Lookups of other servlets,
 * dispatchers, init parameters, resource paths or other contexts give null or an empty
 * enumeration.
 */
package com.ibm.osg.service.http.servlet;

import com.ibm.osg.service.http.Http;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;

import org.osgi.service.http.HttpContext;

/**
 * The ServletContext shared by the servlets registered with one HttpContext.
 * Resources and MIME types come from the HttpContext, else from Http's table.
 */
public class ServletContextImpl implements ServletContext {

	protected Http http;
	protected HttpContext httpContext;
	/**
	 * Hashtable rejects null keys and values, so setAttribute with a null value throws
	 * NullPointerException instead of removing the attribute.
	 */
	protected Hashtable attributes = new Hashtable();

	public ServletContextImpl(Http http, HttpContext httpContext) {
		this.http = http;
		this.httpContext = httpContext;
	}

	public String getMimeType(String file) {
		String type = httpContext.getMimeType(file);
		// E.g. the default context answers null, so b.css gets text/css from Http's table, while a
		// context that names a type for every file is never overridden.
		return (type == null) ? http.getMimeType(file) : type;
	}

	public URL getResource(String path) {
		return httpContext.getResource(path);
	}

	public InputStream getResourceAsStream(String path) {
		URL url = getResource(path);
		try {
			// A failed open gives null just like a missing resource, so callers cannot tell the
			// two apart.
			return (url == null) ? null : url.openStream();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The file path of a file: resource, else null.
	 */
	public String getRealPath(String path) {
		URL url = getResource(path);
		// Only file: URLs map to a path on disk; URL.getPath leaves any %XX escapes undecoded.
		return (url != null && "file".equals(url.getProtocol())) ? url.getPath() : null;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Enumeration getAttributeNames() {
		return attributes.keys();
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	public void log(String message) {
		http.logInfo(message);
	}

	public void log(Exception exception, String message) {
		http.logError(message, exception);
	}

	public void log(String message, Throwable cause) {
		http.logError(message, cause);
	}

	public String getServerInfo() {
		return Http.propDescValue;
	}

	public int getMajorVersion() {
		// Together with getMinorVersion this reports Servlet API 2.5.
		return 2;
	}

	public int getMinorVersion() {
		return 5;
	}

	public String getContextPath() {
		// Aliases are matched from the root, so the servlet path carries the whole alias.
		return "";
	}

	public ServletContext getContext(String uripath) {
		return null;
	}

	public Set getResourcePaths(String path) {
		return null;
	}

	public RequestDispatcher getRequestDispatcher(String path) {
		return null;
	}

	public RequestDispatcher getNamedDispatcher(String name) {
		return null;
	}

	public Servlet getServlet(String name) {
		return null;
	}

	public Enumeration getServlets() {
		return new Hashtable().elements();
	}

	public Enumeration getServletNames() {
		return new Hashtable().keys();
	}

	public String getInitParameter(String name) {
		return null;
	}

	public Enumeration getInitParameterNames() {
		return new Hashtable().keys();
	}

	public String getServletContextName() {
		return null;
	}
}
