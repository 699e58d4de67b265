/*
 * Returns Boolean true when two CrossTCell arguments have equal getObjectText results, compared
 * with equals called on the first one's text.
 */
package com.valtator.manager;

public final class ObjectTextEquals implements BinaryFunctor
{
    public final Object operator( Object vs1, Object vs2 )
    {
            CrossTCell me  = (CrossTCell)vs1;
            CrossTCell you = (CrossTCell)vs2;

            return me.getObjectText().equals( you.getObjectText() );
    }
}
