/*
 * A template component that, on a normal render, requires an enclosing Body, registers the
 * classpath script /component/query.js with it, and then renders its template; a rewind does
 * nothing.
 */
package com.ralsarex.component.jwcs.query;

import com.ralsarex.component.jwcs.AppTempletComponent;

import org.apache.tapestry.ApplicationRuntimeException;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.Tapestry;
import org.apache.tapestry.html.Body;
import org.apache.tapestry.resource.ClasspathResourceLocation;

public abstract class Query extends AppTempletComponent {

    /**
     * @see org.apache.tapestry.AbstractComponent#renderComponent(org.apache.tapestry.IMarkupWriter,
     *      org.apache.tapestry.IRequestCycle)
     */
    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle) {

        if (cycle.isRewinding()) {
            return;
        }

        Body body = Body.get(cycle);

        // Rendering outside a Body fails with Tapestry's must-be-contained-by-body message naming
        // Query.
        if (body == null) {
            throw new ApplicationRuntimeException(Tapestry.format(
                    "must-be-contained-by-body", "Query"));
        }

        // The script location is resolved through the engine's resource resolver and added to the
        // Body's external scripts.
        body.addExternalScript(new ClasspathResourceLocation(getPage().getEngine().getResourceResolver(), "/component/query.js"));

        super.renderComponent(writer, cycle);
    }

    /**
     * @see org.apache.tapestry.AbstractComponent#cleanupAfterRender(org.apache.tapestry.IRequestCycle)
     */
    protected void cleanupAfterRender(IRequestCycle cycle) {
        super.cleanupAfterRender(cycle);

        if (!cycle.isRewinding()) {}
    }
}
