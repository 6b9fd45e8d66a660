/*
 * Integration tests that start the framework with the web container stub, config admin, file
 * install and http.jar, then drive the HttpService over real HTTP on 127.0.0.1. Ports come from
 * http setting files written into the load folder, which file install polls every 50 ms; awaitPort
 * waits for the HttpService's http.port property to follow. All tests share one framework and its
 * registrations, so each test uses its own aliases. Standard output is captured to check the
 * logging done while no LogService is registered.
 */
package com.ibm.osg.service.http;

import static org.junit.Assert.*;

import com.ibm.osg.webapp.*;
import com.ibm.osg.webcontainer.WebContainer;
import com.ibm.osg.webcontainer.listeners.HttpSettingListener;
import java.io.*;
import java.lang.reflect.Proxy;
import java.net.*;
import java.util.*;
import javax.servlet.http.*;
import org.junit.*;
import org.osgi.framework.*;
import org.osgi.service.http.*;
import org.osgi.service.log.LogService;

public class HttpServiceTest {
	static BundleContext context;
	static int port;
	/**
	 * launch points System.out here, so log lines written while no LogService is registered can be
	 * searched.
	 */
	static ByteArrayOutputStream stdout = new ByteArrayOutputStream();

	static class Echo extends HttpServlet {
		boolean destroyed;
		/**
		 * Joins method, servlet path, path info, init parameter p, auth type and remote user with
		 * "|"; String.join prints null parts as "null".
		 */
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			getServletContext().log("served " + req.getRequestURI());
			resp.setContentType("text/plain");
			resp.getOutputStream().print(String.join("|", req.getMethod(), req.getServletPath(), req.getPathInfo(),
				getInitParameter("p"), req.getAuthType(), req.getRemoteUser()));
		}
		public void destroy() {
			destroyed = true;
		}
	}

	static class Context implements HttpContext {
		boolean allow;
		Context(boolean allow) {
			this.allow = allow;
		}
		public boolean handleSecurity(HttpServletRequest req, HttpServletResponse resp) {
			// The allowed-servlet test expects these back from getAuthType and getRemoteUser.
			req.setAttribute(AUTHENTICATION_TYPE, "Basic");
			req.setAttribute(REMOTE_USER, "ann");
			return allow;
		}
		public URL getResource(String name) {
			// Class.getResource treats a name starting with "/" as a classpath root path, so
			// "/files/b.css" is absolute.
			return getClass().getResource(name);
		}
		public String getMimeType(String name) {
			return "x/typed";
		}
	}

	@BeforeClass
	public static void launch() throws Exception {
		System.setProperty("felix.fileinstall.poll", "50");
		System.setOut(new PrintStream(stdout, true));
		new File("load").mkdirs();
		// Clears settings left by an earlier run before the framework starts reading the folder.
		for (File f : new File("load").listFiles()) f.delete();
		port = freePort();
		setting("main", "http", port);
		context = WebContainer.launch(new String[] {"dependency/org.apache.felix.configadmin.jar",
			"dependency/org.apache.felix.fileinstall.jar", "http.jar"}).getBundleContext();
		awaitPort(port);
	}

	static int freePort() throws IOException {
		// Binding port 0 lets the system pick a free port; the socket is closed so the container
		// can bind it.
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	static void setting(String name, String scheme, int p) throws IOException {
		// File install reads name-suffixed .cfg files as factory configurations, here of PID
		// com.ibm.osg.webcontainer.http, with these keys as properties.
		FileWriter w = new FileWriter("load/com.ibm.osg.webcontainer.http-" + name + ".cfg");
		w.write("http.scheme=" + scheme + "\nhttp.port=" + p + "\n");
		w.close();
	}

	static void remove(String name) {
		new File("load/com.ibm.osg.webcontainer.http-" + name + ".cfg").delete();
	}

	static ServiceReference ref(Class c) {
		return context.getServiceReference(c.getName());
	}

	static Object property(String key) {
		return ref(HttpService.class).getProperty(key);
	}

	/** Waits for the HttpService's http.port to become p, 0 for none. */
	static void awaitPort(int p) throws Exception {
		String expected = (p == 0) ? null : String.valueOf(p);
		// Polls up to 100 times at 50 ms, about 5 seconds; p of 0 expects the property to be
		// absent.
		for (int i = 0; i < 100 && !Objects.equals(expected, property("http.port")); i++) Thread.sleep(50);
		assertEquals(expected, property("http.port"));
	}

	static String get(String path) throws IOException {
		return send("GET", path);
	}

	static String send(String method, String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setRequestMethod(method);
		try {
			// Non-200 answers come back as code and reason, e.g. "404 Not Found"; a refused
			// connection as "refused".
			if (c.getResponseCode() != 200) return c.getResponseCode() + " " + c.getResponseMessage();
		} catch (ConnectException e) {
			return "refused";
		}
		// (?s).* reads the whole body including newlines; a missing content type shows as "null".
		return c.getContentType() + " " + new Scanner(c.getInputStream()).findWithinHorizon("(?s).*", 0);
	}

	static HttpService service() {
		return (HttpService)context.getService(ref(HttpService.class));
	}

	@Test
	public void lifecycle() throws Exception {
		assertEquals(Http.propDescValue, property("service.description"));
		ServiceReference app = ref(WebApplicationService.class);
		assertEquals("", app.getProperty("webapp.context"));
		assertNotNull(((WebApplicationService)context.getService(app)).getAttributes().get("connection.handler"));
		assertNotNull(ref(HttpSettingListener.class));
		service().registerServlet("/j1", new Echo(), null, null);
		assertEquals("text/plain GET|/j1|/x|null|null|null", get("/j1/x"));
		Bundle bundle = app.getBundle();
		// Stopping the bundle that registered the WebApplicationService must withdraw all three
		// services, while the connector still answers with 404 rather than refusing.
		bundle.stop();
		assertNull(ref(HttpService.class));
		assertNull(ref(WebApplicationService.class));
		assertNull(ref(HttpSettingListener.class));
		assertEquals("404 Not Found", get("/j1/x"));
		// Restarted so the later tests find the services again.
		bundle.start();
	}

	@Test
	public void servletsAnswerAtTheLongestAlias() throws Exception {
		Hashtable params = new Hashtable();
		params.put("p", "hi");
		service().registerServlet("/hello", new Echo(), params, null);
		service().registerServlet("/", new Echo(), null, null);
		assertEquals("text/plain GET|/hello|/a b|hi|null|null", get("/hello/a%20b"));
		assertEquals("text/plain POST|/hello|/a b|hi|null|null", send("POST", "/hello/a%20b"));
		// /hello does not cover /helloworld in whole segments, so "/" serves it with an empty
		// servlet path and the whole URI as path info.
		assertEquals("text/plain GET||/helloworld|null|null|null", get("/helloworld"));
		// Removing "/" keeps unmatched paths in the other tests, such as /nothing, at 404.
		service().unregister("/");
	}

	@Test
	public void resourcesComeWithTheirMimeType() throws Exception {
		service().registerResources("/files", "files", null);
		// The same files through a Context whose getMimeType always answers x/typed, which
		// overrides the extension table.
		service().registerResources("/typed", "/files", new Context(true));
		assertEquals("text/html <p>a</p>\n", get("/files/a.html"));
		assertEquals("text/css b{}\n", get("/files/b.css"));
		assertEquals("x/typed b{}\n", get("/typed/b.css"));
		assertEquals("404 Not Found", get("/files/c.html"));
	}

	@Test
	public void unregisterAndAliasRules() throws Exception {
		Echo echo = new Echo();
		service().registerServlet("/gone", echo, null, null);
		String[] aliases = {"/gone", "gone", "/gone/"};
		for (int i = 0; i < aliases.length; i++) {
			try {
				service().registerResources(aliases[i], "/files", null);
				fail();
			} catch (Exception e) {
				// The first alias is already taken, giving NamespaceException; the malformed ones
				// fail the alias check first with IllegalArgumentException.
				assertEquals(i == 0 ? NamespaceException.class : IllegalArgumentException.class, e.getClass());
			}
		}
		service().unregister("/gone");
		assertTrue(echo.destroyed);
		assertEquals("404 Not Found", get("/gone"));
	}

	@Test
	public void securityDecidesWhatIsServed() throws Exception {
		service().registerServlet("/denied", new Echo(), null, new Context(false));
		service().registerServlet("/allowed", new Echo(), null, new Context(true));
		// A denying context ends the request with nothing written: status 200, no content type and
		// an empty body.
		assertEquals("null ", get("/denied"));
		assertEquals("text/plain GET|/allowed|/x|null|Basic|ann", get("/allowed/x"));
	}

	@Test
	public void httpSettingsChooseTheRegistration() throws Exception {
		remove("main");
		// With main removed and sec not yet written, no http connector is left, so the property
		// goes away and connections are refused.
		awaitPort(0);
		assertEquals(Http.propVendorValue, property("service.vendor"));
		assertEquals("refused", get("/"));
		// An https setting gets no connector in the container, yet the HttpService still reports
		// its port.
		setting("sec", "https", 1443);
		awaitPort(1443);
		int other = freePort();
		setting("alt", "http", other);
		awaitPort(other);
		setting("main", "http", port);
		// main is written last, so the service keeps alt's port even after main's port answers
		// again; only removing alt brings main's port back.
		for (int i = 0; i < 100 && get("/").equals("refused"); i++) Thread.sleep(50);
		assertEquals(String.valueOf(other), property("http.port"));
		remove("alt");
		awaitPort(port);
		remove("sec");
	}

	@Test
	public void logsGoToTheLogServiceElseToStandardOutput() throws Exception {
		final List entries = new ArrayList();
		service().registerServlet("/log", new Echo(), null, null);
		get("/log/1");
		assertTrue(stdout.toString().contains("served /log/1"));
		// The proxy LogService records the message argument, args[1], of each log call.
		ServiceRegistration log = context.registerService(LogService.class.getName(), Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] {LogService.class}, (proxy, method, args) -> entries.add(args[1])), null);
		get("/log/2");
		log.unregister();
		assertEquals(Collections.singletonList("served /log/2"), entries);
		// While a LogService is registered, messages no longer reach standard output.
		assertFalse(stdout.toString().contains("/log/2"));
	}

	@Test
	public void uncoveredPathsAndAMissingHandlerAre404() throws Exception {
		assertEquals("404 Not Found", get("/nothing"));
		BundleContext bundle = ref(HttpService.class).getBundle().getBundleContext();
		Hashtable props = new Hashtable();
		props.put("webapp.context", "bare");
		// A second web application at context bare with no attributes, so it has no connection
		// handler and its paths must give 404.
		bundle.registerService(WebApplicationService.class.getName(),
			new AbstractWebApplicationService(bundle, new Hashtable()) {}, props);
		assertEquals("404 Not Found", get("/bare/x"));
	}

	@Test
	public void aliasesCoverWholeSegmentsAndPathsAreDecoded() {
		assertTrue(ConnectionHandler.covers("/a", "/a") && ConnectionHandler.covers("/a", "/a/b"));
		assertFalse(ConnectionHandler.covers("/a", "/ab"));
		assertTrue(ConnectionHandler.covers("/", "/ab"));
		// "+" stays a plus because decode escapes it before URLDecoder sees it.
		assertEquals("/a b+\u00e4", URI.decode("/a%20b+%C3%A4", "UTF-8"));
		// The slice from 3 to 8 is "b%20c", which decodes to "b c".
		assertEquals("b c", URI.decode("/a/b%20c?x", 3, 8, null));
	}
}
