package com.ibm.osg.service.http.servlet;

import com.ibm.osg.service.http.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class HttpServletRequestImpl extends HttpServletRequestWrapper {
	protected static final java.lang.String info = "com.ibm.osg.webcontainer.httpservice.MappedHttpRequest/1.0";
	public HttpServletRequestImpl(HttpServletRequest httpservletrequest) {
		super(httpservletrequest);
		pathInfo = httpservletrequest.getPathInfo();
		requestURI = httpservletrequest.getRequestURI();
		servletPath = httpservletrequest.getServletPath();
		method = httpservletrequest.getMethod();
		protocol = httpservletrequest.getProtocol();
		queryString = httpservletrequest.getQueryString();
	}

	protected java.lang.String pathInfo;
	protected java.lang.String requestURI;
	protected java.lang.String servletPath;
	protected java.lang.String method;
	protected java.lang.String protocol;
	protected java.lang.String queryString;

	protected ServletContextImpl servletContext;

	public java.lang.String getPathInfo() {
		return pathInfo;
	}
	public java.lang.String getPathTranslated() {
		// servletContext is set only by init, so this and getRealPath need init to have run first.
		return servletContext.getRealPath(getPathInfo());
	}
	public java.lang.String getRequestURI() {
		return requestURI;
	}
	public java.lang.String getMethod() {
		return method;
	}
	public java.lang.String getProtocol() {
		return protocol;
	}
	public java.lang.String getQueryString() {
		return queryString;
	}

	public java.lang.String getRealPath(java.lang.String s) {
		return servletContext.getRealPath(s);
	}

	public java.lang.String getServletPath() {
		return servletPath;
	}

	public java.lang.String getAuthType() {
		// A non-String attribute is ignored and the wrapped request's value is used.
		Object obj = getAttribute("org.osgi.service.http.authentication.type");
		if (obj instanceof java.lang.String) {
			return (java.lang.String)obj;
		}
		return super.getAuthType();
	}

	public java.lang.String getRemoteUser() {
		Object obj = getAttribute("org.osgi.service.http.authentication.remote.user");
		if (obj instanceof java.lang.String) {
			return (java.lang.String)obj;
		}
		return super.getRemoteUser();
	}

	public java.lang.String getInfo() {
		return info;
	}
	public void init(java.lang.String servletPathArg, ServletContextImpl theContext) {
		servletPath = servletPathArg;
		servletContext = theContext;
		// Requires the request URI to start with servletPath, so that "/app/a/b" with servletPath
		// "/app" leaves "/a/b".
		String ptInfo = getRequestURI().substring(servletPath.length());
		// keep the path info from the wrapped request unless the remainder carries one
		if (ptInfo.length() != 0 && !ptInfo.equals("/")) {
			pathInfo = URI.decode(ptInfo, null);
		}
	}
	// splits an HTTP request line into method, request URI, query string and protocol
	protected void parseRequestLine(java.lang.String request) {
		int firstSpace = request.indexOf(' ', 0);
		method = request.substring(0, firstSpace);

		int lastSpace = request.lastIndexOf(' ');
		protocol = request.substring(lastSpace + 1);

		int questionMary = request.indexOf('?', firstSpace + 1);
		// A '?' counts only before the last space, so one inside the protocol token is ignored.
		// "GET /a?b=1 HTTP/1.1" gives "/a", "b=1", "HTTP/1.1".
		if (questionMary < lastSpace && questionMary != -1) {
			requestURI = URI.decode(request, firstSpace + 1, questionMary, null);
			// Unlike requestURI, the query string is stored undecoded.
			queryString = request.substring(questionMary + 1, lastSpace);
		} else {
			// Without a query in the URI, queryString keeps the value copied from the wrapped
			// request.
			requestURI = URI.decode(request, firstSpace + 1, lastSpace, null);
		}
	}
}
