/*
 * Wraps a servlet request and copies its path info, URI, servlet path, method, protocol and query
 * string at construction, so each can be replaced without touching the wrapped request. init sets
 * the servlet path and context and recomputes path info from the URI. parseRequestLine can
 * overwrite method, URI, query and protocol from a raw request line. Real and translated paths
 * resolve through the context given to init.
 */
package com.ibm.osg.service.http.servlet;

import com.ibm.osg.service.http.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class HttpServletRequestImpl extends HttpServletRequestWrapper {
	protected static final String info = "com.ibm.osg.webcontainer.httpservice.MappedHttpRequest/1.0";
	public HttpServletRequestImpl(HttpServletRequest request) {
		super(request);
		pathInfo = request.getPathInfo();
		requestURI = request.getRequestURI();
		servletPath = request.getServletPath();
		method = request.getMethod();
		protocol = request.getProtocol();
		queryString = request.getQueryString();
	}

	protected String pathInfo;
	protected String requestURI;
	protected String servletPath;
	protected String method;
	protected String protocol;
	protected String queryString;

	protected ServletContextImpl servletContext;

	public String getPathInfo() {
		return pathInfo;
	}
	public String getPathTranslated() {
		return servletContext.getRealPath(getPathInfo());
	}
	public String getRequestURI() {
		return requestURI;
	}
	public String getMethod() {
		return method;
	}
	public String getProtocol() {
		return protocol;
	}
	public String getQueryString() {
		return queryString;
	}

	public String getRealPath(String s) {
		return servletContext.getRealPath(s);
	}

	public String getServletPath() {
		return servletPath;
	}

	public String getAuthType() {
		// A String attribute under this key takes priority; an absent or non-String value falls
		// back to the wrapped request.
		Object obj = getAttribute("org.osgi.service.http.authentication.type");
		if (obj instanceof String) {
			return (String)obj;
		}
		return super.getAuthType();
	}

	public String getRemoteUser() {
		Object obj = getAttribute("org.osgi.service.http.authentication.remote.user");
		if (obj instanceof String) {
			return (String)obj;
		}
		return super.getRemoteUser();
	}

	public String getInfo() {
		return info;
	}
	public void init(String servletPathArg, ServletContextImpl theContext) {
		servletPath = servletPathArg;
		servletContext = theContext;
		// The servlet path must be no longer than the request URI or substring throws. For URI
		// "/app/x/y" and servlet path "/app", the remainder "/x/y" is decoded into pathInfo.
		String ptInfo = getRequestURI().substring(servletPath.length());
		// keep the path info from the wrapped request unless the remainder carries one
		if (ptInfo.length() != 0 && !ptInfo.equals("/")) {
			pathInfo = URI.decode(ptInfo, null);
		}
	}
	// splits an HTTP request line into method, request URI, query string and protocol
	protected void parseRequestLine(String request) {
		// Needs at least one space; without one firstSpace is -1 and substring throws.
		int firstSpace = request.indexOf(' ', 0);
		method = request.substring(0, firstSpace);

		int lastSpace = request.lastIndexOf(' ');
		protocol = request.substring(lastSpace + 1);

		int questionMark = request.indexOf('?', firstSpace + 1);
		// For "GET /a?b=1 HTTP/1.0", '?' sits at 6, before the last space at 10, so the URI is
		// "/a" and the query is "b=1". A '?' only after the last space leaves queryString
		// unchanged.
		if (questionMark < lastSpace && questionMark != -1) {
			requestURI = URI.decode(request, firstSpace + 1, questionMark, null);
			queryString = request.substring(questionMark + 1, lastSpace);
		} else {
			requestURI = URI.decode(request, firstSpace + 1, lastSpace, null);
		}
	}
}
