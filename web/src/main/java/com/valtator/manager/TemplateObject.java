/*
 * Carries a value of any type together with a map of string properties.
 */
package com.valtator.manager;

import java.util.HashMap;
import java.util.Map;

public class TemplateObject {
  private Map<String, String> mapProperty;
  private Object value;

  public TemplateObject() {
    mapProperty = new HashMap<String, String>();
  }

  /**
   * The property map is copied, so later property changes do not reach the source, but the value
   * object itself is shared.
   */
  public TemplateObject(TemplateObject srcTemplateObject) {
    mapProperty = new HashMap<String, String>(srcTemplateObject.mapProperty);
    value = srcTemplateObject.value;
  }

  public Map<String, String> getPropertyAll() {
    // Returns the live map, so changes made through it alter this object.
    return mapProperty;
  }

  public void setPropertyAll(Map<String, String> srcProperty) {
    // Merges rather than replaces: names that srcProperty lacks are kept, and names it has are
    // overwritten.
    mapProperty.putAll(srcProperty);
  }

  public String getProperty(String name) {
    return mapProperty.get(name);
  }

  public void setProperty(String name, String value) {
    mapProperty.put(name, value);
  }


  public void setValue(Object v) {
    value = v;
  }

  public Object getValue() {
    return value;
  }
}
