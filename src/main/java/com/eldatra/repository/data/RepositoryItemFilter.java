/*
 * Decides whether a hierarchy node passes a set of criteria. These are paired flags for folder or
 * non-folder, executable or non-executable, and enabled or disabled, plus an optional set of
 * allowed item types and optional regular expressions that the node id must contain. include
 * applies the tests in order and stops testing once one rejects the node. All flags start true and
 * both sets start empty, so a fresh filter accepts every node.
 */
package com.eldatra.repository.data;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.misc.RegExps;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.oro.text.regex.MalformedPatternException;

public class RepositoryItemFilter
{

	private Set m_types;
	private Set m_filterExpressions;

	/**
	 * Every flag starts true, so each pair lets both kinds through until a caller turns one side
	 * off.
	 */
	private boolean m_disabled = true;
	private boolean m_enabled = true;
	private boolean m_folders = true;
	private boolean m_nonFolders = true;
	private boolean m_executables = true;
	private boolean m_nonExecutables = true;

	public static RepositoryItemFilter newInstance()
	{
		return new RepositoryItemFilter();
	}

	private RepositoryItemFilter()
	{
		m_types = new HashSet();
		m_filterExpressions = new HashSet();
	}

	public Set getTypes()
	{
		return m_types;
	}

	public Set getFilterExpressions()
	{
		return m_filterExpressions;
	}

	public void addType(RepositoryItemType type)
	{
		m_types.add( type );
	}

	public void removeType(RepositoryItemType type)
	{
		m_types.remove( type );
	}

	public void addFilterExpression(String filterExpression)
	{
		m_filterExpressions.add( filterExpression );
	}

	public void removeFilterExpression(String filterExpression)
	{
		m_filterExpressions.remove( filterExpression );
	}

	public boolean isDisabled()
	{
		return m_disabled;
	}

	public void setDisabled(boolean disabled)
	{
		m_disabled = disabled;
	}

	public boolean isEnabled()
	{
		return m_enabled;
	}

	public void setEnabled(boolean enabled)
	{
		m_enabled = enabled;
	}

	public boolean isFolders()
	{
		return m_folders;
	}

	public void setFolders(boolean folders)
	{
		m_folders = folders;
	}

	public boolean isNonFolders()
	{
		return m_nonFolders;
	}

	public void setNonFolders(boolean nonFolders)
	{
		m_nonFolders = nonFolders;
	}

	public boolean isExecutables()
	{
		return m_executables;
	}

	public void setExecutables(boolean executables)
	{
		m_executables = executables;
	}

	public boolean isNonExecutables()
	{
		return m_nonExecutables;
	}

	public void setNonExecutables(boolean nonExecutables)
	{
		m_nonExecutables = nonExecutables;
	}

	/**
	 * executableIsEnabled is the caller's enabled state for the node; it is consulted only when
	 * the node's type is executable.
	 */
	public boolean include(HierarchyNode node, boolean executableIsEnabled)
	{
		boolean include = true;
		// Stages run in order: folder kind, executability, enabled state, type set, then
		// expressions; each later stage applies only while include is still true.
		RepositoryItemType type = node.getItemType();

		// If both folders and non-folders are enabled,
		// all nodes are includable.
		if (isFolders() && isNonFolders())
		{
			include = true;
		}
		else if (!isFolders() && !isNonFolders())
		{
			include = false;
		}
		else if (isFolders() && !type.getId().equals( RepositoryItemType.ID_FOLDER ))
		{
			// Only folders wanted: any non-FOLDER type is dropped here, for example a FEED node;
			// the next branch is the mirror case when only non-folders are wanted.
			include = false;
		}
		else if (isNonFolders() && type.getId().equals( RepositoryItemType.ID_FOLDER ))
		{
			include = false;
		}

		// If both executables and non-executables are enabled,
		// all nodes are includable.
		if (include)
		{
			// Same pattern for executables: with only executables on, a FOLDER node, which is not
			// executable, is rejected.
			if (isExecutables() && isNonExecutables())
			{
				include = true;
			}
			else if (!isExecutables() && !isNonExecutables())
			{
				include = false;
			}
			else if (isExecutables() && !type.isExecutable())
			{
				include = false;
			}
			else if (isNonExecutables() && type.isExecutable())
			{
				include = false;
			}
		}

		// The enabled and disabled pair applies only to executable types; other nodes skip it
		// whatever executableIsEnabled says.
		if (include && type.isExecutable())
		{
			// If both enabled and disabled are enabled,
			// all nodes are includable.
			if (isEnabled() && isDisabled())
			{
				include = true;
			}
			else if (!isEnabled() && !isDisabled())
			{
				include = false;
			}
			else if (isEnabled() && !executableIsEnabled)
			{
				// Only enabled wanted: a disabled executable is rejected; the next branch rejects
				// enabled ones when only disabled is wanted.
				include = false;
			}
			else if (isDisabled() && executableIsEnabled)
			{
				include = false;
			}
		}

		// An empty type set means no restriction; otherwise the node's type must be among those
		// added.
		if (include && !getTypes().isEmpty())
		{
			include = getTypes().contains( type );
		}

		if (include && !getFilterExpressions().isEmpty())
		{
			String id = node.getId();

			Iterator iter = getFilterExpressions().iterator();
			// Every expression must match: the loop ends at the first one the id does not contain.
			while (include && iter.hasNext())
			{
				String filterExpression = (String)iter.next();

				try
				{
					include = RegExps.contains( id, filterExpression );
				}
				catch (FetchRuntimeException e)
				{
					// A malformed pattern excludes the node instead of failing the whole filter;
					// any other failure propagates to the caller.
					if (e.getLastWrappedThrowable( MalformedPatternException.class ) != null)
					{
						include = false;
					}
					else
					{
						throw e;
					}
				}
			}
		}

		return include;
	}

}
