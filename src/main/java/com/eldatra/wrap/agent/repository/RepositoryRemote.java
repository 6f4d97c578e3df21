/*
 * Reads a repository held on a remote server over HTTP. Each supported read builds a relative
 * request path with query parameters. makeHttpRequestReturnDocument joins that path to the
 * configured server URL, fetches it through DocumentRequest, and checks the reply for an error
 * before the content is handed back as text or bytes. Hierarchy reads parse the returned XML into
 * a DOM Document. A not-found reply becomes null, and other request failures become
 * FetchRuntimeException. The server URL must be set before any request is made.
 */
package com.eldatra.wrap.agent.repository;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.informant.Informant;
import com.eldatra.common.persistence2.RemoteUtils;
import com.eldatra.common.util.javax.Collections;
import com.eldatra.common.util.misc.EncodeUtil;
import com.eldatra.other.dom.Nodes;
import com.eldatra.wrap.document.request.DocumentNotFoundException;
import com.eldatra.wrap.document.request.DocumentRequest;
import com.eldatra.wrap.document.request.DocumentRequestException;
import com.eldatra.wrap.document.request.RequestDeclaration;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Set;

import org.w3c.dom.Document;

public class RepositoryRemote extends AbstractRepository
{
	/**
	 * Base URL of the remote server. It is null until setRemoteServerUrlString is called, and
	 * building a request URL while it is null throws NullPointerException.
	 */
	private String m_remoteServerUrlString = null;
	
	public Object clone() throws CloneNotSupportedException
	{
		RepositoryRemote newRepository = (RepositoryRemote) super.clone();
		// Copies the server URL into the clone so that both objects send requests to the same
		// server.
		newRepository.m_remoteServerUrlString = m_remoteServerUrlString;
		return newRepository;
	}
	
	public void setRemoteServerUrlString(String urlString)
	{
		m_remoteServerUrlString = urlString;
	}
	
	public String getRemoteServerUrlString()
	{
		return m_remoteServerUrlString;
	}
	
	public String toDisplayString()
	{
		return getRemoteServerUrlString();
	}
	
	public Document buildHierarchyAsXmlDocument(
		HierarchyFilter filter,
		boolean shouldSetEnabledStatus,
		Set disabledNodeIds)
	{
		// The query string always ends with shouldSetEnabledStatus; disabledNodeIds is added only
		// when a set is given.
		// A null filter (no filtering, as refreshHierarchy() asks) sends no filter values.
		String queryString = (filter == null) ? "" : HierarchyFilter.buildHierarchyFilterAsQueryString(filter) + "&";
		queryString = queryString + "shouldSetEnabledStatus=" + String.valueOf(shouldSetEnabledStatus);
		
		if (disabledNodeIds != null)
		{
			queryString += "&disabledNodeIds=" + Collections.asCommaDelimitedString(disabledNodeIds);
		}
	
		String request;
		
		// The admin path is used only when a filter asks for disabled nodes. For example, a null
		// filter with shouldSetEnabledStatus false requests
		// "repository/get?type=hierarchy&shouldSetEnabledStatus=false".
		if (filter != null && filter.includeDisabledNodes())
		{
			request = "admin/repository/get?type=hierarchy&" + queryString;
		}
		
		else
		{
			request = "repository/get?type=hierarchy&" + queryString;
		}
		
		String xmlString = makeHttpRequest(request);
		Document xmlDoc = Nodes.parse(xmlString, true);
		return xmlDoc;
	}
	
	public Document buildHierarchyNodeAsXmlDocument(
		HierarchicalId hierarchicalId,
		HierarchyFilter filter,
		boolean shouldSetEnabledStatus,
		Set disabledNodeIds )
	{
		Informant.notYetImplemented();
		return null;
	}
	
	/**
	 * Returns the reply body as text, or null when the server reports the document as not found.
	 */
	protected String makeHttpRequest(String relativeUrl)
	throws FetchRuntimeException
	{
		com.eldatra.wrap.document.main.Document doc = makeHttpRequestReturnDocument(relativeUrl);

		if (doc == null)
		{
			return null;
		}
		
		return doc.getContent();
	}

	/**
	 * Same fetch as makeHttpRequest, but returns the raw body bytes for binary content such as
	 * files and zipped items.
	 */
	protected byte[] makeHttpRequestReturnBytes(String relativeUrl)
	throws FetchRuntimeException
	{
		com.eldatra.wrap.document.main.Document doc = makeHttpRequestReturnDocument(relativeUrl);

		if (doc == null)
		{
			return null;
		}
		
		return doc.getContentAsBytes();
	}
	
	private com.eldatra.wrap.document.main.Document makeHttpRequestReturnDocument(String relativeUrl)
	throws FetchRuntimeException
	{
		// A server URL given with its closing "/" must not make "//" before the request path.
		String url = getRemoteServerUrlString().replaceAll("/+$", "") + "/" + relativeUrl;
		DocumentRequest request = new DocumentRequest( new RequestDeclaration(url, true) );
		com.eldatra.wrap.document.main.Document doc;
		
		try
		{
			doc = request.getDocument();
		}
		
		catch (DocumentNotFoundException dnfe)
		{
			return null;
		}
		
		catch (DocumentRequestException dre)
		{
			throw new FetchRuntimeException(dre);
		}
		
		// Runs only after a successful fetch, so an error reported inside a normal reply body is
		// thrown rather than returned as content.
		checkIfError( doc.getContent() );
		
		return doc;
	}

	protected void checkIfError(String xmlString)
	throws FetchRuntimeException
	{
		// A null result means the text carries no error report and the method returns normally.
		FetchRuntimeException error = 
			RemoteUtils.buildErrorFromErrorString(xmlString);
			
		if (error == null)
		{
			return;
		}
		
		throw error;
	}


	public void createFolder(HierarchicalId aHierarchicalId)
	{
		Informant.notYetImplemented();
	}
	
	public void deleteFile(HierarchicalId aHierarchicalId, String aFileReference)
	{
		Informant.notYetImplemented();
	}
	
	public boolean doesFileExist(HierarchicalId aHierarchicalId, String aFileReference)
	{
		// Only the file reference is URL-encoded; the node id goes in as its toString form.
		String request =
			"admin/repository/exists?type=file" +
			"&node="	+ aHierarchicalId.toString() +
			"&file="	+ EncodeUtil.encodeUrl(aFileReference);
			
		String xmlString = makeHttpRequest(request);
		return RemoteUtils.getResultAsBoolean(xmlString);
	}
	
	public byte[] getFileContents(HierarchicalId aHierarchicalId, String aFileReference)
	throws FileNotFoundException
	{
		String request = 
			"admin/repository/get?type=file" +
			"&node="	+ aHierarchicalId.toString() +
			"&file="  + EncodeUtil.encodeUrl(aFileReference);
				
		byte[] bytes = makeHttpRequestReturnBytes(request);
		
		// A null here means the fetch got a not-found reply, which is turned into the checked
		// FileNotFoundException.
		if (bytes == null)
		{
			throw new FileNotFoundException();
		}

		return bytes;
	}
	
	public void updateFileContents(HierarchicalId aHierarchicalId, String aFileReference, byte[] someContents)
	throws IOException
	{
		Informant.notYetImplemented();
	}
	
	public void writeFileContents(HierarchicalId aHierarchicalId, String aFileReference, byte[] someContents)
	throws IOException
	{ 
		Informant.notYetImplemented();
	}
	
	public byte[] getZippedRepositoryItem(HierarchicalId anId)
	{
		String request = 
			"admin/repository/get?type=zippeditem" +
			"&node="	+ anId.toString();
				
		// Unlike getFileContents, a missing item comes back as null instead of raising an
		// exception.
		byte[] bytes = makeHttpRequestReturnBytes(request);
		return bytes;
		
	}
	
	public void addZippedRepositoryItem(HierarchicalId anId, byte[] aZippedItem)
	{
		Informant.notYetImplemented();
	}

}
