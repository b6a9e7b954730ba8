/*
 * Serializable contact details (ID, names, phone, email, company, website), all kept as strings.
 */
package com.brilanex.app_sdk.data.cms_objects;

import java.io.Serializable;

public class PersonalInfo implements Serializable
{
	public String	PersonalInfoID;
	public String	FirstName;
	public String	LastName;
	public String	Phone;
	public String	EMail;
	public String	Company;
	public String	Website;
}
