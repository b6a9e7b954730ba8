/*
 * Serializable web ad content: metadata naming the account, organisation, campaign and content,
 * plus a version, an index page, and pages that each carry their actions.
 */
package com.brilanex.app_sdk.data.cms_objects;

import java.io.Serializable;

public class WebAdPage implements Serializable {

    public MetaData metadata;
    /**
     * Implements Serializable because the outer object holds it as a field, and serializing a
     * non-null instance would otherwise fail.
     */
    public static class MetaData implements Serializable{
        public String accountName;
        public String accountUuid;
        public String campaignGroupName;
        public String contentType;
        public String contentUuid;
        public String orgName;
        public String orgUuid;
        public String contentName;
        public String campaignGroupUuid;
        public String campaignName;
        public String campaignUuid;
        public String campaignExternalId;
    }

    public String version;
    public String indexPage;
    public Page[] pages;

    /**
     * Each page groups its WebAdAction entries, each placed by its own FrameShape.
     */
    public static class Page implements Serializable {
        public String id;
        public String name;
        public String background;
        public com.brilanex.app_sdk.data.cms_objects.WebAdAction[] actions;
    }

}
