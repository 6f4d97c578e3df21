package com.eldatra.repository.data;

public enum InformationTypeEnum
{
	ALL,		// node, relative key part, id, metadataset
	/**
	 * This information needs no filesystem access.
	 */
	ID_ONLY		// relative key part & id only (requires no filesystem access)
}
