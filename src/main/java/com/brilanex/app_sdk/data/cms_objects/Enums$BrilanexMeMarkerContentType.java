package com.brilanex.app_sdk.data.cms_objects;

public enum Enums$BrilanexMeMarkerContentType
{
	Link, Photo, iAd, BusinessCard;

	public static Enums$BrilanexMeMarkerContentType get( int ordinal )
	{
		Enums$BrilanexMeMarkerContentType[] values = values();
		if ( ordinal >= 0 && ordinal < values.length )
		{
			return values[ordinal];
		}
		// Out-of-range values fall back to Photo, not to the first constant, Link.
		return Photo;
	}
}
