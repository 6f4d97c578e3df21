/*
 * Represents a repository folder typed "FOLDER" that carries no non-XML persistent data. A
 * folder's key is derived from its parent folder's key plus its own name. buildChildKey takes the
 * child's class as an argument, so the same path scheme can key objects of any class under a
 * folder.
 */
package com.eldatra.repository.data;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.persistence2.FileInfo;

public class Folder extends RepositoryItem {
    
    public static Folder newInstance(Key absoluteKey, FileInfo fileInfo, byte[] fileContents) {
        Folder folder = new Folder();

        return folder;
    }
    
    private Folder() {
        // hidden
    }
    
    public byte[] getPersistentDataNonXml() {
        return null;
    }
    
    /**
     * The parent must already belong to a repository; the new folder shares that repository and
     * gets its key at once.
     */
    public Folder(Folder parentFolder, String folderName) {
        super.setRepository(parentFolder.getRepository());
        
        // build the key now
        setRelativeKey(buildChildKey(parentFolder, Folder.class, folderName));
    }

    public String getRepositoryItemTypeId() {
        return "FOLDER";
    }
    
	/**
	 * Extends the parent's relative path by childName as one more hierarchical level, and pairs
	 * that path with childClass in the returned key.
	 */
	public static Key buildChildKey(Folder parentFolder, Class childClass, String childName) {
        // use parent's hierarchical id to form child's hierarchical id
        String relativePath = parentFolder.getRelativeKey().toStringRelativeOnly();
        HierarchicalId hierarchicalId = HierarchicalId.newInstance(relativePath);
        HierarchicalId childHierarchicalId = HierarchicalId.newInstance(hierarchicalId, childName);
        String relativeChildPath = childHierarchicalId.toString();
        
        Key childKey = Key.newInstance(childClass, relativeChildPath);
        return childKey;
    }
}
