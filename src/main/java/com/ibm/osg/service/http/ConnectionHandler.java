/*
 * Routes one request to the registration whose alias covers the request URI in whole path
 * segments, preferring the longest alias. The registrations sit in http.servlets, the list
 * HttpListener fills, and are searched under a lock on that list. A servlet registration is served
 * with a wrapped request once its HttpContext approves security. A resource registration joins its
 * name to the decoded rest of the path, asks the HttpContext for that URL and copies the bytes out
 * with the servlet context's MIME type. No match or no resource gives 404.
 */
package com.ibm.osg.service.http;

import com.ibm.osg.service.http.servlet.HttpServletRequestImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves each request by the registration whose alias is the longest match.
 */
public class ConnectionHandler {

	protected Http http;

	public ConnectionHandler(HttpListener listener) {
		http = listener.http;
	}

	public void handleConnection(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {
		String uri = request.getRequestURI();
		HttpListener.Registration registration = null;
		// The lock covers only the search; the chosen registration is used after the lock is
		// released.
		synchronized (http.servlets) {
			for (int i = 0; i < http.servlets.size(); i++) {
				HttpListener.Registration candidate = (HttpListener.Registration)http.servlets.elementAt(i);
				if (covers(candidate.alias, uri)
					&& (registration == null || candidate.alias.length() > registration.alias.length())) {
					registration = candidate;
				}
			}
		}
		if (registration == null) {
			sendNotFound(response);
			return;
		}
		// The path info of the alias "/" keeps its leading "/".
		String servletPath = registration.alias.equals("/") ? "" : registration.alias;
		HttpServletRequestImpl wrapped = new HttpServletRequestImpl(request);
		wrapped.init(servletPath, registration.servletContext);
		// A false answer ends the request with nothing more written here, so the HttpContext sets
		// any status itself.
		if (!registration.context.handleSecurity(wrapped, response)) {
			return;
		}
		if (registration.servlet != null) {
			try {
				registration.servlet.service(wrapped, response);
			} catch (ServletException e) {
				// Logged and then rethrown so the container still sees the failure; IOExceptions
				// pass through unlogged.
				http.logError("Servlet at " + registration.alias + " failed", e);
				throw e;
			}
			return;
		}
		// E.g. alias /files, name files and URI /files/a.html: the part after the 6 alias
		// characters is /a.html, giving files/a.html.
		String name = registration.name + URI.decode(uri, servletPath.length(), uri.length(), null);
		URL resource = registration.context.getResource(name);
		if (resource == null) {
			sendNotFound(response);
			return;
		}
		response.setContentType(registration.servletContext.getMimeType(name));
		InputStream in = resource.openStream();
		try {
			OutputStream out = response.getOutputStream();
			byte[] buffer = new byte[4096];
			// Copying stops at the first read that returns 0 or -1.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		} finally {
			// Only the resource stream is closed; the response stream is left open.
			in.close();
		}
	}

	/**
	 * Whether alias covers uri in whole path segments.
	 */
	static boolean covers(String alias, String uri) {
		// E.g. "/a" covers "/a" and "/a/b" but not "/ab"; "/" covers any URI that starts with "/".
		return uri.startsWith(alias)
			&& (alias.equals("/") || uri.length() == alias.length() || uri.charAt(alias.length()) == '/');
	}

	private void sendNotFound(HttpServletResponse response) throws IOException {
		response.sendError(HttpServletResponse.SC_NOT_FOUND, http.getStatusPhrase(HttpServletResponse.SC_NOT_FOUND));
	}
}
