/*
 * Page with no logic of its own; when the request is not a form rewind, it only logs that
 * rendering began.
 */
package com.ralsarex.component.view;

import com.ralsarex.component.AppSafePage;

import org.apache.tapestry.event.PageEvent;

public abstract class Redirect extends AppSafePage
{
	public void pageBeginRender(PageEvent event)
	{
		if (!getRequestCycle().isRewinding())
		{
			log.debug(getPageName() + " render...");
		}
	}
}
