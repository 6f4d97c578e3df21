package com.eldatra.feed.data;

import com.eldatra.repository.data.RepositoryItemMetadata;

/**
 * The metadata of a Feed.
 **/
public class FeedMetadata extends RepositoryItemMetadata
{
    // For now, a FeedMetadata object is exactly the same as a
    // RepositoryItemMetadata object.
} //END class FeedMetadata
