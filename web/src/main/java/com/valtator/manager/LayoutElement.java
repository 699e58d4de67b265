/*
 * Models one node of a layout: column widths and row heights parsed from attributes, a lazily
 * built grid of TemplateObject cells sized by them, a free list of further objects, named child
 * elements and the remaining string attributes. applyAttributes must run before the first
 * setObject, because the grid takes its row and column counts from heights and widths at that
 * moment and is never resized.
 */
package com.valtator.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Represents an element of the layout.
 */
public final class LayoutElement {

    /**
     * Rows of columns; null until the first setObject, then heights.size() rows of widths.size()
     * null slots.
     */
    protected List<List<TemplateObject>> cells;
    protected List<Integer> widths, heights;
    private List<TemplateObject> objects;
    private Map<String, LayoutElement> children;
    private Map<String, String> attributes = new HashMap();

    public LayoutElement() {
        this.widths = new ArrayList<Integer>();
        this.heights = new ArrayList<Integer>();
    }

    public final void applyAttributes(final Map<String, String> attr) {
        for (final Iterator<String> iter = attr.keySet().iterator(); iter.hasNext(); ) {
            String item;
            if ((item = iter.next()).equals("widths")) {
                // Pipe-separated ints are appended, so "10|20|30" adds 10, 20 and 30;
                // StringTokenizer drops empty tokens, and a non-numeric token throws
                // NumberFormatException.
                final StringTokenizer strTok = new StringTokenizer(attr.get(item), "|");
                while (strTok.hasMoreTokens()) {
                    widths.add(Integer.parseInt(strTok.nextToken()));
                }
            } else if (item.equals("heights")) {
                final StringTokenizer strTok = new StringTokenizer(attr.get(item), "|");
                while (strTok.hasMoreTokens()) {
                    heights.add(Integer.parseInt(strTok.nextToken()));
                }
            } else {
                // Every other key is kept as a plain attribute, and a repeated key keeps the last
                // value.
                attributes.put(item, attr.get(item));
            }
        }
    }

    public final void addObject(final TemplateObject obj) {
        if (objects == null) {
            objects = new ArrayList<TemplateObject>();
        }
        objects.add(obj);
    }

    public final void setObject(final int rowAddr, final int colAddr, final TemplateObject obj) {
        if (cells == null) {
            cells = new ArrayList<List<TemplateObject>>();
            final int width = widths.size();
            final int height = heights.size();

            for (int rowIdx = 0; rowIdx < height; rowIdx++) {
                final List<TemplateObject> row = new ArrayList<TemplateObject>();
                for (int colIdx = 0; colIdx < width; colIdx++) {
                    row.add(null);
                }
                cells.add(row);
            }
        }

        // Addresses are zero-based and must fall inside the grid: a 2-row, 3-column grid accepts
        // rowAddr 0..1 and colAddr 0..2, and anything else throws IndexOutOfBoundsException.
        cells.get(rowAddr).set(colAddr, obj);
    }

    public final void addChild(final String name, final LayoutElement child) {
        if (children == null) {
            children = new HashMap<String, LayoutElement>();
        }
        children.put(name, child);
    }

    public final LayoutElement getChild(final String name) {
        if (children == null) {
            return null;
        } else {
            return children.get(name);
        }
    }

    public final String getAttribute(final String name) {
        return attributes.get(name);
    }
}
