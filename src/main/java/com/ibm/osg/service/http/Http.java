package com.ibm.osg.service.http;

import com.ibm.osg.util.LogTracker;
import com.ibm.osg.webapp.AbstractWebApplicationService;
import com.ibm.osg.webcontainer.listeners.HttpSettingListener;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Core of the OSGi HTTP service bundle.
 * <p>
 * Registers the HttpService, the web application that hands connections to
 * it and the HttpSettingListener that applies configured http settings to
 * the HttpService registration. <br>
 *
 */

public class Http implements HttpSettingListener{

	public final static boolean DEBUG = false;

	public final static String propHttpScheme  = "http.scheme";
	public final static String propHttpTimeout = "http.timeout";
	public final static String propHttpPort = "http.port";
	private String currentPID = null;
	/**
	 * Settings by config PID. currentPID names the entry whose values are applied to the
	 * HttpService registration, or is null while the defaults apply.
	 */
	private Hashtable httpSettings = new Hashtable(4);
	public final static String propVendorValue="IBM";
	public final static String propDescValue="OSGi Http Service 1.2 IBM Implementation";

	BundleContext context;
	/**
	 * Logging service
	 */
	private LogTracker log =null;
	/**
	 * Registry for servlets.
	 */
	protected Vector servlets;
	/**
	 * Reader of static data
	 */
	protected StaticDataReader dataReader;
	/**
	 * The service that will listen for requests
	 */
	protected HttpListener httpListener;
	
	private  String httpsvcClass = "org.osgi.service.http.HttpService";
	/**
	 * Registration of the HttpService, made under the class name
	 * org.osgi.service.http.HttpService.
	 */
	protected ServiceRegistration httpService;
	protected ServiceRegistration webAppService;
	protected ServiceRegistration hslService;
	HttpSecurityTracker securityTracker;
	
	/**
	 * Class constructor.
	 */
	protected Http(BundleContext context) throws Exception {
		this.context=context;		
		// The trackers, servlet registry and data reader exist before start() can be called.
		initialize();
	}
	/**
	 * Initialize all required service controllers, tracker's, and
	 * service companions.
	 * @see com.ibm.osg.util.LogTracker
	 * @see HttpSecurityTracker
	 */
	protected void initialize() throws Exception
	{
		log = new LogTracker(context,System.out);
		securityTracker = new HttpSecurityTracker(context);
		servlets = new Vector(15);
		dataReader = new StaticDataReader(this);
	}
	/**
	 * Start the HttpService.
	 * The HttpService is started by creating an instance of the
	 * HttpListener and registering it against the
	 * org.osgi.service.http.HttpService interface (class).
	 * @see HttpListener
	 * @see org.osgi.service.http.HttpService
	 */
	protected void start() throws Exception {
		//httpService information for registry
		Properties svcProperties = getSvcProperties(null);
		// Create the listener service.
		// It is responsible for serving the web content.
		httpListener = new HttpListener(this);
		// Register the listener as the HttpService
		httpService=context.registerService(httpsvcClass,httpListener,svcProperties);
		//create handler for registration with webapp
		ConnectionHandler ch = new ConnectionHandler(httpListener);
		Hashtable props = new Hashtable(1);
		// Same key as HttpServiceServlet.ATTR_CONN_HANDLER, which reads the handler back under
		// this name.
		props.put("connection.handler",ch);
		
		//create AbstractWebApplicationService instance and register it
		//with housekeeping props
		AbstractWebApplicationService webApp = new AbstractWebApplicationService(context,props) {};
		Hashtable webAppProps = new Properties();
		webAppProps.put("webapp.context","");
		webAppProps.put("webapp.exclude.defaults","true");
		webAppProps.put("webapp.api.version","1.0.0");
 		
		webAppProps.put("service.vendor",propVendorValue);
		
		webAppProps.put("service.description","Web Application for the Http Service 1.0 IBM Implementation");
		webAppService=context.registerService("com.ibm.osg.webapp.WebApplicationService",webApp,webAppProps);
		
		Hashtable hslProps = new Properties();
 		hslProps.put("service.vendor",propVendorValue);
		hslProps.put("service.description","HttpSettingListener for the Web Http Service 1.0 IBM Implementation");
		// Registered last: the settings callbacks call httpService.setProperties, so httpService
		// must already be set when they can arrive.
		hslService = context.registerService(HttpSettingListener.class.getName(),this,hslProps);		
		
	}
	/**
	 * Stop the HttpService.
	 * The services are unregistered by calling unregister on their
	 * registrations.
	 */
	protected void stop() {
		
		// Reverse of the registration order. The listener goes first so settings callbacks stop
		// before httpService is cleared.
		if (hslService != null) {
		  hslService.unregister();
		  hslService = null;
		}
		if (webAppService != null) {
		  webAppService.unregister();
		  webAppService = null;
		}
		if (httpService != null) {
		  httpService.unregister();
		  httpService = null;
		}
		httpListener = null;
	}
	/**
	 * Close all service trackers.
	 */
	protected void close()
	{
		//close SecurityTracker
		if(securityTracker!=null)
		{
		  securityTracker.close();
		  securityTracker=null;
		}
		//close LogTracker
		if(log!=null)
		{
		  // After close, log is null, and logError, logInfo and logWarning would throw
		  // NullPointerException.
		  log.close();
		  log=null;
		}
	}

	
	public String getMimeType(String filename)
	{
		return dataReader.computeMimeType(filename);
	}
	
	public String getStatusPhrase(int code)
	{
		return dataReader.computeStatusPhrase(code);
	}
	/**
	 * Log a debug message; debug logging is disabled, so it is discarded.
	 */
	public void logDebug(String message)
	{
	}
	/**
	 * Log a debug message; debug logging is disabled, so it is discarded.
	 */
	public void logDebug(String message,Throwable cause)
	{
	}
	/**
	 * Log an error message and optionally a stack trace.
	 */
	public void logError(String message,Throwable cause)
	{
		log.log(LogTracker.LOG_ERROR,message,cause);
	}
	
	/**
	 * Log an information message.
	 */
	public void logInfo(String message)
	{
		log.log(LogTracker.LOG_INFO,message);
	}

	/**
	 * Log a warning message and optionally a stack trace.
	 */
	public void logWarning(String message,Throwable cause)
	{
		log.log(LogTracker.LOG_WARNING,message,cause);
	}

	/**
	 * Vendor and description are always set. Config entries are copied afterwards, so a config key
	 * of the same name overrides them. A null dictionary yields just these two.
	 */
	public Properties getSvcProperties(Dictionary d){
		Properties svcProperties = new Properties();
		
			svcProperties.put("service.vendor",propVendorValue);
			svcProperties.put("service.description",propDescValue);			
		
		
		//Get config properties
		if(d != null) {		    
			Enumeration keysEnum = d.keys();
			while(keysEnum.hasMoreElements()) {
				Object obj = keysEnum.nextElement();
				svcProperties.put(obj, d.get(obj));
			}
			return svcProperties;
		}
		return svcProperties;
    }

    

    public void settingsAdded(String ConfigPID, Dictionary d) {
    	
	    Properties svcProperties = getSvcProperties(d);

		//CASE 1: No setting has been applied yet
		if (currentPID == null){
			// The first setting is always applied, whatever its scheme.
			httpService.setProperties(svcProperties);
			currentPID = ConfigPID;
		}
		else{
		 	// currentPID always has an entry here. It is stored at the end of the call that set
		 	// it, and removing it resets currentPID through findValidSettings.
		 	Dictionary currentSettings = (Dictionary)httpSettings.get(currentPID);
		    String currentScheme= (String)currentSettings.get(propHttpScheme);
		    String scheme= (String)d.get(propHttpScheme);
		    // A missing scheme compares as non-http. A new setting replaces the current one only
		    // when it uses http and the current one does not, so among http settings the earliest
		    // stays.
		    if (!"http".equalsIgnoreCase(currentScheme)){
		    	if ("http".equalsIgnoreCase(scheme)){
				//CASE 2: Current setting is not using "http"
				//and the new setting using "http" 
				   httpService.setProperties(svcProperties);
				   currentPID = ConfigPID;
				}
		    } 
		}
		
	    httpSettings.put(ConfigPID, d);
    }

    /**
     * Only a change to the current PID is applied. Other PIDs are just stored, even when they
     * switch to http.
     */
    public void settingsModified(String ConfigPID, Dictionary d) {
	//add to httpSettings
	if (currentPID == null){
		//we should not go into this path
		//since settingsAdded should have been called
		//before settingsModified's called
	    httpSettings.put(ConfigPID, d);
	}else{
		String scheme= (String)d.get(propHttpScheme);
		// Stored before findValidSettings so the search sees the new scheme.
		httpSettings.put(ConfigPID, d);

 		if (ConfigPID.equals(currentPID)){			
			if ("http".equalsIgnoreCase(scheme)){
				//CASE 1: ConfigPID is the current setting
				//and it is now using 'http'
				//so just update
				
			    Properties svcProperties = getSvcProperties(d);
			    httpService.setProperties(svcProperties);			
			}else{
				//CASE 2: ConfigPID is the current setting
				//but now it's some other scheme
				//so find a setting using "http"
				findValidSettings();
			}
		}
    }

    }

    public void settingsRemoved(String ConfigPID) {
	    //remove from httpSettings first
		httpSettings.remove(ConfigPID);
    		
    		//ConfigPID is the current setting so another
		//setting, preferably using "http", has to be applied
    		if (ConfigPID.equals(currentPID)){
			// The PID was removed before this call, so it cannot be chosen again.
			findValidSettings();
		}

    }

	protected void findValidSettings(){
		//apply the first stored setting using "http"

		 boolean found = false;
		 // Hashtable enumeration follows hashing, not arrival order, so "first" means the first
		 // key enumerated.
		 Enumeration enumConfigPIDs = httpSettings.keys();
		 String firstConfigPID = null;
		 while (enumConfigPIDs.hasMoreElements() && found == false){
			String newConfigPID = (String)enumConfigPIDs.nextElement();
			//keep track of the first configPID in case we can't find a 
			//setting using "http"
			if (firstConfigPID == null)
				firstConfigPID = newConfigPID;

			Dictionary d = (Dictionary)httpSettings.get(newConfigPID);
		    	String scheme= (String)d.get(propHttpScheme);
		    	if ("http".equalsIgnoreCase(scheme)){
				Properties svcProperties = getSvcProperties(d);
				httpService.setProperties(svcProperties);
				currentPID = newConfigPID;				
				found = true;
		   	}
		 }
		
		 if (found == false ){
			//no setting uses "http", so apply the first one
			//even though it's not using "http"
			if (httpSettings.size() == 0 || firstConfigPID == null){
				//no settings are left, fall back to the defaults
				Properties svcProperties = getSvcProperties(null);
				httpService.setProperties(svcProperties);
				// Null again, so the next settingsAdded applies its setting directly.
				currentPID = null;
			}else{
				//settings use some other scheme,
				//use the first one
				Dictionary d= (Dictionary)httpSettings.get(firstConfigPID);
				Properties svcProperties = getSvcProperties(d);
				httpService.setProperties(svcProperties);
				currentPID = firstConfigPID;
			}
		}
	}
}
