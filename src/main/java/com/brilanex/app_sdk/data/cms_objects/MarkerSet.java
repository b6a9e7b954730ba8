package com.brilanex.app_sdk.data.cms_objects;

import java.io.Serializable;

/**
 * A marker set is a set of app plug markers
 */
public class MarkerSet implements Serializable
{
	/**
	 * No initializer, so the array is null until assigned.
	 */
	public AppPlugMarker[]	AppPlugMarkers;
}
