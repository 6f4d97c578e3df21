/*
 * Represents one sample document of a wrapper and loads its content on demand. getDocument fetches
 * the bytes from the agent's repository by agent id, the wrapper's folder id and the file name, so
 * a wrapper must be set first. The loaded Document is cached until releaseDocument. The token list
 * and n-gram signature are derived from that content and cached together with the tokenizer that
 * produced them; a different tokenizer makes them rebuild. Learn values hold marked character and
 * token ranges in the document.
 */
package com.eldatra.wrap.agent;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.PersistentObject;
import com.eldatra.tokenization.api.TokenList;
import com.eldatra.tokenization.api.Tokenizer;
import com.eldatra.tokenization.impl.TokenizationContext;
import com.eldatra.wrap.agent.repository.AgentRepository;
import com.eldatra.wrap.classify.ngram.NGramSignature;
import com.eldatra.wrap.document.main.Document;
import com.eldatra.wrap.document.main.DocumentSaver;

import java.util.List;

public class SampleDocument extends PersistentObject
{	
	private Wrapper			m_wrapper;
	private int				m_id;
	private String 			m_fileName;
	private String			m_sourceUrl;
	private Document		m_document;
	/**
	 * Holds LearnValue entries; null when the page had none.
	 */
	protected List			m_learnValues;
	
	//
	//  Will meta data be stored with content?
	//
	private boolean			m_storeMetaDataWithContent;
	/**
	 * Cached per instance for the tokenizer they were built with; another tokenizer rebuilds them.
	 */
	private TokenList 		m_tokenList;
	/**
	 * Built from m_tokenList and cleared whenever that list is rebuilt.
	 */
	private NGramSignature	m_nGramSignature;
	/**
	 * The tokenizer that built m_tokenList, compared by identity rather than equals.
	 */
	private Tokenizer		m_tokenizer;

	/**
	 * One marked span of the document, given by character and token start and end; the factory
	 * fills any missing bound with -1.
	 */
	public static class LearnValue 
	{
		private String					m_id;
		private int						m_flags;
		
		//
		//  Start character offset.
		//
		private int						m_startCharacter;
		private int						m_endCharacter;
		private int						m_startToken;
		private int						m_endToken;
		
		protected LearnValue(String id,
							 int flags,
							 int startCharacter,
							 int endCharacter,
							 int startToken,
							 int endToken)
		{
			m_id = id;
			m_flags = flags;
			m_startCharacter = startCharacter;
			m_endCharacter = endCharacter;
			m_startToken = startToken;
			m_endToken = endToken;
		}
	
		public String getId()
		{
			return m_id;
		}
		
		public int getFlags()
		{
			return m_flags;
		}
		
		public int getStartCharacter()
		{
			return m_startCharacter;
		}
	
		public int getEndCharacter()
		{
			return m_endCharacter;
		}
		
		public int getStartToken()
		{
			return m_startToken;
		}
		
		public int getEndToken()
		{
			return m_endToken;
		}
	}
	
	/**
	 * Rebuilds when there is no list yet or the context's tokenizer is a different object from the
	 * cached one. Rebuilding also drops the n-gram signature so it cannot outlive the tokens it
	 * came from. Tokenizing calls getDocument, which may load content from the repository.
	 */
	public TokenList getTokenList(TokenizationContext tokenizationContext)
	{
		if (m_tokenList == null || m_tokenizer != tokenizationContext.getTokenizer())
		{
			m_tokenList = tokenizationContext.tokenize(getDocument().getContent());
			m_tokenizer = tokenizationContext.getTokenizer();
			m_nGramSignature = null;
		}
		
		return m_tokenList;
	}
	
	public NGramSignature getNGramSignature(TokenizationContext tokenizationContext)
	{
		// The tokenizer is checked before getTokenList runs; when it changed, getTokenList
		// rebuilds the tokens and records the new tokenizer, and the signature is then built from
		// those fresh tokens.
		if (m_nGramSignature == null || m_tokenizer != tokenizationContext.getTokenizer())
		{
			m_nGramSignature = NGramSignature.newInstance(getTokenList(tokenizationContext));
		}
		
		return m_nGramSignature;
	}
	
	public Wrapper getWrapper()
	{
		return m_wrapper;
	}
	
	public void setWrapper(Wrapper wrapper)
	{
		m_wrapper = wrapper;
	}
	
	public int getId()
	{
		return m_id;
	}
	
	public void setId(int id)
	{
		m_id = id;
	}
	
	public String getFileName()
	{
		return m_fileName;
	}
	
	public void setFileName(String fileName)
	{
		m_fileName = fileName;
	}
	
	public boolean isStoreMetaDataWithContent()
	{
		return m_storeMetaDataWithContent;
	}
	
	public void setStoreMetaDataWithContent(boolean storeMetaDataWithContent)
	{
		m_storeMetaDataWithContent = storeMetaDataWithContent;		
	}
	
	public String getSourceUrl()
	{
		return m_sourceUrl;
	}
	
	public void setSourceUrl(String sourceUrl)
	{
		m_sourceUrl = sourceUrl;
	}
	
	public Document getDocument()
	{
		// Loaded once and reused until releaseDocument clears it.
		if (m_document == null)
		{
			Agent agent = getWrapper().getAgent();
			AgentRepository repository = agent.getAgentRepository();
			Double.parseDouble(agent.getVersion());
			Long.parseLong(agent.getBuild());
			byte[] contents = repository.getSampleDocumentContents(
				agent.getId(), getWrapper().getFolderId(), getFileName());

			// Null contents mean the repository holds no file for this agent, folder and name;
			// that becomes a FetchRuntimeException naming the document, repository and agent.
			if (contents == null)
			{
				String msg =
					"Sample Document '"
						+ toDisplayString()
						+ "' is not stored in repository '"
						+ repository.toDisplayString()
						+ "' for agent '"
						+ agent.toDisplayString()
						+ "'";
				throw new FetchRuntimeException(msg);
			}

			// Content stored with metadata is parsed as a saved document in UTF-8; otherwise the
			// raw bytes become a Document with both other arguments null.
			if (isStoreMetaDataWithContent())
			{
				m_document = DocumentSaver.createDocumentFromBytes(contents, "UTF-8"); 
			}
			else
			{
				m_document = new Document(contents, null, null);
			}
		}
		
		return m_document;
	}		
	
	/**
	 * Frees only the cached content; the token list and signature stay cached and are not rebuilt
	 * when getDocument loads again.
	 */
	public void releaseDocument()
	{
		m_document = null;
	}
	
	/**
	 * Wrapper id, a dot and the file name; wrapper 7 with file page.html gives "7.page.html".
	 */
	public String getFileNameWithWrapper()
	{
		return getWrapper().getId() + "." + getFileName();
	}
	
	public String toDisplayString()
	{
		return getFileNameWithWrapper();
	}
	
	public void setLearnValues(List learnValues)
	{
		m_learnValues = learnValues;
	}
	
	public List getLearnValues()
	{
		return m_learnValues;
	}
}
