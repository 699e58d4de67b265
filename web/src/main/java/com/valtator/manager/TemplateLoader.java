/*
 * Reads a three-level XML tree into named TemplateGrid objects kept in a map. Each child of the
 * given parent becomes a top-level grid keyed by its name attribute, and each of that node's
 * children becomes a named child grid added to it. Each TemplateObject element below a child grid
 * is either placed at a cell or appended to that child grid. getTemplate then looks up grids by
 * name and returns null before loadTemplates has run.
 */
package com.valtator.manager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Loads TemplateObjects and TemplateGrids from an {@link AIXmlStruct} tree.
 */
public final class TemplateLoader {
	public TemplateLoader() {
	}

	/**
	 * A {@link TemplateObject} without a type or with type 0 is placed at its
	 * rowAddr/colAddr; any other one is added to the grid with all its attributes.
	 */
	public final void loadTemplates(AIXmlStruct parent) {
		String objname, objtype;
		Map attributeMap;
		AIXmlStruct objnode;
		Set keys;
		TemplateGrid template, child;

		int end = parent.getChildElementSize();
		
		for (int loop = 0; loop < end; loop++) {
			objnode = parent.getChildElement(loop);
			attributeMap = objnode.getAttribute();
			// The name is removed here, and then the attributes are fetched again for
			// applyProperties. The name is kept out of the grid's properties only if getAttribute
			// returns the same map each time.
			objname = (String)attributeMap.remove("name");


			template = new TemplateGrid();
			template.applyProperties(objnode.getAttribute());
			// A repeated name replaces the earlier grid in the map.
			templates.put(objname, template);

			final int end2 = objnode.getChildElementSize();
			for (int j = 0; j < end2; j++) {
				final AIXmlStruct subItem = objnode.getChildElement(j);
				attributeMap = subItem.getAttribute();
				// Here the name is removed from the same map that is passed to applyProperties, so
				// the child grid never receives it as a property.
				objname = (String)attributeMap.remove("name");
				child = new TemplateGrid();
				child.applyProperties(attributeMap);
				template.addChild(objname, child);
				
				final int end3 = subItem.getChildElementSize();
				for (int k = 0; k < end3; k++) {
					final AIXmlStruct chk = subItem.getChildElement(k);
					// Only elements named TemplateObject are loaded, and others are skipped.
					// objname is reused to hold the element name.
					if (!(objname = chk.getElementName()).equals("TemplateObject")) continue;

					TemplateObject to = new TemplateObject();
					attributeMap = chk.getAttribute();
					String value;

					objtype = (String)attributeMap.get("type");
					value = chk.getElementData();
					// Empty element text leaves the object's value unset.
					if (value.length() != 0) {
						to.setValue(value);
					}

					// rowAddr and colAddr default to 0 when absent and are parsed as ints, so a
					// non-number throws NumberFormatException. Every other attribute, including
					// type when it is "0", becomes a property. For example, type="0" rowAddr="2"
					// colAddr="3" places the object at row 2, column 3.
					if (objtype == null || objtype.equals("0")) {
						String key;
						int cp=0, rp=0;

						keys = attributeMap.keySet();
						for (Iterator it = keys.iterator(); it.hasNext(); ) {
							key = (String)it.next();
							if (key.equals("colAddr")) {
								cp = Integer.parseInt((String)attributeMap.get(key));
							} else if (key.equals("rowAddr")) {
								rp = Integer.parseInt((String)attributeMap.get(key));
							} else {
								to.setProperty(key, (String)attributeMap.get(key));
							}
						}
						child.setObjectAt(rp, cp, to);

					} else {
						// All attributes, type included, are applied in one call, and placement is
						// left to addObject.
						to.setPropertyAll(attributeMap);
						child.addObject(to);
					}
				}
			}
		}
	}

	public final TemplateGrid getTemplate(String templateName) {
		return (TemplateGrid)templates.get(templateName);
	}

	private Map<String, TemplateGrid> templates = new HashMap<String, TemplateGrid>();
}
