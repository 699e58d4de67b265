/*
 * Holds a gradient as a type code plus start and end int colors, with a copy constructor and value
 * equality over all three fields.
 */
package com.valtator.manager;

public class AIGradient  {

 int type;
 int startColor;
 int endColor;

 /**
  * Colors start at -1 and type at 0; equals compares type and both colors.
  */
 AIGradient () {
   type = 0;
   startColor = -1;
   endColor   = -1;
 }

 public AIGradient (AIGradient org) {
    type       = org.type;
    startColor = org.startColor;
    endColor   = org.endColor;
 }


 public boolean  equals (Object obj) {
   if (this == obj)
     return true;

   if (obj instanceof AIGradient) {
      AIGradient  temp;
      temp = (AIGradient) obj;
      if (type == temp.type && startColor == temp.startColor && endColor == temp.endColor)
		  return true;
	   else
		   return false;
   }
   return false;
 }

 /**
  * Combines exactly the fields equals compares, so equal gradients hash alike; the defaults give
  * 31 * (31*0 - 1) - 1 = -32, and overflow simply wraps.
  */
 public int hashCode () {
   return 31 * (31 * type + startColor) + endColor;
 }
}
