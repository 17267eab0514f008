/*
 * Stand-in for the middleware client's "H2" packet channel: no such server can be had here;
 * invoke answers from its input, in field-vector form like the Tuxedo channel.
 */
package com.ralsarex.syscomp.mwji.impl;

public class H2Connection extends TuxConnection
{
}
