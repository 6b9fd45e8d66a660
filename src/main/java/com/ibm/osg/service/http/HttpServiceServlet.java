package com.ibm.osg.service.http;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that forwards requests to the connection handler of the HttpService.
 */
public final class HttpServiceServlet extends HttpServlet
{
  /**
  * Attribute key string for the value of a connection handler instance.
  * The value is an instance of a connection handler used to service the 
  * HttpService deployed servlets.
  * <p>Servlet context attribute: "connection.handler"</p>
  */
  public static final String ATTR_CONN_HANDLER = "connection.handler";
  /**
  * Debugging flag.  0 == off, non-zero == on; the larger the number,
  * the greater the debugging output.
  * <p>Init parameter: "debug" (optional)
  */
  private int debug = 0;
  
  // Connection handler used by this servlet
  private ConnectionHandler connHandlerService;

  /**
   * Initializes the servlet
   */ 
  public void init() throws ServletException
  {
    try {
      // A missing or non-numeric parameter throws here. The catch leaves debug at 0.
      debug = Integer.parseInt(getServletConfig().getInitParameter("debug"));
    } catch (Throwable exc) {}
    
    if (debug >= 1) {
       log("init: HttpServiceServlet");
    }
    
    // Pull the connection handler from the servlet context
    connHandlerService= (ConnectionHandler)
      getServletContext().getAttribute(ATTR_CONN_HANDLER);
    
  }

  /**
   * Services a request from a client.
   * @param request  Request from the client
   * @param response Response to the client request
   */
  public void service(HttpServletRequest request,HttpServletResponse response)
  throws IOException, ServletException
  {
    // Overriding service sends every HTTP method here, so doGet and doPost are never reached.
    serveRequest(request,response);
  }
  
  //
  // Servlet Lifecycle Callback Methods
  //
  
  /**
   * Cleans up the servlet
   * @see javax.servlet.Servlet#destroy()
   */
  public void destroy() {}
 
  /**
   * Hands the request to the connection handler, or answers 404 when
   * no connection handler is available.
   * 
   * @param request Client request
   * @param response Response to the client request
   */
  private void serveRequest(HttpServletRequest request,HttpServletResponse response)
  throws IOException, ServletException
  {
    if (debug > 0) {
    	log("HttpServiceServlet.serveResource:  Serving resource '" + request.getPathInfo());
    }
    
    // The handler is read once in init. If the attribute was absent, every request gets 404.
    if(connHandlerService != null) {
        connHandlerService.handleConnection(request,response);
    } else {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
  }
}
