package com.brilanex.app_sdk.data.cms_objects;

public enum Enums$ParameterTypes
{
	Unknown, 
	Phone, 
	URL, 
	Address, 
	CalendarEventTitle, 
	CalendarAddress, 
	ActionSetID;

	/**
	 * The int maps by position; out-of-range values such as -1 give Unknown.
	 */
	public static Enums$ParameterTypes get( int ordinal )
	{
		Enums$ParameterTypes[] values = values();
		if ( ordinal >= 0 && ordinal < values.length )
		{
			return values[ordinal];
		}
		return Unknown;
	}

}
