/*
 * Holds a grid of template objects sized by column widths and row heights taken from properties,
 * along with other properties as attributes, a flat list of objects and named child grids. The
 * grid is allocated on the first setObjectAt from the widths and heights collected so far, so
 * applyProperties has to run before any object is placed.
 */
package com.valtator.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public final class TemplateGrid {

	protected List<List<TemplateObject>> rows;
	private List<TemplateObject> objects;
	private Map<String, TemplateGrid> children;
	private Map<String, String> attributes = new HashMap<String, String>();

	protected List<Integer> widths = new ArrayList<Integer>();
	protected List<Integer> heights = new ArrayList<Integer>();

	/**
	 * Values of "widths" and "heights" are '|'-separated integers appended to the lists, so
	 * "100|50" adds two columns and repeated calls accumulate. Non-numeric tokens throw
	 * NumberFormatException.
	 */
	public final void applyProperties(Map<String, String> props) {
		String key;
		StringTokenizer st;
		for (Iterator<String> i = props.keySet().iterator(); i.hasNext();) {
			key = i.next();
			if (key.equals("widths")) {
				st = new StringTokenizer(props.get(key), "|");
				while (st.hasMoreTokens()) {
					widths.add(Integer.parseInt(st.nextToken()));
				}
			} else if (key.equals("heights")) {
				st = new StringTokenizer(props.get(key), "|");
				while (st.hasMoreTokens()) {
					heights.add(Integer.parseInt(st.nextToken()));
				}
			} else
				attributes.put(key, props.get(key));
		}
	}

	public final void addObject(TemplateObject object) {
		if (objects == null)
			objects = new ArrayList<TemplateObject>();
		objects.add(object);
	}

	/**
	 * The first call builds heights-by-widths rows filled with nulls, and later size changes do
	 * not resize them. A row or column outside that range throws IndexOutOfBoundsException.
	 */
	public final void setObjectAt(int row, int col, TemplateObject object) {
		if (rows == null) {
			rows = new ArrayList<List<TemplateObject>>();
			List<TemplateObject> rowObj;
			int rowCount = heights.size();
			int colCount = widths.size();
			for (int i = 0; i < rowCount; i++) {
				rowObj = new ArrayList<TemplateObject>();
				for (int j = 0; j < colCount; j++) {
					rowObj.add(null);
				}
				rows.add(rowObj);
			}
		}
		rows.get(row).set(col, object);
	}

	public final void addChild(String name, TemplateGrid child) {
		if (children == null)
			children = new HashMap<String, TemplateGrid>();
		children.put(name, child);
	}

	/**
	 * Returns null when no children have been added or the name is unknown.
	 */
	public final TemplateGrid getChild(String origin) {
		return children == null ? null : children.get(origin);
	}

	public final String getAttribute(String key) {
		return attributes.get(key);
	}

}
