/*
 * Declares another memberless abstract Redirect subtype that only concrete subclasses can
 * instantiate.
 */
package com.ralsarex.component.view;

public abstract class Timeout extends Redirect
{

}
