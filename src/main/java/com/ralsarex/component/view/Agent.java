/*
 * Adds an abstract Redirect subtype that declares no members of its own.
 */
package com.ralsarex.component.view;

public abstract class Agent extends Redirect
{

}
