package com.brilanex.app_sdk.data.cms_objects;

import com.brilanex.app_sdk.loggers.Log;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

public class ActionSet implements Serializable
{
	public static final long	serialVersionUID	= 3217545837804961927L;
	public static final String	TAG					= "ActionSet";

	public String				ActionSetID;
	public String				ActionSetName;
	public String				ActionSetImage;

	/**
	 * Possible values for ActionSetType in integer Unknown = 0, InteractiveAd = 1, ActionsSequence = 2, ActionMenu = 3
	 * 
	 */
	public int					ActionSetType;
	public int					ActionSetStatus;
	public int					ActionSetOrder;

	public ActionSetAction[]	ActionSetActions	= null;
	
	/**
	 * Becomes true only after a successful sort and never resets, so later changes to
	 * ActionSetActions are not sorted again.
	 */
	public boolean mIsSortedActionSetAction = false;

	/**
	 * Please use {@link #getActionSetActions()} when you want to access the set actions - because the order is Very
	 * important!
	 * 
	 * @return - the Sorted actions.
	 */
	public ActionSetAction[] getActionSetActions()
	{

		if ( !mIsSortedActionSetAction ) // make sure that the order is valid
		{
			// A null array is logged and returned as null; the flag stays false, so a later call
			// tries again.
			if ( ActionSetActions == null ) {
				Log.error(TAG, "getActionSetActions() Error: ActionSetActions == null");
			} else {
				// Sorts the field in place by each action's numeric order. Object sorting is
				// stable, so actions with equal order keep their array order.
				Arrays.sort(ActionSetActions, new Comparator<ActionSetAction>()
					{
						@Override
						public int compare(ActionSetAction actionSetActionFirst, ActionSetAction actionSetActionSecond) {
							return actionSetActionFirst.compareTo(actionSetActionSecond);
						}
	
					});
				mIsSortedActionSetAction = true;
			}
		}

		return ActionSetActions;
	}
	
}
