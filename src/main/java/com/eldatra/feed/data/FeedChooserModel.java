package com.eldatra.feed.data;

import com.eldatra.common.data.mvc.Model;

/**
 * A FeedChooserModel is an MVC model that is used
 * to hold temporary feed selections.
 */
public class FeedChooserModel extends Model
{

    /**
     * The name of the "repositoryId" property.
     **/
    public static final String PROPERTY_REPOSITORY_ID = "repositoryId";

    /**
     * The name of the "feedId" property.
     **/
    public static final String PROPERTY_FEED_ID = "feedId";

    /**
     * The selected repository's ID.
     **/
    private String m_repositoryId;

    /**
     * The selected feed's ID.
     **/
    private String m_feedId;

    /**
     * Returns the repositoryId property.
     **/
    public String getRepositoryId()
    {
        // Reads the property store, not the m_repositoryId field.
        return (String)super.getPropertyValue(PROPERTY_REPOSITORY_ID);
    }

    /**
     * Sets the repositoryId property.
     *
     * Returns true if the value changed.
     **/
    public boolean setRepositoryId(String newValue)
    {
        // Returns false when the new value matches the current one, so listeners need only react
        // to a true result.
        return super.setPropertyValue(PROPERTY_REPOSITORY_ID, newValue);
    }

    /**
     * Returns the feedId property.
     **/
    public String getFeedId()
    {
        // Reads the property store, not the m_feedId field, in the same way as getRepositoryId.
        return (String)super.getPropertyValue(PROPERTY_FEED_ID);
    }

    /**
     * Sets the feedId property.
     *
     * Returns true if the value changed.
     **/
    public boolean setFeedId(String newValue)
    {
        return super.setPropertyValue(PROPERTY_FEED_ID, newValue);
    }

} //END class FeedChooserModel
