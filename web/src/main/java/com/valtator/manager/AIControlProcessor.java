/*
 * Contract for a processor that is set up with a config file, a type string and a script manager,
 * and that answers service calls with a string.
 */
package com.valtator.manager;

public interface AIControlProcessor {
	public void init(String configFile, String actype, AIScriptManager mgr);
	public String service(Object[] obj);
}
