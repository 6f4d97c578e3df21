package com.eldatra.theseus.data;

import com.eldatra.repository.data.RepositoryItemMetadata;

/**
 * Defines a TheseusPlanMetadata object.
 *
 */
public class TheseusPlanMetadata
    extends RepositoryItemMetadata
{
}
