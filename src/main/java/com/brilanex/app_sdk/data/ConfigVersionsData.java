/*
 * Serializable holder of a file-name list and string account properties, both starting empty
 * rather than null.
 */
package com.brilanex.app_sdk.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ConfigVersionsData implements Serializable
{
	public static final long serialVersionUID = -8006214310745235974L;
	public String[]            filesList         = {};
	public Map<String, String> accountProperties = new HashMap<>();
}
