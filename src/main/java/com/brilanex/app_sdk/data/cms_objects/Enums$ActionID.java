package com.brilanex.app_sdk.data.cms_objects;

public enum Enums$ActionID {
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

	private Enums$ActionID(String...action) {
		this.mActionStringArr = action;
	}

	/**
	 * Checks every alias case-insensitively in declaration order, and the first match wins. Null
	 * or unmatched text gives Unknown.
	 */
	public static Enums$ActionID get(String action) {
		Enums$ActionID[] values = values();
		for (Enums$ActionID a : values)
			 for (String i : a.mActionStringArr)
			if (i.equalsIgnoreCase(action))
				return a;
		return Unknown;
	}
}
