/*
 * Maps an agent repository onto a local directory tree in which each agent folder holds agent.xml,
 * plans, wrappers and documents, and each transformation folder holds transformation.xml and
 * samples. Callers name an item by a HierarchicalId plus a relative path, and getFile from the
 * parent class turns that pair into a File. Readers return null when a file is absent, and writers
 * archive or overwrite through deleteFile and storeFileContents. Paths built from caller-supplied
 * names (wrapper folders, plan names, document and sample names) go through getFileWithin, which
 * throws before any read, write or delete if the name resolves outside its expected folder.
 */
package com.eldatra.wrap.agent.repository;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.util.javax.Files;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.agent.plangeneration.PlanGenerator;
import com.eldatra.xmltransformer.data.Transformation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Implements the AgentRepository on top of a local directory.
 */
public class AgentRepositoryLocal extends RepositoryLocal implements AgentRepository
{

    /**
     * AgentRepositoryLocalFactory builds instances through this constructor and then calls
     * setDirectory, so a new instance has no root until that call.
     */
    protected AgentRepositoryLocal()
    {
        super();
    }
    
    /**
     * The tests run in a fixed order and the first match wins, so a folder holding both agent.xml
     * and transformation.xml is typed WEBAGENT. Any other folder is NONE, and a plain file that is
     * not a plan gets null.
     */
    protected RepositoryItemType getRepositoryItemType(File aChildFile)
    {
        RepositoryItemType repositoryItemType;
        
        // Passing false skips the repository-membership test, because the child being typed is
        // already being walked inside the repository.
        if(isAgentDirectory(aChildFile, false))
        {
            repositoryItemType = RepositoryItemType.getType("WEBAGENT");
        }
        else if(isTransformationDirectory(aChildFile, false))
        {
            repositoryItemType = RepositoryItemType.getType("TRANSFORMATION");
        }
        else if(isTheseusPlan(aChildFile, false))
        {
            repositoryItemType = RepositoryItemType.getType("PLAN");
        }
        else if(aChildFile.isDirectory())
        {
            repositoryItemType = RepositoryItemType.getType("NONE");
        }
        else
        {
            repositoryItemType = null;
        }
        return repositoryItemType;
    }
    
    public boolean isAgentDirectory(File directory)
    {
        return  isAgentDirectory(directory,true);
    }

    /**
     * With checkRepository true, a folder outside the repository is never an agent even if it
     * holds agent.xml; otherwise the presence of agent.xml alone decides.
     */
    private boolean isAgentDirectory(File directory, boolean checkRepository)
    {
        if(checkRepository && !isFileInRepository(directory))
        {
            return false;
        }
        else
        {
            File agentFile = new File(directory,"agent.xml");
            return agentFile.exists();
        }
        
    }
    
    public boolean isTransformationDirectory(File directory)
    {
       return isTransformationDirectory(directory,true);
    }
    
    
    /**
     * Same rule as isAgentDirectory, keyed on transformation.xml.
     */
    private boolean isTransformationDirectory(File directory, boolean checkRepository)
    {
        if(checkRepository && !isFileInRepository(directory))
        {
            return false;
        }
        File transformationDescriptor = new File(directory,"transformation.xml");
        return transformationDescriptor.exists();
    }
    
    public boolean isTheseusPlan(File file)
    {
        return isTheseusPlan(file, true);
    }        
    
    /**
     * The file-type test runs first and is the cheapest; membership and existence are only checked
     * for files that pass it.
     */
    private boolean isTheseusPlan(File file, boolean checkRepository)
    {
        if(!RepositoryItemType.isTheseusPlan(file))
        {
            return false;
        }        
        
        if(checkRepository && !isFileInRepository(file))
        {
            return false;
        }
        
     
        return file.exists();
    }
        
    /**
     * A plan belongs to an agent when it sits directly in a folder named plans whose parent is an
     * agent directory, for example agentA/plans/Production.plan. The path must have at least two
     * parents, since getParentFile() is dereferenced twice.
     */
    public boolean isAgentPlan(File planFile)
    {
       boolean isAgentPlan = planFile.getParentFile().getName().equals("plans") &&  
                             isAgentDirectory(planFile.getParentFile().getParentFile());
       
       // The given path may not match the repository's form of it,
       // so try again with the canonical path.
       if(!isAgentPlan) 
       {
           try 
           {
               // If canonicalisation fails, the IOException is swallowed and the first result,
               // false, is returned.
               planFile = planFile.getCanonicalFile();
               isAgentPlan = planFile.getParentFile().getName().equals("plans") &&  
                               isAgentDirectory(planFile.getParentFile().getParentFile());               
           } 
           catch (IOException e) 
           {
           }
               
           
       }
       
       
       return isAgentPlan;
    }
     /**
     * @see AgentRepository#getAgentNode(HierarchicalId)
     */
    public AgentNode getAgentNode(HierarchicalId anId)
    {
        // Returns null both when no node exists for the id and when the node is of another kind.
        AgentNode agentNode = null;
        Node node = getNode(anId);
        if (node!=null)
            if (node instanceof AgentNode)
            {
                agentNode = (AgentNode) node;
            }
        return agentNode;
    }
    
     /**
     * @see AgentRepository#getAgent(HierarchicalId)
     */
    public Agent getAgent(HierarchicalId anId)
    {
        // Null when the id does not name an agent node.
        AgentNode agentNode = getAgentNode(anId);
        if(agentNode != null)
        {
            return agentNode.getAgent();
        }
        return null;
    }    

    /**
     * @see AgentRepository#getTransformationNode(HierarchicalId)
     */
    public TransformationNode getTransformationNode(HierarchicalId anId)
    {
        // Null for a missing id and for a node that is not a transformation node.
        Node node = getNode(anId);
        if (node!=null)
        {
            if (node instanceof TransformationNode)
            {
                return (TransformationNode) node;
            }
            else
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }
    
    /**
        * @see AgentRepository#getTransformation(HierarchicalId)
        */
       public Transformation getTransformation(HierarchicalId anId)
       {
           // Looks up the repository item rather than the tree node, so the result is the loaded
           // Transformation itself.
           RepositoryItem item = getRepositoryItem(anId);
           if (item!=null)
           {
               if (item instanceof Transformation)
               {
                   return (Transformation) item;
               }
               else
               {
                   return null;
               }
           }
           else
           {
               return null;
           }
       }    

    /*
     * @see AgentRepository#deleteClassifierSignatureData(HierarchicalId,boolean)
     */
    public void deleteClassifierSignatureData(HierarchicalId agentId,
            boolean shouldArchive) 
    {
        String path;
        // Runs once per subfolder of the agent's wrappers folder; with no wrapper folders nothing
        // is deleted.
        Iterator i = getWrapperFolderNames(agentId).iterator();
        while(i.hasNext())
        {
            String wrapperFolderId = (String)i.next();
            path = "wrappers" + "/" + wrapperFolderId + "/" + "signature.xml";
            File file = getFile(agentId,path);
            File archiveFile = null;
            // When archiving is off, archiveFile stays null and deleteFile receives null as the
            // archive target.
            if(shouldArchive)
            {
                path = "wrappers" + "/" + wrapperFolderId + "/" + "signature.old.xml";
                archiveFile = getFile(agentId,path);    
            }    
            deleteFile(file,archiveFile);
        }
    }
        
    private List getWrapperFolderNames(HierarchicalId agentId)
    {
        List result = new ArrayList();
        String path = "wrappers";
        String absoluteFilePath = getFilePath(agentId,path);
        File wrappersFolder = new File(absoluteFilePath);
        // Only subfolder names are collected; plain files directly in wrappers are left out.
        File[] wrapperFolders = com.eldatra.common.util.javax.Files.listFoldersOnly(wrappersFolder);
        for(int i = 0; i < wrapperFolders.length; i++)
        {
            File wrapperFolder = wrapperFolders[i];
            result.add(wrapperFolder.getName());
        }
        
        return result;
    }
    
    /**
     * @see AgentRepository#deletePlanFiles(HierarchicalId,boolean,boolean)
     */    
    public void deletePlanFiles(HierarchicalId agentId, boolean productionPlanOnly, boolean shouldArchive) 
    {
        String productionPlanName = null;
        // With productionPlanOnly false, every file accepted by the plan file filter is deleted;
        // with it true, only the one whose name matches Production.plan ignoring case.
        if(productionPlanOnly)
        {
            productionPlanName = "Production.plan"; 
            productionPlanName = productionPlanName.toLowerCase();
        }
        
        File plansFolder = getFile(agentId,"plans");
        // listFiles returns null when the plans folder is missing or unreadable, and there is
        // then nothing to delete.
        File[] planFiles = plansFolder.listFiles(PlanGenerator.getPlanFileFilter());
        if(planFiles == null)
        {
            return;
        }
        for(int i = 0; i < planFiles.length; i++)
        {
            File planFile = planFiles[i];
            boolean shouldDelete;
            if(!productionPlanOnly)
            {
                shouldDelete = true; 
            }
            else if(planFile.getName().equalsIgnoreCase(productionPlanName))
            {
                shouldDelete = true;
            }
            else
            {
                shouldDelete = false;
            }
            
            if(shouldDelete)
            {
                // The archive sits beside the plan and takes its name from the plan path with the
                // extension removed, followed by .plan.old.
                String archivePath = Files.removeFileExtension(planFile.getAbsolutePath()) + "." + "plan.old";
                deleteFile(planFile,new File(archivePath));      
            }
        }
    }

    /**
     * @see AgentRepository#getAgentExtraXmlAsString(HierarchicalId)
     */    
    public String getAgentExtraXmlAsString(HierarchicalId agentId) 
    {
        String path = "agent.extra.xml";
        File file = getFile(agentId,path);
        // Read without a named charset, unlike agent.xml, which is decoded according to its byte
        // order mark.
        return getFileContentsOrNull(file);
    }

    /**
     * @see AgentRepository#getAgentXmlAsString(HierarchicalId)
     */    
    public String getAgentXmlAsString(HierarchicalId agentId)
    {
        String path = "agent.xml";
        File file = getFile(agentId, path);
        String fileContents = null;
        // A missing file yields null. An existing one is decoded as UTF16 when it starts with a
        // UTF-16 byte order mark, and as UTF-8 otherwise.
        if(file.exists())
        {
            if(Files.byteOrderMarkIsUTF16(file))
            {
                fileContents = getFileContentsOrNull(file, "UTF16");
            }
            else
            {
                fileContents = getFileContentsOrNull(file, "UTF-8");
            }
        }
        return fileContents;
    }
    /**
     * @see AgentRepository#getAgentInputSetsXmlAsString(HierarchicalId)
     */    
    public String getAgentInputSetsXmlAsString(HierarchicalId agentId)
    {
        String path = "agentInputSets.xml";
        File file = getFile(agentId, path);
        String fileContents = null;
        // Same null and byte-order-mark handling as getAgentXmlAsString.
        if(file.exists())
        {
            if(Files.byteOrderMarkIsUTF16(file))
            {
                fileContents = getFileContentsOrNull(file, "UTF16");
            }
            else
            {
                fileContents = getFileContentsOrNull(file, "UTF-8");
            }
        }
        return fileContents;
    }
    /**
     * @see AgentRepository#getClassifierSignatureXmlAsString(HierarchicalId,String)
     */    
    public String getClassifierSignatureXmlAsString(HierarchicalId agentId, String wrapperFolderId)
    {
        String path = "wrappers" + "/" + wrapperFolderId + "/" + "signature.xml";
        // Confines wrapperFolderId to the wrappers folder, so a value such as ../.. makes
        // getFileWithin throw IllegalArgumentException.
        File file = getFileWithin(agentId, "wrappers", path);
        return getFileContentsOrNull(file);
    }
    /**
     * @see AgentRepository#getDocumentNamesAsXmlString(HierarchicalId)
     */    
    public String getDocumentNamesAsXmlString(HierarchicalId agentId) 
    {
        // File names are XML-escaped as they are appended.
        StringBuffer sb = new StringBuffer();
        sb.append("<Documents>");
        
        String path = "documents";
        File documentsFolder = getFile(agentId,path);
        // A missing documents folder gives just the empty <Documents></Documents> element.
        if(documentsFolder.exists())
        {
            File[] files = Files.listFilesOnly(documentsFolder);
            for(int i = 0; i < files.length; i++)
            {
                File file = files[i];
                sb.append("<Document>");
                // Escaping keeps names containing &, < or quotes from breaking the returned XML.
                sb.append(StringEscapeUtils.escapeXml(file.getName()));
                sb.append("</Document>");
            }
        }   
        sb.append("</Documents>");
        return sb.toString();
    }
    
    /**
     * @see AgentRepository#getDocumentContents(HierarchicalId,String)
     */
    public byte[] getDocumentContents(HierarchicalId agentId, String fileName)
    {
        String path = "documents" + "/" + fileName;
        // Rejects a fileName that leaves the documents folder or names the folder itself. For
        // example "." normalises to the folder and ".." to the agent folder, and both throw.
        File file = getFileWithin(agentId, "documents", path);
        return getFileContentsAsByteArrayOrNull(file);
    }
       
    /**
     * @see AgentRepository#getPlanFileContents(HierarchicalId,String)
     */    
    public String getPlanFileContents(HierarchicalId agentId, String planName)
    {
        String path = "plans" + "/" + planName + "." + "plan";   
        File file = getFileWithin(agentId, "plans", path);
        return getFileContentsOrNull(file);
    }

    /**
     * @see AgentRepository#getSampleDocumentContents(HierarchicalId,String,String)
     */    
    public byte[] getSampleDocumentContents(HierarchicalId agentId, String wrapperFolderId, String fileName)
    {
        String path = "wrappers" 
                            + "/" 
                            + wrapperFolderId
                            + "/"
                            + "samples"
                            + "/"
                            + fileName;
        // The result is not used; the call only throws if the path escapes the wrappers folder.
        getFileWithin(agentId, "wrappers", path);
        // A narrower check follows, so fileName must stay inside this wrapper's own samples
        // folder.
        File file = getFileWithin(agentId, "wrappers" + "/" + wrapperFolderId + "/" + "samples", path);                    
        return getFileContentsAsByteArrayOrNull(file);
    }

    /**
     * @see AgentRepository#getWrapperXmlAsString(HierarchicalId,String)
     */    
    public String getWrapperXmlAsString(HierarchicalId agentId, String wrapperFolderId) 
    {
        String path = "wrappers" 
                         + "/"
                         + wrapperFolderId
                         + "/"
                         + "wrapper.xml";
        File file = getFileWithin(agentId, "wrappers", path);                     
        String fileContents = null;
        // Same null and byte-order-mark handling as getAgentXmlAsString.
        if(file.exists())
        {
            if(Files.byteOrderMarkIsUTF16(file))
            {
                fileContents = getFileContentsOrNull(file,"UTF16");
            }
            else
            {
                fileContents = getFileContentsOrNull(file,"UTF-8");
            }
        }
        return fileContents;
    }
    

    /**
     * @see AgentRepository#storeAgentExtraXml(HierarchicalId,String)
     */    
    public void storeAgentExtraXml(HierarchicalId agentId, String agentExtraXmlAsString)
    {
        String path = "agent.extra.xml";
        File file = getFile(agentId,path);
        storeFileContents(file, agentExtraXmlAsString);
    }
    

    /**
     * @see AgentRepository#storeClassifierSignatureData(HierarchicalId,String,String)
     */  
    public void storeClassifierSignatureData(HierarchicalId agentId, String wrapperFolderId, String classifierSignatureData) 
    {
        String path = "wrappers" + "/" + wrapperFolderId + "/" + "signature.xml"; 
        // Confines wrapperFolderId to wrappers before anything is written.
        File file = getFileWithin(agentId, "wrappers", path);
        storeFileContents(file, classifierSignatureData);
    }
    /**
     * @see AgentRepository#storePlanFile(HierarchicalId,String,String)
     */    
    public void storePlanFile(HierarchicalId agentId, String planName, String planAsString)
    {
        String path = "plans" + "/" + planName + "." + "plan";
        File file = getFileWithin(agentId, "plans", path);
        // An existing plan is passed to deleteFile with planName.plan.old as its archive before
        // the new content is stored.
        if(file.exists())
        {
            path = "plans" + "/" + planName + "." + "plan.old";
            File archivedFile = getFileWithin(agentId, "plans", path);
            deleteFile(file,archivedFile);
        }
        else
        {
            // An agent's first plan also makes its plans folder.
            file.getParentFile().mkdirs();
        }
        storeFileContents(file, planAsString);
    }
    /**
     * @see AgentRepository#deleteTransformationSample(HierarchicalId,String)
     */
    public void deleteTransformationSample(
    HierarchicalId transformationId,
    String sampleId)
    {
        String path = getTransformationSamplePath( sampleId );
        // Used only for its check: a sampleId that escapes the samples folder throws before
        // deleteFile runs.
        getFileWithin(transformationId, "samples", path);
        deleteFile(transformationId, path);
    }

    /**
     * @see AgentRepository#deleteTransformationXml(HierarchicalId)
     */
    public void deleteTransformationXml(HierarchicalId transformationId)
    {
        String path = "transformation.xml";
        deleteFile(transformationId, path);
    }

    /**
         * @see AgentRepository#deleteTransformationSampleFolder(HierarchicalId)
         */
        public void deleteTransformationSampleFolder(HierarchicalId transformationId)
        {
            String path = "samples";
        deleteFile(transformationId, path);
    }
    
    /**
     * @see AgentRepository#deleteTransformationFolder(HierarchicalId)
     */
    public void deleteTransformationFolder(HierarchicalId transformationId)
    {
        //Path is null.  We are deleting the folder itself.
        deleteFile(transformationId, null);
    }
        
    /**
     * @see AgentRepository#getTransformationSampleContents(HierarchicalId,String)
     */
    public byte[] getTransformationSampleContents(
        HierarchicalId id,
        String sampleId)
    {
        String path = getTransformationSamplePath( sampleId );
        File file = getFileWithin(id, "samples", path);
        return getFileContentsAsByteArrayOrNull(file);
    }

    /**
     * @see AgentRepository#getTransformationXmlAsString(HierarchicalId)
     */
    public String getTransformationXmlAsString(HierarchicalId id)
    {
        String path = "transformation.xml";
        File file = getFile(id, path);
        return getFileContentsOrNull(file);
    }

    /**
     * @see AgentRepository#storeTransformationSample(HierarchicalId,String,byte[])
     */
    public void storeTransformationSample(
        HierarchicalId transformationId,
        String sampleId,
        byte[] sampleContents)
    {
        // Creates the samples folder on the first store.
        String path = getTransformationSamplePath( sampleId );
        File file = getFileWithin(transformationId, "samples", path);
        if(!file.exists())
        {
            file.getParentFile().mkdirs();
        }
        // The bytes are decoded with the platform default charset and stored as text.
        storeFileContents(file, new String(sampleContents));
    }

    /**
         * @see AgentRepository#storeTransformationXml(HierarchicalId,String)
         */
        public void storeTransformationXml(
            HierarchicalId transformationId,
            String transformationXmlAsString)
        {
            String path = "transformation.xml";
            // Not passed through getFileWithin, because the path is a fixed name under the
            // transformation folder.
            File file = getFile(transformationId, path);
        if(!file.exists())
        {
            file.getParentFile().mkdirs();
        }
            storeFileContents(file, transformationXmlAsString);
    }
    
    /**
     * Example: sampleId "3" gives samples/sample3.xml. The result is relative to the
     * transformation folder.
     */
    private String getTransformationSamplePath(String sampleId)
    {
        return "samples" + "/" + "sample" + sampleId + ".xml";
    }

    /**
     * Both paths are made absolute and normalised, so .. segments are resolved before comparison.
     * The file must lie strictly below the folder: a path equal to the folder is rejected as well
     * as one outside it.
     */
    private File getFileWithin(HierarchicalId anId, String aFolder, String aPath)
    {
        File file = getFile(anId, aPath);
        Path folderPath = getFile(anId, aFolder).getAbsoluteFile().toPath().normalize();
        Path filePath = file.getAbsoluteFile().toPath().normalize();
        if(!filePath.startsWith(folderPath) || filePath.equals(folderPath))
        {
            throw new IllegalArgumentException(aPath + " is not inside " + aFolder);
        }
        return file;
    }

    /**
     * @see AgentRepository#getTheseusPlanAsString(HierarchicalId)
     */    
    public String getTheseusPlanAsString( HierarchicalId id )
    {
        // The id's last part is the plan name, and the file <planName>.plan is read from the
        // location of the parent id; for an id ending in Main, that is Main.plan.
        String planName = id.getLastPart();
        String pathFromParent = planName + "." + "plan";
        HierarchicalId parentId = id.getAncestorHierarchicalId(planName);
        File file = getFile(parentId, pathFromParent);
        return getFileContentsOrNull(file);
    }
}
