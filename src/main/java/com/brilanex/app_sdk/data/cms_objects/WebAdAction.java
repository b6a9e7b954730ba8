/*
 * Serializable action on a web ad page, with type, destination, status, an on-screen frame and
 * free-form parameters.
 */
package com.brilanex.app_sdk.data.cms_objects;

import java.io.Serializable;
import java.util.Map;

public class WebAdAction implements Serializable{

    public String id;
    public String usage;
    public String destination;
    public String actionType;
    public int status;
    public FrameShape frameShape;
    public Map<String, Object> params;
}
