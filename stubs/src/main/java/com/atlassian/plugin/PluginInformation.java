package com.atlassian.plugin;

/** Stand-in of the host: the plugin-info of a plug-in descriptor. */
public class PluginInformation {

    private String version;
    private String description;
    private String vendorName;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Stub lacks the library's getters for description and vendor.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }
}
