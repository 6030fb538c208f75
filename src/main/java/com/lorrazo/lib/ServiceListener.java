/*
 * Declares a package-private listener type that adds no methods to XPSDataListener.
 */
package com.lorrazo.lib;

interface ServiceListener extends XPSDataListener
{
	
}
