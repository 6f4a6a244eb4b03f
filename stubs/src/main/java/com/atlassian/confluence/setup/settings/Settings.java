package com.atlassian.confluence.setup.settings;

/** Stand-in of the host: the global settings of the site. */
public class Settings {

    private String baseUrl = "http://localhost:8090";
    private String siteTitle = "Confluence";

    public Settings() {
    }

    /** A copy of other. */
    public Settings(Settings other) {
        this.baseUrl = other.baseUrl;
        this.siteTitle = other.siteTitle;
    }

    /** The site's address, without a trailing slash. */
    public String getBaseUrl() {
        return baseUrl;
    }

    public String getSiteTitle() {
        return siteTitle;
    }
}
