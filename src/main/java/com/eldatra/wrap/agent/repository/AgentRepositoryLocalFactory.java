/*
 * Builds persistent AgentRepositoryLocal instances keyed by a folder name. buildDescriptor
 * registers the class and its single key property. retrievePersistentDataCustom turns a key into a
 * map holding the canonical folder path, and buildObjectCustom turns such a map into a repository
 * rooted at that folder. Every failure surfaces as a FetchRuntimeException.
 */
package com.eldatra.wrap.agent.repository;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.ClassDescriptor;
import com.eldatra.common.persistence.ObjectKey;
import com.eldatra.common.persistence.PersistentObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class AgentRepositoryLocalFactory extends AgentRepositoryFactory
{

    /**
     * Used both as the key property name in the descriptor and as the map key shared by the two
     * custom methods.
     */
    public static final String KEY_FOLDER = "FolderName";
	
    public ClassDescriptor buildDescriptor()
    {
        ClassDescriptor descr = new ClassDescriptor();
        descr.setDescribedClass ( AgentRepositoryLocal.class );
        descr.setKeyPropertyNames( new String[]{ KEY_FOLDER } );
        descr.setPersistent ( true );
        descr.setPersistentLocation ( 101 );
        descr.setPersistentFormat ( 201 );
        return descr;
    }    
    
    public Object retrievePersistentDataCustom(ObjectKey key)
    {
        try
        {
            File agentRepositoryFolder = new File(key.getProperty(KEY_FOLDER));
            Map map = new HashMap();
            // The canonical path makes different spellings of the same folder yield the same
            // stored value. It throws IOException if resolution fails, which is wrapped below.
            map.put(KEY_FOLDER,agentRepositoryFolder.getCanonicalPath());
            return map;
        }
        catch (Throwable e)
        {
            throw new FetchRuntimeException(e);
        }
        
	}    

    /**
    * @see com.eldatra.common.persistence.PersistenceFactory#buildObjectCustom(Object)
    */
    public PersistentObject buildObjectCustom(Object object)
    {
        try
        {
            String folderName = (String) ((Map)object).get(KEY_FOLDER);
            Element docRoot = (Element) ((Map)object).get("AgentRepository");
            AgentRepositoryLocal agentRepository = new AgentRepositoryLocal();
            File aDirectory = new File(folderName);
            // A missing path and a path that is not a folder are told apart in the message. These
            // FetchRuntimeExceptions are caught by the Throwable handler and wrapped once more.
            if(!aDirectory.exists())
            {
                throw new FetchRuntimeException("Can't create AgentRepositoryLocal.  Directory " + folderName + " doesn't exist.");
            }
            else if (!aDirectory.isDirectory())
            {
                throw new FetchRuntimeException("Can't create AgentRepositoryLocal.  " + aDirectory + " is not a valid directory.");
            }
            agentRepository.setDirectory(aDirectory);
            return agentRepository;
        }
        catch (Throwable e)
        {
            throw new FetchRuntimeException(e);
        }
    }

}
