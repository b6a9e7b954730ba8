/*
 * Serializable record of one action: its ID, name, identifier and an integer status code.
 */
package com.brilanex.app_sdk.data.cms_objects;

import java.io.Serializable;

public class Action implements Serializable
{
	public static final long	serialVersionUID	= -1779354021636896466L;
	
	public String				ActionID;
	public String				ActionName;
	public String				ActionIdentifier;
	public int					ActionStatus;
}
