/*
 * Holds the state of an item chooser as model properties: the chosen repository, the list of
 * selected hierarchy nodes and an item id typed relative to them. Changes go through the Model
 * base class's property and list operations. getItemId combines the first selected node with the
 * relative id into an absolute path.
 */
package com.eldatra.repository.data;

import com.eldatra.common.data.mvc.Model;

import java.util.ArrayList;
import java.util.List;

public class RepositoryItemChooserModel
	extends Model
{

	private Repository m_selectedRepository;
	private List m_selectedNodesList;
	private String m_relativeItemId;

	public static final String PROPERTY_SELECTED_REPOSITORY = "selectedRepository";
	public static final String PROPERTY_SELECTED_NODES_LIST = "selectedNodesList";
	public static final String PROPERTY_RELATIVE_ITEM_ID = "relativeItemId";

	public void initialize()
	{
		m_selectedRepository = null;
		m_selectedNodesList = new ArrayList();
		// Empty string rather than null, since getItemId calls startsWith on the relative id.
		m_relativeItemId = "";
	}

	//
	// PROPERTY_SELECTED_REPOSITORY
	//

	public Repository getSelectedRepository()
	{
		return (Repository)super.getPropertyValue( PROPERTY_SELECTED_REPOSITORY );
	}

	public boolean setSelectedRepository(Repository newValue)
	{
		return super.setPropertyValue( PROPERTY_SELECTED_REPOSITORY, newValue );
	}

	//
	// PROPERTY_SELECTED_NODES_LIST
	//

	public List getSelectedNodesList()
	{
		return (List)super.getPropertyValue( PROPERTY_SELECTED_NODES_LIST );
	}

	public boolean addSelectedNode(HierarchyNode newValue)
	{
		return super.addPropertyValueToList( PROPERTY_SELECTED_NODES_LIST, newValue );
	}

	public boolean addSelectedNode(int index, HierarchyNode newValue)
	{
		return super.addPropertyValueToList( PROPERTY_SELECTED_NODES_LIST, newValue, index );
	}

	public Object removeSelectedNodes(int index)
	{
		return super.removePropertyValueFromList( PROPERTY_SELECTED_NODES_LIST, index );
	}

	public Object replaceSelectedNodes(int index, HierarchyNode newValue)
	{
		return super.replacePropertyValueInList( PROPERTY_SELECTED_NODES_LIST, newValue, index );
	}

	public boolean clearSelectedNodesList()
	{
		return super.clearPropertyValueList( PROPERTY_SELECTED_NODES_LIST );
	}

	//
	// PROPERTY_RELATIVE_ITEM_ID
	//

	public String getRelativeItemId()
	{
		return (String)super.getPropertyValue( PROPERTY_RELATIVE_ITEM_ID );
	}

	public boolean setRelativeItemId(String newValue)
	{
		return super.setPropertyValue( PROPERTY_RELATIVE_ITEM_ID, newValue );
	}

	public HierarchyNode getSelectedNode()
	{
		HierarchyNode selectedNode = null;

		// Only the first selected node counts; with none selected the result is null.
		if (!getSelectedNodesList().isEmpty())
		{
			selectedNode = (HierarchyNode)getSelectedNodesList().get( 0 );
		}

		return selectedNode;
	}

	public String getItemId()
	{
		String id = getRelativeItemId();

		// An id that already starts with the separator is taken as absolute and returned
		// unchanged.
		if (!id.startsWith( RepositoryItem.SEPARATOR ))
		{
			HierarchyNode node = getSelectedNode();

			if (node != null)
			{
				String nodeId = node.getId();

				// Example: node id "a/b" with relative id "c" gives "/a/b/c", an empty relative id
				// gives "/a/b", and with no node selected "c" becomes "/c".
				if (id.length() == 0)
				{
					id = nodeId;
				}
				else
				{
					id = nodeId + RepositoryItem.SEPARATOR + id;
				}
			}

			id = RepositoryItem.SEPARATOR + id;
		}

		return id;
	}

	public boolean isSelectedNodeOfType(String requiredItemTypeId)
	{
		HierarchyNode node = getSelectedNode();
		if (node == null)
		{
			return false;
		}

		// Matched by type id string, for example RepositoryItemType.ID_FOLDER.
		return node.getItemType().getId().equals( requiredItemTypeId );
	}

}
