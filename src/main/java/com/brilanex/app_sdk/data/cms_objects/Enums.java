/*
 * Turns codes from content data into enum constants. ActionID.get matches a string against each
 * constant's aliases, ignoring case, and the int-based get methods treat the number as a
 * declaration index, with a fallback for out-of-range values.
 */
package com.brilanex.app_sdk.data.cms_objects;

public final class Enums
{
	public enum ActionID {
		Unknown(),
		Phone("1", "PHONE"),
		WWW_Link("2", "URL"),
		NavigateToAddress("3", "NAVIGATE"),
		AddToCalendar("4", "ADD_TO_CALENDAR"),
		LoadActionSet("5"),
		GoBackToPreviousInteractiveAd("6"),
		PushPage("PUSH_PAGE"),
		PopPage("POP_PAGE"),
		ReturnToCamera("7", "CLOSE_AD", "CLOSE"),
		ConditionalIAD("8"),
		mediaURL("9"),
		AddContact("10", "SAVE_CONTACT"),
		Data("DATA"),
		CONTENT_LOAD("CONTENT_LOAD");

		public String[] mActionStringArr;

		private ActionID(String... action) {
			this.mActionStringArr = action;
		}

		/**
		 * Constants are checked in declaration order and the first alias match wins, so "close"
		 * gives ReturnToCamera. Unknown has no aliases, and a null action matches nothing, so both
		 * end at Unknown.
		 */
		public static ActionID get(String action) {
			for (ActionID a : values())
				for (String alias : a.mActionStringArr)
					if (alias.equalsIgnoreCase(action))
						return a;
			return Unknown;
		}
	}

	public enum ActionSetType
	{
		Unknown, InteractiveAd, ActionsSequence, ActionMenu;

		/**
		 * Reordering the constants changes what stored numbers mean: get(2) is ActionsSequence,
		 * while get(4) or get(-1) is Unknown.
		 */
		public static ActionSetType get( int ordinal )
		{
			ActionSetType[] values = values();
			if ( ordinal >= 0 && ordinal < values.length )
			{
				return values[ordinal];
			}
			return Unknown;
		}
	}

	public enum BrilanexMeMarkerContentType
	{
		Link, Photo, iAd, BusinessCard;

		/**
		 * An out-of-range value falls back to Photo, not to the first constant.
		 */
		public static BrilanexMeMarkerContentType get( int ordinal )
		{
			BrilanexMeMarkerContentType[] values = values();
			if ( ordinal >= 0 && ordinal < values.length )
			{
				return values[ordinal];
			}
			return Photo;
		}
	}

	public enum ParameterTypes
	{
		Unknown, 
		Phone, 
		URL, 
		Address, 
		CalendarEventTitle, 
		CalendarAddress, 
		ActionSetID;

		public static ParameterTypes get( int ordinal )
		{
			ParameterTypes[] values = values();
			if ( ordinal >= 0 && ordinal < values.length )
			{
				return values[ordinal];
			}
			return Unknown;
		}

	}
}
