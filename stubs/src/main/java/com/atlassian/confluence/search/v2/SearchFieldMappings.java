package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.plugins.index.api.mapping.StringFieldMapping;

/**
 * Stand-in of the host: the names of the search index fields.
 */
public final class SearchFieldMappings {

    public static final StringFieldMapping LABEL = new StringFieldMapping("label");

    private SearchFieldMappings() {
    }
}
