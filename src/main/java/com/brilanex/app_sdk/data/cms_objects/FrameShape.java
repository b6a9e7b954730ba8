/*
 * Rectangle given by x and y position plus width and height.
 */
package com.brilanex.app_sdk.data.cms_objects;

import java.io.Serializable;

public class FrameShape implements Serializable
{
	public double x;
	public double y;
	public double width;
	public double height;
}
