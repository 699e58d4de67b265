/*
 * Builds a tree of LayoutElement objects from an AIXmlStruct with three levels of nesting: each
 * root child becomes a section, each section child a subsection, and each subsection child named
 * TemplateObject becomes a TemplateObject. Sections are stored here under their name attribute,
 * and each subsection is attached to its section as a child under its own name. A TemplateObject
 * whose type is missing or "0" goes into its subsection's grid at rowAddr and colAddr, and any
 * other type is appended to the subsection's free list. Call load before getSection, which only
 * reads the map.
 */
package com.valtator.manager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Parses <code>AIXmlStruct</code> existing in memory into <code>LayoutElement</code> objects.
 */
public final class TemplateLoader {

    /**
     * Sections keyed by their name attribute; a later section with the same name replaces the
     * earlier one.
     */
    private Map<String, LayoutElement> sections;

    public TemplateLoader() {
        this.sections = new HashMap<String, LayoutElement>();
    }

    public final void load(final AIXmlStruct xmlDom) {

        final int sectionLength = xmlDom.getChildElementSize();
        for (int sectipnIdx = 0; sectipnIdx < sectionLength; sectipnIdx++) {
            final AIXmlStruct sectionPiece = xmlDom.getChildElement(sectipnIdx);
            final Map<String, String> sectionAttr = sectionPiece.getAttribute();
            final String sectionName = sectionAttr.remove("name");
            final LayoutElement s = new LayoutElement();
            s.applyAttributes(sectionPiece.getAttribute());
            this.sections.put(sectionName, s);

            final int subsectionLength = sectionPiece.getChildElementSize();
            for (int subsectipnIdx = 0; subsectipnIdx < subsectionLength; subsectipnIdx++) {
                final AIXmlStruct subSectionPiece = sectionPiece.getChildElement(subsectipnIdx);
                final Map<String, String> subsectionAttr = subSectionPiece.getAttribute();
                final String subsectionName = subsectionAttr.remove("name");
                final LayoutElement ss = new LayoutElement();
                ss.applyAttributes(subsectionAttr);
                s.addChild(subsectionName, ss);

                final int templateObjectLength = subSectionPiece.getChildElementSize();
                for (int templateObjectIdx = 0; templateObjectIdx < templateObjectLength; templateObjectIdx++) {
                    final AIXmlStruct templateObjectPiece = subSectionPiece.getChildElement(templateObjectIdx);
                    final String name = templateObjectPiece.getElementName();
                    // Children with any other element name are skipped without error.
                    if (name.equals("TemplateObject")) {
                        final TemplateObject obj = new TemplateObject();
                        final Map<String, String> templateObjectAttr = templateObjectPiece.getAttribute();
                        final String type = templateObjectAttr.get("type");
                        final String value = templateObjectPiece.getElementData();
                        // Empty element data leaves the object's value unset.
                        if (value.length() != 0) {
                            obj.setValue(value);
                        }
                        // Grid placement: rowAddr and colAddr default to 0 when absent and must
                        // parse as ints, and every other attribute, including type when it is "0",
                        // becomes a property. Example: with subsection heights "20|20" and widths
                        // "50", rowAddr 1 and colAddr 0 fills the second row's only cell, while
                        // colAddr 1 throws.
                        if (type == null || type.equals("0")) {
                            int rowAddr = 0;
                            int colAddr = 0;
                            for (final Iterator<String> iter = templateObjectAttr.keySet().iterator(); iter.hasNext(); ) {
                                String item;
                                if ((item = iter.next()).equals("colAddr")) {
                                    colAddr = Integer.parseInt(templateObjectAttr.get(item));
                                } else if (item.equals("rowAddr")) {
                                    rowAddr = Integer.parseInt(templateObjectAttr.get(item));
                                } else {
                                    obj.setProperty(item, templateObjectAttr.get(item));
                                }
                            }
                            ss.setObject(rowAddr, colAddr, obj);
                        } else {
                            // Any other type keeps all attributes, coordinates included, as
                            // properties and is not placed in the grid.
                            obj.setPropertyAll(templateObjectAttr);
                            ss.addObject(obj);
                        }

                    }
                }
            }

        }
    }

    /**
     * Returns null for a name that was never loaded.
     */
    public final LayoutElement getSection(final String id) {
        return this.sections.get(id);
    }
}
