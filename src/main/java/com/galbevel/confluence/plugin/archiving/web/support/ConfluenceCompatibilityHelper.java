/*
 * Builds Confluence search objects and reads search field names in a way that copes with different
 * host API versions. createContentSearch first calls the four-argument ContentSearch constructor
 * directly. If the running host lacks that constructor, it falls back through reflection to the
 * five-argument form and passes a null filter. Reflective failures are rethrown as
 * RuntimeException.
 */
package com.galbevel.confluence.plugin.archiving.web.support;

import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.SearchFieldMappings;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchSort;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ConfluenceCompatibilityHelper
{
    public static ISearch createContentSearch(SearchQuery query, SearchSort sort, int offset, int limit)
    {
        try
        {
            // NoSuchMethodError is a linkage error. It is thrown at call time when the compiled
            // constructor is absent at runtime, so it needs its own catch apart from the
            // reflective exceptions below.
            try
            {
                // ContentSearch(SearchQuery query, SearchSort sort, int offset, int limit)
                return new ContentSearch(query, sort, offset, limit);
            }
            catch (NoSuchMethodError ignored)
            {
                // Older constructor: ContentSearch(SearchQuery query, SearchSort sort, SearchFilter searchFilter, int offset, int limit)
                Constructor<ContentSearch> contentSearchConstructor = ContentSearch.class.getConstructor(SearchQuery.class, SearchSort.class, Class.forName("com.atlassian.confluence.search.v2.SearchFilter"), int.class, int.class);
                // The filter is passed as null, which mirrors the four-argument call that takes no
                // filter.
                return contentSearchConstructor.newInstance(query, sort, null, offset, limit);
            }
        }
        catch (NoSuchMethodException | ClassNotFoundException | InstantiationException | IllegalAccessException | InvocationTargetException ex)
        {
            throw new RuntimeException("Failed to instantiate ContentSearch", ex);
        }
    }

    public static String getLabelConstantName()
    {
        try
        {
            return SearchFieldMappings.LABEL.getName();
        }
        catch (NoClassDefFoundError | NoSuchFieldError e)
        {
            // It should no longer reach this code
            throw new IllegalStateException("Execution should not reach this code", e);
        }
    }
}
