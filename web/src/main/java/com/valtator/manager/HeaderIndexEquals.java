/*
 * Returns Boolean true when both CrossTCell arguments have equal headerIndex strings; an argument
 * of any other type fails the cast.
 */
package com.valtator.manager;

public final class HeaderIndexEquals implements BinaryFunctor
{
    public final Object operator( Object vs1, Object vs2 )
    {
        CrossTCell me  = (CrossTCell)vs1;
        CrossTCell you = (CrossTCell)vs2;

        return me.headerIndex.equals( you.headerIndex );
    }
}
