/*
 * A named group of InterObjects that keeps the bounding rectangle of everything added. Each
 * addObject call widens the bounds to include the new object. Lookups by name scan from the most
 * recently added object. Before the first addObject the list is null, so getObject and remove need
 * at least one prior add.
 */
package com.valtator.manager;

import java.util.ArrayList;
import java.util.List;

public class AIFrame {
    private String name;
    private List<InterObject> objects = null;
    /**
     * Bounds stay 0 until the first add copies that object's edges. Taking min and max against 0
     * instead would stretch a frame away from the origin toward it.
     */
    private int top = 0;
    private int left = 0;
    private int right = 0;
    private int bottom = 0;

    public AIFrame(String aName) {
        name = aName;
    }

    public String getName() {
        return name;
    }

    public int getTop() {
        return top;
    }

    public int getBottom() {
        return bottom;
    }

    public int getLeft() {
        return left;
    }

    public int getRight() {
        return right;
    }

    public void addObject(InterObject aObject) {
        if (objects == null) {
            objects = new ArrayList<InterObject>();
            objects.add(aObject);
            top = aObject.getTop();
            bottom = aObject.getBottom();
            left = aObject.getLeft();
            right = aObject.getRight();

            return;
        }

        objects.add(aObject);

        int temp = 0;
        temp = aObject.getLeft();

        if (left > temp) {
            left = temp;
        }

        temp = aObject.getTop();

        if (top > temp) {
            top = temp;
        }

        temp = aObject.getRight();

        if (right < temp) {
            right = temp;
        }

        temp = aObject.getBottom();

        if (bottom < temp) {
            bottom = temp;
        }
    }

    /**
     * Scanning backward means the last-added object wins when names repeat. The hash comparison
     * cheaply skips most mismatches before equals() confirms a match.
     */
    public InterObject getObject(String aObjectName) {
        int size = objects.size();
        InterObject tmpObj = null;
        String name = "";

        for (int i = size - 1; i >= 0; --i) {
            tmpObj = objects.get(i);
            name = tmpObj.getObjectName();

            if (name.hashCode() == aObjectName.hashCode()) {
                if (name.equals(aObjectName)) {
                    return tmpObj;
                }
            } else {
                continue;
            }
        }

        return null;
    }

    /**
     * Returns the internal list itself, or null before any object was added.
     */
    public List<InterObject> getAll() {
        return objects;
    }

    /**
     * Bounds are not recalculated, so they still cover a removed object.
     */
    public boolean remove(InterObject aObject) {
        return objects.remove(aObject);
    }
}
