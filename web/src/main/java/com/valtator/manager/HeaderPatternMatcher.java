/*
 * Tests whether a cell's headerIndex, split by AIFunction.tokenizer at CrossTable.DEPTH_DELIMITER,
 * matches a pattern list part by part, and returns the answer as a Boolean.
 */
package com.valtator.manager;

import java.util.ArrayList;
import java.util.List;

public final class HeaderPatternMatcher implements BinaryFunctor
{
    public final Object operator( Object vs1, Object vs2 )
    {
        CrossTCell h1 = (CrossTCell)vs1;
        List       h2 = (List)vs2;

        CrossTCell me = h1;
        List        p = h2;

        List headerIndex = new ArrayList();

        AIFunction.tokenizer(me.headerIndex
            , 0, me.headerIndex.length()
            , headerIndex
            , CrossTable.DEPTH_DELIMITER, "", "", "", "", false);

        // A part count that differs from the pattern length fails at once, so a pattern never
        // matches a shorter or deeper header.
        if( headerIndex.size() != p.size() ) return false;

        // a null pattern entry matches any header part
        for(int i=0; i<p.size(); i++)
        {
            if( p.get(i) != null )
            {
                // Parts are compared with String equals, so they must match exactly; for example,
                // parts [A, B] match pattern [null, B] but not [A, C].
                if( !((String)p.get(i)).equals((String)headerIndex.get(i)) )
                {
                    return false;
                }
            }
        }

        return true;
    }
}
