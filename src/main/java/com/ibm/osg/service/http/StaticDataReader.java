package com.ibm.osg.service.http;

import java.io.IOException;
import java.util.Properties;

/**
 * Reads the MIME types (by file extension) and the HTTP status phrases
 * (by status code) that ship with the bundle.
 */
public class StaticDataReader {

	protected Properties mimeTypes;
	protected Properties statusPhrases;

	public StaticDataReader(Http http) throws IOException {
		mimeTypes = read("mime.properties");
		statusPhrases = read("status.properties");
	}

	private Properties read(String name) throws IOException {
		Properties properties = new Properties();
		properties.load(getClass().getResourceAsStream(name));
		return properties;
	}

	/**
	 * The MIME type of filename's extension, or null if the table has none.
	 */
	public String computeMimeType(String filename) {
		int dot = filename.lastIndexOf('.');
		return (dot < 0) ? null : mimeTypes.getProperty(filename.substring(dot + 1).toLowerCase());
	}

	/**
	 * The phrase of the status code, or null if the table has none.
	 */
	public String computeStatusPhrase(int code) {
		return statusPhrases.getProperty(String.valueOf(code));
	}
}
