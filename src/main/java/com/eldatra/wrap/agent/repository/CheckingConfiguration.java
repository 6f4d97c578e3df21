package com.eldatra.wrap.agent.repository;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.misc.Fetch;
import com.eldatra.common.util.misc.ReplacementAttemptedException;
import com.eldatra.common.util.misc.Tracer;
import com.eldatra.common.util.misc.TreeMapNoReplacements;
import com.eldatra.common.util.misc.WarningLogger;
import com.eldatra.other.dom.Nodes;

import java.io.File;
import java.io.FileReader;
import java.util.Iterator;

import javax.xml.transform.TransformerException;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;

/**
 * Provides attributes of checking configuration that are stored in 
 * the agent repository.
 *  
 */
public class CheckingConfiguration 
{
    private static final String XML_ROOT_NODE_NAME = "CheckingConfiguration";
	private static final String USERS_XML_NODE_NAME = "Users";

	private TimeInterval m_timeInterval = new TimeInterval();
	/**
	 * Users are keyed by name; this map refuses to replace an existing key, which addUser turns
	 * into a warning.
	 */
	private TreeMapNoReplacements m_users = new TreeMapNoReplacements();

	/**
	* XML file that contains checking configuration.
	*/
	private static final String CHECKING_CONFIGURATION_FILENAME = "CheckingConfiguration.xml";

	/**
	* Constructor.
	*/
	public CheckingConfiguration() 
	{
	}

	/**
	* Constructor.
	* @param aDirectory  The directory that contains the checking configuration
	* file.
	*/
	public CheckingConfiguration(File aDirectory) 
	{
	    Tracer.verbose(this, "Constructor", "aRootPath: " + (aDirectory != null ? aDirectory.getAbsolutePath() : "Input parameter aDirectory is null."));
	    if (aDirectory != null)
	    {
    		if(aDirectory.isDirectory())
    		{
				// Only an existing directory is loaded; null or a non-directory throws instead of
				// falling back to defaults.
				getInfo(aDirectory);
    		}
    		else
    		{
    		    throw new FetchRuntimeException("Can't create Checking Configuration.  " + aDirectory + " is not a valid directory.");	
    		}
	    }
	    else
	    {
	        throw new FetchRuntimeException("Can't create Checking Configuration.  Directory is null.");
	    }    
	}

	/**
	* @param aRootNode The node to which the checking configuration
	* should be appended.
	* @param anXmlDocument The DOM document that is an XML representation
	* of the checking configuration object graph.
	*/
	public void appendToXmlNode(org.w3c.dom.Node aRootNode, DocumentImpl anXmlDocument) 
	{
		m_timeInterval.appendToXmlNode(aRootNode, anXmlDocument);
			
		// The Users element is always written, even when there are no users.
		org.w3c.dom.Node aUsersNode = aRootNode.appendChild(Nodes.newElement(anXmlDocument, USERS_XML_NODE_NAME));
		Iterator anIterator = m_users.iterator();
		if(anIterator.hasNext())
		{
			while(anIterator.hasNext())
			{
				User aUser = (User) anIterator.next();
				aUser.appendToXmlNode(aUsersNode, anXmlDocument);
			}
		}
		else
		{
			// With no configured users, a placeholder user is written so the generated file shows
			// the expected format.
			User aUser = new User("name@email.com", "Sample user");
			aUser.appendToXmlNode(aUsersNode, anXmlDocument);
		}
	}

	/**
	* Retrieve checking configuration data from file.
	* @param aDirectory The directory that should contain the checking
	* configuration file.
	*/
	private void getInfo(File aDirectory) 
	{
	    final String aMethodName = "getInfo";
	    
		File anXmlFile = new File(aDirectory,CHECKING_CONFIGURATION_FILENAME);

		Tracer.verbose(getClass(),aMethodName, 
		               "aRootPath: " + aDirectory.getAbsolutePath()
		                + Fetch.LINE_SEPARATOR
		                + "anXmlFile: " + anXmlFile.getAbsolutePath());

		// A missing file is warned about and the defaults from the field initializers are kept.
		if(!anXmlFile.exists())
		{
		    WarningLogger.add(getClass(), aMethodName, "User Input Data", anXmlFile.getAbsolutePath() + " not found.  Default values will be used.  Sample file will be created.");
		    return;
		}

		DOMParser aDomParser = new DOMParser();
		try
		{
			// No external entities or DTDs are loaded.
			aDomParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			aDomParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			aDomParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			try (FileReader aReader = new FileReader(anXmlFile))
			{
				aDomParser.parse(new InputSource(aReader));
			}
			org.w3c.dom.Node theRootNode = XPathAPI.selectSingleNode
				(aDomParser.getDocument(), "//" + XML_ROOT_NODE_NAME);
	
			if(theRootNode == null)
			{
			    // Without the root element the defaults from the field initializers are kept.
			    WarningLogger.add(getClass(), aMethodName, "User Input Data", "Expected element: " + XML_ROOT_NODE_NAME + ", but element not found in: " + anXmlFile.getAbsolutePath() + ". Default values will be used.");
			}
			else
			{

				m_timeInterval = new TimeInterval(theRootNode);
				initUsers(theRootNode);
			}
		
		}
		catch (Exception e) 
		{
			throw new FetchRuntimeException("Error occurred while processing XML data in file: " + anXmlFile.getAbsolutePath(), e);
		}
	}

	/**
	* Create User objects contained in XML node.
	* @param anXmlNode The XML Node containing user data.  (One User 
	* object will be constructed for each User element contained in
	* the XML Node.)
	*/
	public void initUsers(org.w3c.dom.Node anXmlNode)
	{
	    final String aMethodName = "initUsers";
		try
		{
			// Users is looked up as a direct child of the given node.
			org.w3c.dom.Node aUsersNode = XPathAPI.selectSingleNode(anXmlNode, USERS_XML_NODE_NAME);
			if(aUsersNode == null)
			{
			    WarningLogger.add(getClass(), aMethodName, "User Input Data","Element: " + USERS_XML_NODE_NAME + " expected in XML document, but element not found.  No users will be notified of agent checking errors.");
			}
			else
			{
				NodeIterator aNodeIterator = XPathAPI.selectNodeIterator(aUsersNode, "User");
				if(aNodeIterator == null)
				{
				    WarningLogger.add(getClass(), aMethodName, "User Input Data", "Expecting one or more elements: " + "User in XML document, but element not found.  No users will be notified of  agent checking errors.");
				}
				else
				{
					org.w3c.dom.Node aUserNode;
					// Each User element becomes one User; duplicates by name are dropped with a
					// warning by addUser.
					while((aUserNode = aNodeIterator.nextNode()) != null)
					{
						User aUser = new User(aUserNode);
						addUser(aUser);
					}
				}
			}
		}
		catch (TransformerException e) 
		{
			throw new FetchRuntimeException("Error occurred while processing XML element: " + anXmlNode.getNodeName(), e);
		}
	}

	/**
	* Add a user to the list of users.
	* @param aUser The java bean containing user data.
	*/
	public void addUser(User aUser)
	{
	    final String aMethodName = "addUser";
		try
		{
			// The first user with a given name wins; later ones are not stored.
			m_users.put(aUser.getName(), aUser);
		}
		catch(ReplacementAttemptedException e)
		{
		    // The message has no space before "already", so name and text run together.
		    WarningLogger.add(getClass(), aMethodName, "User Input Data", "User: " + aUser.getName() + "already exists in list of users.  Duplicate not added.");
		}
	}
	
	public int getNumberOfUsers()
	{
		return m_users.size();
	}

	/**
	* @return The time interval data stored in the checking configuration.
	*/
	public TimeInterval getTimeInterval()
	{
		return m_timeInterval;
	}
	
	/**
	* @param aName The user to be retrieved (primary key).
	* @return The User(if it exists), null(otherwise).
	*/
	public User getUser(String aName)
	{
		return (User)m_users.get(aName);
	}
		
	/**
	 * @param anIndex The User to be retrieved.
	 * @return User at the ith index in the user table.
	 */
	public User getUserAt(int anIndex)
	{
		// Index order follows the map's key order, meaning users are ordered by name.
		return (User)m_users.getElementAt(anIndex);
	}

	/**
	 * @return XML String that identifies start and end of XML 
	 * segment that contains checking configuration parameters.
	 */
	public String getXmlRootNodeName()
	{
		return XML_ROOT_NODE_NAME;
	}

	/**
	 * @param aTimeInterval The time interval data stored in the 
	 * checking configuration.
	 */
	public void setTimeInterval(TimeInterval aTimeInterval)
	{
		this.m_timeInterval = aTimeInterval;
	}

   /** 
    * @see Object#toString()
    */
    public String toString()
    {
        return "Automatic Agent Checking Configuration Parameters";
    }
    
}
