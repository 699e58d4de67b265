/*
 * A mutable in-memory XML element node holding a name, accumulated text, child nodes in insertion
 * order and attributes keyed by name.
 */
package com.valtator.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AIXmlStruct {

	private String elementName = "";
	private StringBuffer elementData = new StringBuffer();
	private List<AIXmlStruct> childElement = new ArrayList<AIXmlStruct>();
	private Map<String, String> attribute = new HashMap<String, String>();

	public void setElementName(String elementName) {
		this.elementName = elementName;
	}

	public String getElementName() {
		return elementName;
	}

	/**
	 * Appends exactly as addElementData does rather than replacing; use clear to reset the text.
	 */
	public void setElementData(String data) {
		elementData.append( data );
	}

	public String getElementData() {
		return elementData.toString();
	}
	
	public void addElementData( String data ) { 
		elementData.append( data );
	}	

	/**
	 * Setting an existing attribute name overwrites its previous value.
	 */
	public void setAttribValue(String attName, String attValue) {
		attribute.put( attName, attValue );
	}

	public String getAttribValue(String attName) {
		return attribute.get( attName );
	}

	public int getChildElementSize() {
		return childElement.size();
	}

	public void setChildElement(AIXmlStruct child) {
		this.childElement.add(child);
	}

	/**
	 * An index outside 0 to getChildElementSize()-1 throws IndexOutOfBoundsException.
	 */
	public AIXmlStruct getChildElement(int index) {
		return childElement.get(index);
	}

	/**
	 * Returns the node's own map, so changes made through it change this node.
	 */
	public Map<String, String> getAttribute() {
		return attribute;
	}

	/**
	 * Resets name, text, children and attributes so the node can be reused empty.
	 */
	public void clear() {
		this.elementName = "";
		elementData.delete(0,elementData.length());
		this.childElement.clear();
		this.attribute.clear();
	}


}
