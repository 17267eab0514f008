/*
 * Renders the inherited template only during a normal render pass, and hands any exception thrown
 * while rendering to the shared error handler instead of propagating it.
 */
package com.ralsarex.component.jwcs.troop;

import com.ralsarex.component.jwcs.AppTempletComponent;

import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;

public abstract class Troop extends AppTempletComponent
{

    public Troop()
    {
    }

    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle)
    {
        // On a Tapestry rewind, no markup is written, so the template is skipped entirely.
        if(cycle.isRewinding())
            return;
        try
        {
            super.renderComponent(writer, cycle);
        }
        catch(Exception e)
        {
            common.error(e);
        }
    }
}
