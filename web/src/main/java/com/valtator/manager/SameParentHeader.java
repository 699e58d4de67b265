/*
 * Decides whether two cells share a parent header, meaning their headerIndex strings are equal up
 * to the last CrossTable.DEPTH_DELIMITER.
 */
package com.valtator.manager;

public final class SameParentHeader implements BinaryFunctor
{
    public static Boolean isSameParent( CrossTCell me, CrossTCell you )
    {
        // For a headerIndex without the delimiter, lastIndexOf returns -1, and substring(0, -1)
        // throws StringIndexOutOfBoundsException.
        String p1 = me.headerIndex.substring(
            0, me.headerIndex.lastIndexOf(CrossTable.DEPTH_DELIMITER) );

        String p2 = you.headerIndex.substring(
            0, you.headerIndex.lastIndexOf(CrossTable.DEPTH_DELIMITER) );

        if( p1.equals( p2 ) )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public final Object operator( Object vs1, Object vs2 )
    {
        return SameParentHeader.isSameParent( (CrossTCell)vs1, (CrossTCell)vs2 );
    }
}
