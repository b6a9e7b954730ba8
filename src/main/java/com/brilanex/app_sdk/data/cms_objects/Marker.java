package com.brilanex.app_sdk.data.cms_objects;

import java.io.Serializable;

/**
 * Represents a single marker that is added to the application
 * 
 */
public class Marker implements Serializable
{
	public static final long	serialVersionUID	= 5326201356633753057L;

	/* marker name */
	public String				MarkerName;
	/* marker value */
	public String				MarkerValue;

	@Override
	/**
	 * String representation of the Marker
	 */
	public String toString()
	{
		// Null fields print as "null", so a Marker with neither field set prints "null,null".
		return MarkerName + "," + MarkerValue;
	}

}
