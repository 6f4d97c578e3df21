/*
 * Maps a repository item type id to a concrete Node subclass, naming each node after the last part
 * of its hierarchical id.
 */
package com.eldatra.wrap.agent.repository;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.javax.Files;

public class DefaultNodeFactory implements NodeFactory {

	public Node createNode(Hierarchy hierarchy, HierarchicalId hierarchicalId, String repositoryItemTypeId){

		String name = hierarchicalId.getLastPart();

		if(repositoryItemTypeId.equals("NONE")) {

			return new InternalNode(hierarchy, name);
		}
		else if(repositoryItemTypeId.equals("PLAN")) {

			// For a last part such as x.ext, the node is named x.
			name = Files.removeFileExtension(name); //strip off file extension

			return new TheseusPlanNode(hierarchy, name);
		}
		else if(repositoryItemTypeId.equals("TRANSFORMATION")) {

			return new TransformationNode(hierarchy, name);
		}
		else if(repositoryItemTypeId.equals("WEBAGENT")) {

			return new AgentNode(hierarchy, name);
		}
		else {

			// Any other id, including one that differs only in letter case, is rejected with
			// FetchRuntimeException.
			throw new FetchRuntimeException("Unexpected repository item type: '" + repositoryItemTypeId + "'.");
		}
	}
}
