/*
 * Defines the fixed catalogue of repository item kinds. Each kind has an id, display text, an item
 * class name, an executable flag, icons and a test of whether a file is of that kind. A static
 * initializer fills an insertion-ordered map at class load. getType looks kinds up by id, and
 * getTypeForFile asks each kind in map order and returns the first that accepts the file. Icons
 * are read from class-path resources when a type is built.
 */
package com.eldatra.repository.data;

import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence2.FileInfo;
import com.eldatra.common.persistence2.PersistentObject;
import com.eldatra.common.util.javax.Streams;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public abstract class RepositoryItemType
	extends PersistentObject
{

	public static final String ID_NONE = "NONE";
	public static final String ID_FOLDER = "FOLDER";
	public static final String ID_FEED = "FEED";
	public static final String ID_JOB = "JOB";
	public static final String ID_THESEUS_PLAN = "THESEUSPLAN";
	public static final String ID_SCHEDULE = "SCHEDULE";
	public static final String ID_TRANSFORMATION = "TRANSFORMATION";
	public static final String ID_WEB_AGENT = "WEBAGENT";

	/**
	 * Id to type, filled by buildItemTypeMap.
	 */
	private static LinkedHashMap s_itemTypeMap;

	private static final String ICON_HOME = "/com/eldatra/repository/gui/images/";

	private String m_id;
	private String m_displayName;
	private String m_description;
	private Icon m_enabledIcon;
	private Icon m_disabledIcon;
	private boolean m_executable;
	private String m_itemClassName; // fully qualified

	/**
	 * Runs at class load, so getType and getTypeForFile work without any setup; an IO error while
	 * reading an icon here surfaces as ExceptionInInitializerError.
	 */
	static
	{
		buildItemTypeMap();
	}

	public static RepositoryItemType newInstance(Key absoluteKey, FileInfo fileInfo,
			byte[] persistentData)
	{
		// The type is rebuilt from the id in the key's relative part, giving a new instance rather
		// than the one held in the map.
		String id = convertKeyToId( absoluteKey );
		return buildItemType( id );
	}

	/**
	 * Order matters: getTypeForFile returns the first match in this order, so the types needing a
	 * named child file come before FOLDER, which matches any folder, and NONE, which matches
	 * everything, is last.
	 */
	public static void buildItemTypeMap()
	{
		s_itemTypeMap = new LinkedHashMap();

		String[] itemTypeIds =
			new String[]{
					ID_WEB_AGENT, ID_TRANSFORMATION, ID_FEED, ID_THESEUS_PLAN, ID_JOB, ID_SCHEDULE,
					ID_FOLDER, ID_NONE};

		for (int i = 0; i < itemTypeIds.length; i++)
		{
			String id = itemTypeIds[i];
			s_itemTypeMap.put( id, buildItemType( id ) );
		}
	}

	/**
	 * Each call returns a new instance with its own fileIsType; an id outside the constants throws
	 * FetchRuntimeException.
	 */
	private static RepositoryItemType buildItemType(String id)
	{
		RepositoryItemType itemType;

		if (id.equals( ID_FEED ))
		{
			itemType = new RepositoryItemType(
					id,
					"Feed",
					"Feed",
					"com.eldatra.feed.data.Feed",
					true,
					"Feed.gif",
					"FeedFaded.gif" )
			{
				public boolean fileIsType(FileInfo fileInfo)
				{
					return fileInfo.isFolder() && fileInfo.hasChildFileNamed( "feed.xml" );
				}
			};
		}
		else if (id.equals( ID_WEB_AGENT ))
		{
			itemType = new RepositoryItemType(
					id,
					"Web Agent",
					"Web Agent",
					"com.eldatra.wrap.persistencetransition.AgentWrapperForNewRepository",
					true,
					"WebAgent.gif",
					"WebAgentFaded.gif" )
			{
				public boolean fileIsType(FileInfo fileInfo)
				{
					return fileInfo.isFolder() && fileInfo.hasChildFileNamed( "agent.xml" );
				}
			};
		}
		else if (id.equals( ID_TRANSFORMATION ))
		{
			itemType = new RepositoryItemType(
					id,
					"Transformation",
					"Transformation",
					"com.eldatra.xmltransformer.persistencetransition.TransformationWrapperForNewRepository",
					false,
					"Transformation.gif",
					"TransformationFaded.gif" )
			{
				public boolean fileIsType(FileInfo fileInfo)
				{
					return fileInfo.isFolder()
							&& fileInfo.hasChildFileNamed( "transformation.xml" );
				}
			};
		}
		else if (id.equals( ID_THESEUS_PLAN ))
		{
			itemType = new RepositoryItemType(
					id,
					"Theseus Plan",
					"Theseus Plan",
					"com.eldatra.theseus.data.TheseusPlan",
					true,
					"Plan.gif",
					"PlanFaded.gif" )
			{
				public boolean fileIsType(FileInfo fileInfo)
				{
					// A plan is a plain file, not a folder, whose name ends in ".plan", for
					// example "weekly.plan".
					return !fileInfo.isFolder() && fileInfo.getName().endsWith( ".plan" );
				}
			};
		}
		else if (id.equals( ID_JOB ) || id.equals( ID_SCHEDULE ))
		{
			// One name serves as display name, description and class suffix; for example, JOB
			// gives "com.eldatra.schedule.data.Job". No icons are set.
			String name = id.equals( ID_JOB ) ? "Job" : "Schedule";
			itemType = new RepositoryItemType(
					id,
					name,
					name,
					"com.eldatra.schedule.data." + name,
					false,
					(String)null,
					(String)null )
			{
				// Jobs live in their schedule, which is reached through its repository, so no file
				// of the hierarchy is of these types.
				public boolean fileIsType(FileInfo fileInfo)
				{
					return false;
				}
			};
		}
		else if (id.equals( ID_FOLDER ))
		{
			itemType = new RepositoryItemType(
					id,
					"Folder",
					"Folder",
					"com.eldatra.repository.data.Folder",
					false,
					"Folder.gif",
					"Folder.gif" )
			{
				public boolean fileIsType(FileInfo fileInfo)
				{
					return fileInfo.isFolder();
				}
			};
		}
		else if (id.equals( ID_NONE ))
		{
			// NONE has no item class, so getItemClass returns null for it; it accepts any file as
			// the final fallback.
			itemType = new RepositoryItemType(
					id,
					"None",
					"None",
					null,
					false,
					(String)null,
					(String)null )
			{
				public boolean fileIsType(FileInfo fileInfo)
				{
					return true;
				}
			};
		}
		else
		{
			throw new FetchRuntimeException( "Unknown RepositoryTypeItem: '" + id + "'." );
		}

		return itemType;
	}

	public static Key convertIdToKey(String id)
	{
		return Key.newInstance( RepositoryItemType.class, id );
	}

	public static String convertKeyToId(Key key)
	{
		return key.toStringRelativeOnly();
	}

	public static Set getAllTypeIds()
	{
		return s_itemTypeMap.keySet();
	}

	public static Collection getAllTypes()
	{
		return s_itemTypeMap.values();
	}

	public static RepositoryItemType getType(String id)
	{
		// Returns null for an id not in the map.
		return (RepositoryItemType)s_itemTypeMap.get( id );
	}

	public static RepositoryItemType getTypeForFile(FileInfo fileInfo)
	{
		// Example: a folder holding feed.xml reaches FEED before FOLDER and is typed FEED, while a
		// plain text file matches only NONE. The null result is reached only if no type in the map
		// accepts the file.
		Iterator i = getAllTypes().iterator();
		while (i.hasNext())
		{
			RepositoryItemType type = (RepositoryItemType)i.next();
			if (type.fileIsType( fileInfo ))
			{
				return type;
			}
		}

		return null;
	}

	private static Icon getIcon(String iconName)
	{
		// Job, Schedule and None pass null names, so their icons are null.
		if (iconName == null)
		{
			return null;
		}

		try
		{
			byte[] imageData = Streams.inputStreamAsByteArray( RepositoryItemType.class
					.getResourceAsStream( ICON_HOME + iconName ) );

			return new ImageIcon( imageData );
		}
		catch (IOException e)
		{
			// Rethrown as FetchRuntimeException, an unchecked failure for whoever is building the
			// type.
			throw new FetchRuntimeException( e );
		}
	}

	private RepositoryItemType(String id, String displayName, String description,
			String itemClassName, boolean executable, String enabledIconName,
			String disabledIconName)
	{
		// Icons are loaded once here, when the type is built, not on each getter call.
		this(
				id,
				displayName,
				description,
				itemClassName,
				executable,
				getIcon( enabledIconName ),
				getIcon( disabledIconName ) );
	}

	private RepositoryItemType(String id, String displayName, String description,
			String itemClassName, boolean executable, Icon enabledIcon, Icon disabledIcon)
	{
		// The key and the id are set together from the same id; nothing in this class changes
		// either afterwards.
		setRelativeKey( convertIdToKey( id ) );
		m_id = id;
		m_displayName = displayName;
		m_description = description;
		m_enabledIcon = enabledIcon;
		m_disabledIcon = disabledIcon;
		m_executable = executable;
		m_itemClassName = itemClassName;
	}

	public String getId()
	{
		return m_id;
	}

	public String getDisplayName()
	{
		return m_displayName;
	}

	public String getDescription()
	{
		return m_description;
	}

	public Icon getEnabledIcon()
	{
		return m_enabledIcon;
	}

	public Icon getDisabledIcon()
	{
		return m_disabledIcon;
	}

	public boolean isExecutable()
	{
		return m_executable;
	}

	public String getItemClassName()
	{
		return m_itemClassName;
	}

	public Class getItemClass()
	{
		if (getItemClassName() == null)
		{
			return null;
		}
		
		try
		{
			// Loads by fully qualified name on each call; a class absent from the class path is
			// rethrown as FetchRuntimeException.
			return Class.forName( getItemClassName() );
		}
		catch (ClassNotFoundException e)
		{
			throw new FetchRuntimeException( e );
		}
	}

	public String toString()
	{
		return getDisplayName();
	}

	/**
	 * Each kind built in buildItemType supplies its own test; getTypeForFile calls it in map
	 * order.
	 */
	public abstract boolean fileIsType(FileInfo fileInfo);

}
