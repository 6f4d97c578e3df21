/*
 * Base for repositories kept as a directory tree on the local file system; subclasses supply only
 * the mapping from a file to its RepositoryItemType. setDirectory must run first: it stores the
 * directory and a lower-cased canonical path that display, path comparison, id building, key
 * building and containment checks all compare against. Hierarchy building walks the directory
 * recursively, turning each accepted entry into a DOM element named by its type id and using that
 * type's child file filter to choose the next level. File operations resolve a HierarchicalId plus
 * an optional file reference to a path under the directory, matching each lower-cased name to the
 * entry on disk whatever its case.
 */
package com.eldatra.wrap.agent.repository;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence2.FileSystemPersistenceManager;
import com.eldatra.common.util.javax.Files;
import com.eldatra.other.dom.Nodes;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class RepositoryLocal
    extends AbstractRepository
{
    // Fields
    @SuppressWarnings("unused")
    private static final Logger s_logger =
        Logger.getLogger(RepositoryLocal.class);

    /**
     * Builds the persistence key from the lower-cased canonical directory path, so it gives a
     * usable key only after setDirectory.
     */
    public Key buildNewStyleRepositoryKey()
    {
        return FileSystemPersistenceManager.TEMPbuildKeyFromDirectoryPath(
            com.eldatra.repository.data.Repository.class,
            getDirectoryPath());
    }

    public static final String UTF16_ENCODING = "UTF16";

    // Fields
    private File m_directory = null;
    /**
     * Stays empty until setDirectory; holds the lower-cased canonical form.
     */
    private String m_directoryPath = "";

    // Accessor Methods
    @Override
    public Object clone()
        throws CloneNotSupportedException
    {
        // The copy shares the same File and path string as this repository.
        RepositoryLocal newRepository = (RepositoryLocal)super.clone();
        newRepository.m_directory = m_directory;
        newRepository.m_directoryPath = m_directoryPath;

        return newRepository;
    }

    @Override
    public String toDisplayString()
    {
        return m_directoryPath;
    }

    public void setDirectory(File aDirectory)
    {
        m_directory = aDirectory;

        try {
            // If canonical resolution fails, m_directory has already been replaced while
            // m_directoryPath keeps its old value, and the IOException surfaces unchecked.
            m_directoryPath = m_directory.getCanonicalPath().toLowerCase();
        } catch (IOException e) {
            throw new FetchRuntimeException(e);
        }
    }
    public File getDirectory()
    {
        return m_directory;
    }
    public String getDirectoryPath()
    {
        return m_directoryPath;
    }

    /**
     * Determines if this Repository's directory path matches the given path.
     */
    public boolean directoryPathEquals(String aDirectoryPath)
    {
        // Only the argument is lower-cased, not made canonical, so it must already be in canonical
        // form to match.
        return this.getDirectoryPath().equals(aDirectoryPath.toLowerCase());
    }

    /* HIERARCHY ******************************/
    /**
     * Builds and returns a Document containing the Repository's expanded hierarchy.
     * The type of each Node is its RepositoryItemType id.
     */
    @Override
    public Document buildHierarchyAsXmlDocument(
        HierarchyFilter filter,
        boolean shouldSetEnabledStatus,
        Set disabledNodeIds
    ) {
        // All entries hang below a single element named RootNode.
        Document xmlDoc = Nodes.newDocument(); // represents the entire Repository hierarchy
        Element rootElement = Nodes.newElement(xmlDoc, "RootNode");
        xmlDoc.appendChild(rootElement);

        org.w3c.dom.Node parentXmlNode = rootElement;
        // Top-level entries are treated as children of the NONE type with an empty id.
        RepositoryItemType parentType = RepositoryItemType.getType(RepositoryItemType.ID_NONE);
        HierarchicalId parentHierarchicalId = HierarchicalId.newInstance();

        // Every top-level entry is visited without a file filter; type and enabled checks happen
        // per entry.
        File[] files = this.getDirectory().listFiles();
        for (int i = 0; i < files.length; i++)
        {
            buildHierarchyNodeAsXmlDocument(
                xmlDoc,
                parentXmlNode,
                parentType,
                parentHierarchicalId,
                files[i],
                filter,
                shouldSetEnabledStatus,
                disabledNodeIds
            );
        }

        return xmlDoc;
    }

    /**
     * Builds and returns a Document containing the Repository's expanded hierarchy as specified by aHierarchicalId.
     * The type of each Node is its RepositoryItemType id.
     */
    @Override
    public Document buildHierarchyNodeAsXmlDocument(
        HierarchicalId hierarchicalId,
        HierarchyFilter filter,
        boolean shouldSetEnabledStatus,
        Set disabledNodeIds
    ) {
        Document xmlDoc = null;

        File file = getFile(hierarchicalId, null);
        if (file != null)
        {
            xmlDoc = Nodes.newDocument();

            // The parent's type is looked up from its own file. The node is appended directly to
            // the Document, so it becomes the document element.
            HierarchicalId parentHierarchicalId = hierarchicalId.getParentHierarchicalId();
            File parentFile = getFile(parentHierarchicalId, null);
            RepositoryItemType parentType = getRepositoryItemType(parentFile);
            org.w3c.dom.Node parentXmlNode = xmlDoc;

            buildHierarchyNodeAsXmlDocument(
                xmlDoc,
                parentXmlNode,
                parentType,
                parentHierarchicalId,
                file,
                filter,
                shouldSetEnabledStatus,
                disabledNodeIds
            );
        }

        return xmlDoc;
    }

    private void buildHierarchyNodeAsXmlDocument(
        Document xmlDoc,
        org.w3c.dom.Node parentXmlNode,
        RepositoryItemType parentType,
        HierarchicalId parentHierarchicalId,
        File childFile,
        HierarchyFilter filter,
        boolean shouldSetEnabledStatus,
        Set disabledNodeIds
    ) {
        // build the child
        String childFileName = childFile.getName().toLowerCase();
        // The id uses the lower-cased file name, so ids do not depend on disk case; getFilePath
        // maps them back to real names.
        HierarchicalId childHierarchicalId = HierarchicalId.newInstance(parentHierarchicalId, childFileName);

        // The enabled check runs before the type lookup, so excluded entries are never typed.
        if(!includeNodeBasedOnEnabledStatus(childHierarchicalId, filter, disabledNodeIds)) {
            return;
        }

        // A null type is always rejected by includeNodeBasedOnType, so childType is non-null from
        // here on.
        RepositoryItemType childType = getRepositoryItemType(childFile); // may be null

        if(!includeNodeBasedOnType(childType, filter)) {
            return;
        }

        Element childXmlElement = null;
        childXmlElement = Nodes.newElement(xmlDoc, childType.getId());
        childXmlElement.setAttribute("hierarchicalId", childHierarchicalId.toString());
        childXmlElement.setAttribute("fileName", childFileName);
        if (shouldSetEnabledStatus) {
            boolean isEnabled = isNodeEnabled(childHierarchicalId, disabledNodeIds);
            childXmlElement.setAttribute("enabled", String.valueOf(isEnabled));
        }
        parentXmlNode.appendChild(childXmlElement);

        // if the child has children, continue building the tree using the child as the new parent
        if (childType.canHaveChildItems() && (filter == null || filter.includeChildItems(childType.getId())))
        {
            FileFilter fileFilter = childType.getChildItemFileFilter();
            File[] newChildFiles = childFile.listFiles(fileFilter);
            for (int i = 0; i < newChildFiles.length; i++)
            {
                File newChildFile = newChildFiles[i];
                buildHierarchyNodeAsXmlDocument(
                    xmlDoc,
                    childXmlElement,
                    childType,
                    childHierarchicalId,
                    newChildFile,
                    filter,
                    shouldSetEnabledStatus,
                    disabledNodeIds
                );
            }
        }
    }

    private boolean isNodeEnabled(
        HierarchicalId aHierarchicalId,
        Set disabledNodeIds
    ) {
        // A null set means every node counts as enabled.
        return (disabledNodeIds == null) || !disabledNodeIds.contains(aHierarchicalId);
    }

    private boolean includeNodeBasedOnEnabledStatus(
        HierarchicalId aHierarchicalId,
        HierarchyFilter filter,
        Set disabledNodeIds
    ) {
        // With no filter, every node passes this check.
        if(filter == null) {
            return true;
        }

        boolean isEnabled = isNodeEnabled(aHierarchicalId, disabledNodeIds);

        // Example: a filter that includes only enabled nodes rejects a node whose id is in
        // disabledNodeIds.
        return (filter.includeEnabledNodes() && isEnabled) || (filter.includeDisabledNodes() && !isEnabled);
    }

    private boolean includeNodeBasedOnType(
        RepositoryItemType type,
        HierarchyFilter filter
    ) {
        if (type == null) { // no type so no way to determine if should be included
            return false;
        }

        if (filter == null) { // no filter so include
            return true;
        }

        // When an include set is given it decides alone, and the exclude set is ignored.
        Set includedTypeIds = filter.getIncludedItemTypeIds();
        if (includedTypeIds != null) {
            if (!includedTypeIds.contains(type.getId())) {
                return false;
            }
        }
        else {
            Set excludedTypeIds = filter.getExcludedItemTypeIds();
            if (excludedTypeIds != null && excludedTypeIds.contains(type.getId())) {
                return false;
            }
        }

        return true;
    }

    /**
     * May return null; such entries are left out of the hierarchy.
     */
    protected abstract RepositoryItemType getRepositoryItemType(File file);

    /* FILES ******************************/

    protected String getFilePath(
        HierarchicalId aHierarchicalId,
        String aFileReference
    ){
        // With a reference, the reference is appended after a slash to the id's text.
        String path;
        if (aFileReference == null)
            path = aHierarchicalId.toString();
        else
            path = aHierarchicalId.toString() + "/" + aFileReference;
        // The ids hold lower-cased names: each name is matched to the one on disk, whatever its
        // case; a name not on disk is kept as given.
        File file = m_directory;
        String[] names = path.split("/");
        for (int i = 0; i < names.length; i++)
        {
            File child = new File(file, names[i]);
            // The directory is listed only when the exact name is missing; if several entries
            // match ignoring case, the last one wins. A name with no match, or a parent that is
            // not a directory, is kept as given.
            String[] fileNames = child.exists() ? null : file.list();
            for (int j = 0; fileNames != null && j < fileNames.length; j++)
            {
                if (fileNames[j].equalsIgnoreCase(names[i]))
                    child = new File(file, fileNames[j]);
            }
            file = child;
        }
        return file.getPath();
    }

    protected File getFile(
        HierarchicalId aHierarchicalId,
        String aFileReference
    ){
        return new File(getFilePath(aHierarchicalId, aFileReference));
    }

    /**
     * Creates a folder with the given name.
     */
    @Override
    public void createFolder(HierarchicalId aHierarchicalId)
    {
        // An empty reference adds a trailing slash, which split drops, so this resolves to the
        // id's own folder. mkdirs creates any missing parents, and its result is ignored.
        File file = getFile(aHierarchicalId, "");
        file.mkdirs();
    }

    /**
     * Deletes a file with the given name.
     */
    @Override
    public void deleteFile(HierarchicalId aHierarchicalId, String aFileReference)
    {
        File file = getFile(aHierarchicalId, aFileReference);
        // A failed or missing delete is not reported.
        file.delete();
    }

    /**
     * Returns true if a file with the given name exists, false otherwise.
     */
    @Override
    public boolean doesFileExist(HierarchicalId aHierarchicalId, String aFileReference)
    {
        File file = getFile(aHierarchicalId, aFileReference);
        return file.exists();
    }

    /**
     * Gets the contents of a file with the given name.
     */
    @Override
    public byte[] getFileContents(HierarchicalId aHierarchicalId, String aFileReference)
        throws FileNotFoundException, IOException
    {
        File file = getFile(aHierarchicalId, aFileReference);
        return Files.contentsAsByteArray(file);
    }

    /**
     * Replaces the contents of a file with the given name.
     */
    @Override
    public void updateFileContents(HierarchicalId aHierarchicalId, String aFileReference, byte[] someContents)
        throws IOException
    {
        File file = getFile(aHierarchicalId, aFileReference);

        // Update requires an existing file, while writeFileContents requires the file to be
        // absent.
        if(!file.exists())
            throw new IOException("File '" + aFileReference + "' does not exist in repository '" + this + "'.");

        Files.replaceContents(file, someContents);
    }

    /**
     * Writes someContents to a file with the given name.
     */
    @Override
    public void writeFileContents(HierarchicalId aHierarchicalId, String aFileReference, byte[] someContents)
        throws IOException
    {
        File file = getFile(aHierarchicalId, aFileReference);

        if(file.exists())
            throw new IOException("File '" + aFileReference + "' already exists in repository '" + this + "'.");

        Files.replaceContents(file, someContents);
    }

    public HierarchicalId makeHierarchicalId(String folderPath)
    {
        // The +1 skips the separator after the root. folderPath must start with the root path in
        // the same lower case, e.g. /repo with /repo/agents/a.plan gives agents/a.
        int rootFolderLength = this.getDirectoryPath().length() + 1;
        String relativePath = folderPath.substring(rootFolderLength);
        relativePath = Files.removeFileExtension(relativePath);
        return HierarchicalId.newInstance(relativePath);
    }

    @Override
    public byte[] getZippedRepositoryItem(HierarchicalId anId)
    {
        try {
            // A missing folder yields null; any other read failure surfaces unchecked.
            String folderName = this.getFilePath(anId, null);
            return Files.zipFolder(folderName, true, true);
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            throw new FetchRuntimeException(e);
        }
    }

    @Override
    public void addZippedRepositoryItem(HierarchicalId anId, byte[] aZippedItem)
    {
        try {
            String folderName = this.getFilePath(anId, null);
            Files.unzipToFolder(aZippedItem, folderName);
        } catch (FileNotFoundException e) {
            throw new FetchRuntimeException(e);
        } catch (IOException e) {
            throw new FetchRuntimeException(e);
        }
    }

    protected boolean isFileInRepository(File file)
    {
        try {
            // Compares lower-cased canonical paths as a string prefix; a path that cannot be
            // resolved counts as outside.
            return file.getCanonicalPath().toLowerCase().startsWith(this.getDirectoryPath());
        } catch (IOException e) {
            return false;
        }
    }

    protected String getFileContentsOrNull(File file)
    {
        return getFileContentsOrNull(file, null);
    }

    protected String getFileContentsOrNull(File file, String encoding)
    {
        // A missing file gives null. A null encoding is passed through to Files.contentsAsString.
        if(!file.exists())
            return null;

        try {
            return Files.contentsAsString(file, encoding);
        } catch (FileNotFoundException e) {
            // the file disappeared after the existence check
            return null;
        } catch (IOException e) {
            throw new FetchRuntimeException(e);
        }
    }

    protected byte[] getFileContentsAsByteArrayOrNull(File file)
    {
        if (!file.exists())
            return null;

        try {
            return Files.contentsAsByteArray(file);
        } catch (FileNotFoundException e) {
            // the file disappeared after the existence check
            return null;
        } catch (IOException e) {
            throw new FetchRuntimeException(e);
        }
    }

    protected void storeFileContents(File file, String contents)
    {
        // A missing file is written through Files.append and an existing one is overwritten.
        if (!file.exists())
            Files.append(file, contents);
        else
            Files.replaceContents(file, contents);
    }

    /**
     * With an archive file given, the file is moved there instead of deleted. Any existing archive
     * is deleted first so the rename has a free target. A missing source does nothing, and rename
     * and delete results are ignored.
     */
    protected void deleteFile(File fileToDelete, File archiveFileOrNull)
    {
        if(fileToDelete.exists())
        {
            boolean shouldArchive = (archiveFileOrNull != null);
            if (shouldArchive)
            {
                if(archiveFileOrNull.exists())
                    archiveFileOrNull.delete();

                fileToDelete.renameTo(archiveFileOrNull);
            }
            else
                fileToDelete.delete();
        }
    }

}
