/*
 * A metadata entry type for transformations, adding nothing to inherited repository metadata.
 */
package com.eldatra.xmltransformer.persistencetransition;

import com.eldatra.repository.data.RepositoryItemMetadata;

public class TransformationMetadata extends RepositoryItemMetadata
{
}
