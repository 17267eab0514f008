package com.ralsarex.component;

import org.apache.tapestry.event.PageEvent;

/**
 * Replaces the parent's checks with only logging and recording the start time.
 */
public abstract class AppSysSafePage extends AppSysPage
{
  @Override
  public void pageValidate(PageEvent event)
  {
    this.log.debug(getPageName() + " validate...");
    setUseTime(System.currentTimeMillis());
  }
}
