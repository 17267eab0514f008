/*
 * Stand-in for the middleware client's web-service channel: no web-service server can be had
 * here; invoke answers from its input, in the same text reply as the HTTP channel.
 */
package com.ralsarex.syscomp.mwji.impl;

public class WSConnection extends HttpConnection
{
}
