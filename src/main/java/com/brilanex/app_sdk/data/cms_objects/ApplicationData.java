/*
 * Serializable application record: its ID and token, marker sets keyed by string, and raw text
 * defaulting to empty.
 */
package com.brilanex.app_sdk.data.cms_objects;

import java.io.Serializable;
import java.util.HashMap;

public class ApplicationData implements Serializable
{
	public static final long		serialVersionUID	= -1353632635909655385L;

	public String					ApplicationID;
	public String					ApplicationToken;
	public HashMap<String, MarkerSet>	AppMarkersSet;
	public String					RawData				= "";
}
