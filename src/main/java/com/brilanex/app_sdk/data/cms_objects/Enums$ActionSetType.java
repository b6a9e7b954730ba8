package com.brilanex.app_sdk.data.cms_objects;

public enum Enums$ActionSetType
{
	Unknown, InteractiveAd, ActionsSequence, ActionMenu;

	public static Enums$ActionSetType get( int ordinal )
	{
		Enums$ActionSetType[] values = values();
		// The int maps by position, for example 2 gives ActionsSequence; 7 gives Unknown.
		if ( ordinal >= 0 && ordinal < values.length )
		{
			return values[ordinal];
		}
		return Unknown;
	}
}
