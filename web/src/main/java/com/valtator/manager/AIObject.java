package com.valtator.manager;

import java.util.Map;

/**
 * Implementations pair one value with a string-keyed property map; getText gives the value as
 * text, and calculate applies an operand to it.
 */
public interface AIObject 
{
	// set value of property
	public void setValue(Object value);
	
	// get property value as Object
	public Object getValue();
	
	// get value of AIObject as String format
	public String getText();
	
	// calculate operation
	public void calculate(Object operand);
	
	// add property
	public void addProperty(String propName, String value);
	// add all properties of the map object
	public void addPropertyAll(Map<String, String> mapProperty);
	// get value of property
	public String getProperty(String propName);
	// get properties as a map object
	public Map<String, String> getPropertyAll();
}
