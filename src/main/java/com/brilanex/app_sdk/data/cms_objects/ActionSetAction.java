/*
 * Places one action inside an action set, keeping its order and button geometry as strings that
 * int accessors parse. Each getter returns 0 for text that is not a valid int, such as null or
 * "abc", and also overwrites the field with "0", so later reads parse cleanly. The setters store
 * the decimal text of the value.
 */
package com.brilanex.app_sdk.data.cms_objects;

import java.io.Serializable;
import java.util.Map;

public class ActionSetAction implements Serializable, Comparable<ActionSetAction>
{
	public static final long	serialVersionUID	= -4376608860462389516L;

	/**
	 * Starts at "0", so an unset order parses directly to 0.
	 */
	public String				ActionOrder				= "0";
	public String				ActionSetID;
	public String				ActionID;
	public String				ActionName;
	public int					ActionStatus;

	/**
	 * Geometry is kept as text, so read it through the int getters below rather than parsing these
	 * fields directly.
	 */
	public String				ActionButtonPosX		= "0";
	public String				ActionButtonPosY		= "0";
	public String				ActionButtonWidth		= "0";
	public String				ActionButtonHeight		= "0";
	

	public Map<String, Object>	paramsValues;

	/**
	 * Orders actions by their parsed ActionOrder, so "3" sorts before "10", which plain string
	 * comparison would reverse. ActionSet.getActionSetActions sorts with this ordering, and
	 * parsing may rewrite an unparsable order on either object to "0".
	 */
	@Override
	public int compareTo( ActionSetAction actionSetAction )
	{
		return Integer.valueOf( this.getActionOrder() ).compareTo( actionSetAction.getActionOrder() );
	}

	public int getActionButtonPosX()
	{
		int actionButtonPosX = 0;
		try
		{
			actionButtonPosX = Integer.parseInt( ActionButtonPosX );
		}
		catch ( Exception e )
		{
			// Resets the bad text to "0", so this call returns 0 and the next read parses cleanly.
			ActionButtonPosX = String.valueOf( actionButtonPosX );
		}

		return actionButtonPosX;
	}

	public void setActionButtonPosX( int actionButtonPosX )
	{
		ActionButtonPosX = String.valueOf( actionButtonPosX );
	}

	public int getActionButtonPosY()
	{
		int actionButtonPosY = 0;
		try
		{
			actionButtonPosY = Integer.parseInt( ActionButtonPosY );
		}
		catch ( Exception e )
		{
			ActionButtonPosY = String.valueOf( actionButtonPosY );
		}

		return actionButtonPosY;
	}

	public void setActionButtonPosY( int actionButtonPosY )
	{
		ActionButtonPosY = String.valueOf( actionButtonPosY );
	}

	public int getActionButtonWidth()
	{
		int actionButtonWidth = 0;
		try
		{
			actionButtonWidth = Integer.parseInt( ActionButtonWidth );
		}
		catch ( Exception e )
		{
			ActionButtonWidth = String.valueOf( actionButtonWidth );
		}

		return actionButtonWidth;
	}

	public void setActionButtonWidth( int buttonWidth )
	{
		ActionButtonWidth = String.valueOf( buttonWidth );
	}

	public int getActionButtonHeight()
	{
		int actionButtonHeight = 0;
		try
		{
			actionButtonHeight = Integer.parseInt( ActionButtonHeight );
		}
		catch ( Exception e )
		{
			ActionButtonHeight = String.valueOf( actionButtonHeight );
		}

		return actionButtonHeight;
	}

	public void setActionButtonHeight( int actionButtonHeight )
	{
		ActionButtonHeight = String.valueOf( actionButtonHeight );
	}

	public int getActionOrder()
	{
		int actionOrder = 0;
		try
		{
			actionOrder = Integer.parseInt( ActionOrder );
		}
		catch ( Exception e )
		{
			ActionOrder = String.valueOf( actionOrder );
		}

		return actionOrder;
	}

	public void setActionOrder( int actionOrder )
	{
		ActionOrder = String.valueOf( actionOrder );
	}

}
