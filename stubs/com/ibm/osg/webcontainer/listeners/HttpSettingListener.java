package com.ibm.osg.webcontainer.listeners;

import java.util.Dictionary;

/**
 * Stand-in for the platform's listener of the web container's http settings,
 * each known by its configuration PID.
 */
public interface HttpSettingListener {
	void settingsAdded(String configPID, Dictionary settings);

	void settingsModified(String configPID, Dictionary settings);

	void settingsRemoved(String configPID);
}
