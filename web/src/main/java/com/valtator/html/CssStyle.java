package com.valtator.html;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class CssStyle
{
  public String selector;

  public HashMap<String, String> properties;

  public CssStyle( String s)
  {
    selector = s;
    properties = new HashMap<String, String>();
  }

  /**
   * Each property becomes "key:value; " in HashMap iteration order, not insertion order. For
   * example, {color=red} gives "color:red; ", and an empty map gives "".
   */
  public final String render()
  {
  	String  key, value;
  	
  	Map.Entry entry;

    StringBuffer sb = new StringBuffer();
    
    Set  set = properties.entrySet();
    
    Iterator it =  set.iterator();
    
    while (it.hasNext()) {
        entry = (Map.Entry)it.next();

        key = (String)entry.getKey();

        value = (String)entry.getValue();

        sb.append(String.format("%s:%s; ", key, value));
    }

    return sb.toString();
  }

}
