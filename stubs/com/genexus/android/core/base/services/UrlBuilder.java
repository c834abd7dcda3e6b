// Stand-in for the host runtime's URL builder: every URL is derived from the services root (see README).
package com.genexus.android.core.base.services;

public class UrlBuilder {
    public final String rootUrl;

    public UrlBuilder(String rootUrl) { this.rootUrl = rootUrl.replaceAll("/+$", ""); }

    public String getApplicationsUrl() { return rootUrl + "/apps"; }
    public String getMetadataVersionUrl() { return rootUrl + "/version"; }
    public String getApplicationMetadataUrl(String appEntry) { return rootUrl + "/metadata/" + appEntry + ".zip"; }
}
