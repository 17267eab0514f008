/*
 * Renders one empty text input. Its value and extra attributes come from the bound value and param
 * strings, followed by any informal parameters.
 */
package com.ralsarex.component.jwcs.doc;

import com.ralsarex.component.jwcs.AppComponent;

import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;

/**
 * 问题配置组件
 */
public abstract class ItemConfig extends AppComponent
{
    public abstract String getValue();

    public abstract String getParam();

    protected void renderComponent(IMarkupWriter writer, IRequestCycle cycle)
    {
        // Nothing is written while the form is rewinding.
        if (cycle.isRewinding())
            return;

        String value = this.getValue();
        String param = this.getParam();

        writer.beginEmpty("input");
        writer.attribute("type", "text");
        if (value != null && !"".equals(value))
            writer.attribute("value", value);

        if (param != null && !"".equals(param))
        {
            // For example, "size=10;readonly" yields size="10" and readonly="".
            String[] paramstrs = param.split(";");
            for (int i = 0; i < paramstrs.length; i++)
            {
                String paramstr = paramstrs[i];
                String[] pair = paramstr.split("=");
                // Text after a second '=' is dropped, so "a=b=c" yields a="b".
                writer.attribute(pair[0], pair.length > 1 ? pair[1] : "");
            }
        }
        renderInformalParameters(writer, cycle);
    }
}
