package com.eldatra.wrap.agent.repository;

import com.eldatra.common.data.hierarchy.HierarchicalId;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Set;

import org.w3c.dom.Document;

public interface Repository {

	// XML names used in hierarchy documents.
	public static final String ROOT_NODE_XML_NODE_NAME = "RootNode";
	public static final String INTERNAL_NODE_XML_NODE_NAME = "InternalNode";
	/**
	 * Capital H, unlike DefaultHierarchyFactory's "hierarchicalId" attribute name; the two strings
	 * do not match.
	 */
	public static final String HIERARCHICAL_ID_ATTRIBUTE_NAME = "HierarchicalId";

	public String toDisplayString();

	public boolean isHierarchyPopulated();

	/**
	 *	Retrieves the hierarchy for the repository.
	 */
	public Hierarchy getHierarchy();

	/**
	 * Attempts to update the hierarchy in the contained repository.
	 */
	public void refreshHierarchy();
	/**
	 * Rebuilds the hierarchy using the given filter. A null nodeFactory is replaced by
	 * DefaultNodeFactory when the document is turned into nodes.
	 */
	public void refreshHierarchy(HierarchyFilter hierarchyFilter, NodeFactory nodeFactory, boolean includeChildItems, Set itemTypeIdsThatIncludeChildItems);

	/**
	 *	Builds the directory hierarchy for the repository, as an XML document.
	 *
	 *	Resources are not actually contained in this hierarchy.
	 *	Each node defines the identity of a resource, which could be retrieved if needed.
	 *
	 *	@param includeChildItems 		Add all child items.
	 *	@param itemTypeIdsThatIncludeChildItems		Add child items for items with the specified itemTypeIds.
	 */
	public Document buildHierarchyAsXmlDocument(
		HierarchyFilter hierarchyFilter,
		boolean includeChildItems,
		Set itemTypeIdsThatIncludeChildItems);

	/**
	 * DefaultHierarchyFactory.modifyNode reads such a document with the node itself as the
	 * document element: its tag is the type id, and its hierarchicalId attribute names the node.
	 */
	public Document buildHierarchyNodeAsXmlDocument(
		HierarchicalId hierarchicalId,
		HierarchyFilter hierarchyFilter,
		boolean includeChildItems,
		Set itemTypeIdsThatIncludeChildItems);

	/**
	 * Same contract as Hierarchy.resetNode: only cached items are dropped, and the tree shape is
	 * kept.
	 */
	public void resetNode(HierarchicalId hierarchicalId, boolean resetDescendents);

 	public Node getNode(HierarchicalId hierarchicalId);

 	public RepositoryItem getRepositoryItem(HierarchicalId hierarchicalId);

	/**
	 * Pairs with getZippedRepositoryItem; both carry an item's folder contents as one zipped byte
	 * array.
	 */
	public void addZippedRepositoryItem(HierarchicalId hierarchicalId, byte[] zippedFolderContents);

	public byte[] getZippedRepositoryItem(HierarchicalId hierarchicalId);

	/**
	 *	Creates a folder.
	 *
	 *	@param hierarchicalId Identifies the new folder.
	 */
	public abstract void createFolder(HierarchicalId hierarchicalId);

	/**
	 * The extension selects which of the item's files is meant.
	 */
	public abstract void deleteFile(HierarchicalId itemHierarchicalId, String fileExtension);

	/**
	 *  Checks if the specified file exists.
	 *
	 *  @param itemHierarchicalId	The file path.
	 *  @param fileExtension	The file name.
	 */
	public abstract boolean doesFileExist(HierarchicalId itemHierarchicalId, String fileExtension);

	/**
	 *	Retrieves the contents of a file associated with a repository item.
	 *
	 *	@param fileNameWithExtension The file name, including its extension.
	 */
	public abstract byte[] getFileContents(
		HierarchicalId itemHierarchicalId,
		String fileNameWithExtension)
		throws FileNotFoundException, IOException;

	/**
	 * Same parameters as writeFileContents, with the file named including its extension.
	 */
	public abstract void updateFileContents(
		HierarchicalId itemHierarchicalId,
		String fileNameWithExtension,
		byte[] fileAsBytes)
		throws IOException;

	public abstract void updateOrWriteFileContents(
		HierarchicalId itemHierarchicalId,
		String fileNameWithExtension,
		byte[] fileAsBytes)
		throws IOException;

	/**
	 *	Writes the contents of a file associated with a repository item.
	 *
	 *	@param fileNameWithExtension The file name, including its extension.
	 */
	public abstract void writeFileContents(
		HierarchicalId itemHierarchicalId,
		String fileNameWithExtension,
		byte[] fileAsBytes)
		throws IOException;
}
