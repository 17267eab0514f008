/*
 * Page class with no members; all of its behaviour comes from AppSafePage and its template.
 */
package com.ralsarex.component.view.adm;

import com.ralsarex.component.AppSafePage;

public abstract class CacheConfig extends AppSafePage
{
}
