package com.brilanex.app_sdk.data.cms_objects;

import java.io.Serializable;

public class AppPlugMarker implements Serializable
{

public static final String	TAG	= "AppPlugMarker";

public String			AppPlugMarkerID;
public String			MarkerID;
public String			MarkerName;

public String			IsDemoMarker;
public String			RawData;

public String			VoucherCode;

public int				AppPlugMarkerStatus;
public int				PlugID;

public ActionSet[] ActionSets;
public Marker marker;
public PersonalInfo personalInfo;

	/**
	 * Shallow copy: ActionSets and marker are shared with other, not cloned. personalInfo is left
	 * unchanged.
	 */
	public void copy(AppPlugMarker other) {
		AppPlugMarkerID = other.AppPlugMarkerID;
		AppPlugMarkerStatus = other.AppPlugMarkerStatus;
		PlugID = other.PlugID;
		MarkerID = other.MarkerID;
		MarkerName = other.MarkerName;
		marker = other.marker;
		ActionSets = other.ActionSets;
		VoucherCode = other.VoucherCode;
		IsDemoMarker = other.IsDemoMarker;
		RawData = other.RawData;
	}

	/**
	 * Takes an AppPlugMarker, so it overloads rather than overrides Object.equals; hash-based
	 * collections never call it. Needs a non-null AppPlugMarkerID on this object.
	 */
	public boolean equals(AppPlugMarker other) {
		return AppPlugMarkerID.equals(other.AppPlugMarkerID);
	}

	/**
	 * Returns the marker value, or sixteen zeros when there is none.
	 *
	 * @return MarkerID
	 */
	public String getMarkerID16() {
		return (marker != null && marker.MarkerValue != null) ? marker.MarkerValue : "0000000000000000";
	}

	/**
	 * Is the Marker a 'Brilanex Me' marker?
     * Checks if MarkerName starts with "brilanex.me", ignoring case
	 */
	public boolean isBrilanexMeMarker()
	{
		return MarkerName != null && MarkerName.toLowerCase().startsWith("brilanex.me");
	}

	/**
	 * Gets the action set by it's ID.
	 * 
	 * @param id
	 *            the id
	 * @return the action set by the requested action set id.
	 */
	public ActionSet getActionSetByID( String id )
	{
		ActionSet currActionSet;
		// A null id returns null. Otherwise ActionSets must be non-null and each set needs a
		// non-null ActionSetID.
		if ( id != null )
		{
			for ( int k = 0; k < ActionSets.length; k++ )
			{
				currActionSet = ActionSets[k];
				if ( currActionSet.ActionSetID.equals( id ) )
				{
					return currActionSet;
				}
			}
		}
		return null;
	}

	/**
	 * Gets the action set by order.
	 * 
	 * @param order
	 *            the order
	 * @return the action set by order
	 */
	public ActionSet getActionSetByOrder( int order )
	{

		if ( ActionSets == null || ActionSets.length == 0 )
			return null;

		ActionSet currActionSet;
		for ( int k = 0; k < ActionSets.length; k++ )
		{
			currActionSet = ActionSets[k];
			if ( currActionSet.ActionSetOrder == order )
			{
				return currActionSet;
			}
		}
		// No match falls back to the first set. The result is null only when there are no sets.
		return ActionSets[0];
	}
}
