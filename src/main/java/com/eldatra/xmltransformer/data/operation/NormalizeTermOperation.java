package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.other.dom.Nodes;
import com.eldatra.synonymgroupmatcher.Matcher;
import com.eldatra.synonymgroupmatcher.data.DataObjectsSet;
import com.eldatra.synonymgroupmatcher.data.InMemoryObjectsSetFactory;
import com.eldatra.synonymgroupmatcher.data.Match;
import com.eldatra.synonymgroupmatcher.data.MatchMap;
import com.eldatra.synonymgroupmatcher.data.MatchResults;
import com.eldatra.synonymgroupmatcher.data.SetOfSynonymGroupsMatchingSets;
import com.eldatra.synonymgroupmatcher.data.SetOfSynonymGroupsMatchingSetsFactory;
import com.eldatra.synonymgroupmatcher.data.XmlObjectsSet;
import com.eldatra.xmltransformer.data.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Normalizes a node's text against a candidate XML using a synonym-group matcher, and either
 * replaces the node's text or inserts new sibling elements holding the transferred candidate
 * attribute values. Synonym and candidate sets are cached per instance and reloaded only when
 * their path changes.
 */
public class NormalizeTermOperation extends AbstractAlterStructureOperation
{
	// The candidate XML path.
	private String m_cp;

	// The pattern string to identify candidate objects from the candidate XML (i.e., //prices/object).
	private String m_coi;

	// Comma-delimited list of attribute names (i.e., name,number) to use for match from candidate objects.
	private String m_can;

	// Comma-delimited list of attribute names (i.e., desc,extra) to transfer to the destination tag from candidate objects.
	private String m_ctan;
	/**
	 * Parsed form of m_ctan, kept in step by setCandidateTransferAttributeNames; its length fixes
	 * how many values normalize returns.
	 */
	private String[] m_ctanStr;

	// The synonyms file path.
	private String m_sp;

	// The synonyms names to check in normalization processing.
	private String m_sn;

	// The comma-delimited names of the new nodes to create.
	private String m_nnn;
	/**
	 * Parsed form of m_nnn; applyToNode requires it to have the same length as m_ctanStr,
	 * otherwise it throws ERR_NUMRESULTS.
	 */
	private String[] m_nnnStr;

	// Flag indicating whether this is a copy operation or not.
	private boolean m_copy;

	// Matcher.
	private Matcher m_matcher;

	// Synonym Sets or null if not already loaded.
	private SetOfSynonymGroupsMatchingSets m_ss;

	// Candidates (DataObjectsSet) or null if not already loaded.
	private DataObjectsSet m_cos;

	// The log writer.
	private static PrintWriter m_lw;

	// Logging starting timestamp in ms.
	private static long m_ls;

	// Error message for pre-loading synonyms file.
	private static String ERR_SYNINIT = "Error initializing synonyms file.";

	// Error message for pre-loading candidates file.
	private static String ERR_CANDINIT = "Error initializing candidates file.";

	// Error message for matching process.
	private static String ERR_MATCHPROCESS = "Error processing matches.";

	// Error message for iterating through match results.
	private static String ERR_MATCHITER = "Error iterating through match results.";

	// Error message for creating the logfile.
	private static String ERR_LOGCREATE = "Error creating logfile.";

	// Error message for number of results not matching the number of named nodes.
	private static String ERR_NUMRESULTS = "Number of results does not match number of named new nodes.";

	// Error message for usage.
	private static String ERR_USAGE = "One or more required parameters have not been specified.";

	// Error message for input object XML document generation error.
	private static String ERR_INPUTOBJDOC = "Construction of input objects XML failed for input object: ";

	// XML input object wrapper data tag name.
	private static String DATA_ELT_NAME = "data";

	// XML input object wrapper object tag name.
	private static String OBJECT_ELT_NAME = "object";

	// XML input object item tag name.
	private static String ITEM_ELT_NAME = "item";

	// The log separator.
	private static String LOG_SEP = "|";

	// The OS-specific path for the logfile.
	private static String LOG_FILEPATH = "c:\\normalizeterm.log";

	// The indicator string to use for attribute value delimiter.
	private static String ATTRIBUTE_DELIM = ",";

	// The indicator string to use when no matches found.
	private static String NO_MATCH_INDICATOR = "_NO_MATCHES_";

	// The indicator string to use when multiple matches found (and therefore no normalization).
	private static String MULTIPLE_MATCH_INDICATOR = "_MULTIPLE_MATCHES_";

	/**
	 * Constructor.
	 */
	public NormalizeTermOperation()
	{
		setCandidatePath(null);
		setCandidateObjectIdentifier(null);
		setCandidateAttributeNames(null);
		setCandidateTransferAttributeNames(null);
		setSynonymsPath(null);
		setSynonymsNames(null);
		setCopy(false);
		// The writer and start time are static, so each new instance reopens the shared log in
		// append mode and resets the elapsed-time origin for every instance. Locking on this does
		// not serialize different instances.
		synchronized (this)
		{
			try
			{
				// Opened in append mode, so earlier runs stay in the file. A failure here makes
				// the constructor itself throw.
				m_lw = new PrintWriter(new FileOutputStream(new File(LOG_FILEPATH), true));
			}
			catch (Exception e)
			{
				throw new FetchRuntimeException(ERR_LOGCREATE, e);
			}
			// Must be set before the first logwrite, because every log line is stamped with the
			// elapsed milliseconds since this value.
			m_ls = getCurMs();
			Calendar now = Calendar.getInstance();
			SimpleDateFormat fmtr = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
			logwrite("***** LOGFILE STARTED " + fmtr.format(now.getTime()) + " *****");
		}
		m_matcher = new Matcher();
		// The cached sets start empty and are loaded lazily on the first normalize call.
		setSynSets(null);
		setCandObjSet(null);
	}

	/**
	 * Returns synonym sets or null if none loaded.
	 * @return the synonym sets or null.
	 */
	private SetOfSynonymGroupsMatchingSets getSynSets()
	{
		return m_ss;
	}

	/**
	 * Sets synonym sets or null value.
	 * @param a_ss the synonym sets or null.
	 */
	private void setSynSets(SetOfSynonymGroupsMatchingSets a_ss)
	{
		m_ss = a_ss;
	}

	/**
	 * Returns candidate object set or null if none loaded.
	 * @return the candidate object set or null.
	 */
	private DataObjectsSet getCandObjSet()
	{
		return m_cos;
	}

	/**
	 * Sets candidate object set or null if none loaded.
	 * @param a_cos the candidate object set or null.
	 */
	private void setCandObjSet(DataObjectsSet a_cos)
	{
		m_cos = a_cos;
	}

	/**
	 * Returns the log writer.
	 * @return the log writer.
	 */
	private PrintWriter getLogWriter()
	{
		return m_lw;
	}

	/**
	 * Returns the log start time.
	 * @return the log start time in ms.
	 */
	private long getLogStart()
	{
		return m_ls;
	}

	/**
	 * Returns the Matcher to use.
	 * @return the Matcher.
	 */
	private Matcher getMatcher()
	{
		return m_matcher;
	}

	/**
	 * Returns the candidate XML path.
	 * @return the candidate XML path.
	 */
	public String getCandidatePath()
	{
		return m_cp;
	}

	/**
	 * Sets the candidate XML path.
	 * @param a_cp the candidate XML path.
	 */
	public void setCandidatePath(String a_cp)
	{
		// If we switched candidates, clear out the cached candidate set.
		if (m_cp != null && a_cp != null && !a_cp.equals(m_cp))
		{
			// The cache is cleared only when both the old and new paths are non-null and differ.
			// Setting the path to null, or setting it for the first time, keeps any cached set.
			setCandObjSet(null);
		}
		m_cp = a_cp;
		fireChangeEventOccurred();
	}

	/**
	 * Returns the pattern of XML tags identifying candidate objects.
	 * @return the pattern of XML tags identifying candidate objects.
	 */
	public String getCandidateObjectIdentifier()
	{
		return m_coi;
	}

	/**
	 * Sets the pattern of XML tags identifying candidate objects.
	 * @param a_coi the pattern of XML tags identifying candidate objects.
	 */
	public void setCandidateObjectIdentifier(String a_coi)
	{
		m_coi = a_coi;
		fireChangeEventOccurred();
	}

	/**
	 * Returns comma-delimited list of attributes (i.e., _att1,att2,att3) from the candidate object to consider when finding a match.
	 * @return comma-delimited list of attributes.
	 */
	public String getCandidateAttributeNames()
	{
		return m_can;
	}

	/**
	 * Sets the list of comma-delimited attributes names (i.e, _att1,att2,att3) from the candidate object to consider when finding a match.
	 * @param a_can the comma-delimited list of attribute names.
	 */
	public void setCandidateAttributeNames(String a_can)
	{
		m_can = a_can;
		fireChangeEventOccurred();
	}

	/**
	 * Returns comma-delimited list of attributes (i.e., _att1,att2,att3) from the candidate object to transfer to the tag when creating a normalized tag.
	 * @return comma-delimited list of attributes.
	 */
	public String getCandidateTransferAttributeNames()
	{
		return m_ctan;
	}

	/**
	 * Sets the list of comma-delimited attributes names (i.e, _att1,att2,att3) from the candidate object to transfer to the tag when creating a normalized tag.
	 * @param a_ctan the comma-delimited list of attribute names.
	 */
	public void setCandidateTransferAttributeNames(String a_ctan)
	{
		m_ctan = a_ctan;
		// This must be re-parsed here, because normalize sizes its result from m_ctanStr rather
		// than from m_ctan.
		m_ctanStr = commaDelimStrToArray(m_ctan);
		fireChangeEventOccurred();
	}

	/**
	 * Converts a comma-delimted string to an arroy of strings.
	 * @param a_str the comma-delimited string to convert.
	 * @return the array of strings for the comma-delimited string.
	 */
	private String[] commaDelimStrToArray(String a_str)
	{
		// A null input yields null, not an empty array. Empty tokens are skipped by
		// StringTokenizer, so "a,,b" yields two names, and each name is trimmed.
		String[] result = null;
		if (a_str != null)
		{
			ArrayList lst = new ArrayList();
			StringTokenizer st = new StringTokenizer(a_str, ATTRIBUTE_DELIM);
			while (st.hasMoreTokens())
			{
				lst.add(st.nextToken());
			}
			result = new String[lst.size()];
			for (int i=0;i<lst.size();i++)
			{
				result[i] = lst.get(i).toString().trim();
			}
		}
		return result;
	}

	/**
	 * Returns the synonyms path.
	 * @return the synonyms path.
	 */
	public String getSynonymsPath()
	{
		return m_sp;
	}

	/**
	 * Sets the the synonyms path.
	 * @param a_sp the synonyms path.
	 */
	public void setSynonymsPath(String a_sp)
	{
		// If we switched synonyms, clear out the cached synonyms.
		if (m_sp != null && a_sp != null && !a_sp.equals(m_sp))
		{
			// Same rule as for the candidate path: the cached synonyms are dropped only when
			// switching from one non-null path to a different non-null path.
			setSynSets(null);
		}
		m_sp = a_sp;
		fireChangeEventOccurred();
	}

	/**
	 * Returns the synonym names to check in normalization processing.
	 * @return the synonym names to check in normalization processing.
	 */
	public String getSynonymsNames()
	{
		return m_sn;
	}

	/**
	 * Sets the synonyms names to check in normalization processing.
	 * @param a_sn the synonyms names to check in normalization processing.
	 */
	public void setSynonymsNames(String a_sn)
	{
		m_sn = a_sn;
		fireChangeEventOccurred();
	}

	/**
	 * Returns the new node name(s) to be created.
	 * @return the new node name(s) to be created.  
	 */
	public String getNewNodeName()
	{
		return m_nnn;
	}

	/**
	 * Sets the new node name(s) to be created.
	 * @param a_nnn the new node name(s) to be created.
	 */
	public void setNewNodeName(String a_nnn)
	{
		m_nnn = a_nnn;
		// The names are re-parsed on every set. m_nnnStr stays null until this is called, because
		// the constructor never sets it.
		m_nnnStr = commaDelimStrToArray(m_nnn);
		fireChangeEventOccurred();
	}

	/**
	 * Returns whether this is a copy operation or not.
	 * @return true if this is a copy operation being performed.
	 */
	public boolean isCopy()
	{
		return m_copy;
	}

	/**
	 * Sets whether this is a copy operation or not.
	 * @param a_copy true if this should be a copy operation.
	 */
	public void setCopy(boolean a_copy)
	{
		m_copy = a_copy;
		fireChangeEventOccurred();
	}
	
	/**
	 * Applies payload operation to node.
	 * @param a_node the node to apply to.
	 * @param a_ctx the processing context.
	 */
	protected void applyToNode(Node a_node, Operation.Context a_ctx)
	{
		// Get source data (name and value).
		String nodeName = a_node.getNodeName();
		String nodeValue = null;
		// The value is taken from the first child only, so an element with mixed or several text
		// children uses just its first node.
		Node node = a_node.getFirstChild();
		if (node != null)
		{
			nodeValue = node.getNodeValue();
		}

		// Initialize destination data (name and value).
		String newName = getNewNodeName();
		String newValue = nodeValue;
		String result = null;

		// Prepare for normalization.
		String cp = getCandidatePath();
		String coi = getCandidateObjectIdentifier();
		String can = getCandidateAttributeNames();
		String ctan = getCandidateTransferAttributeNames();
		String sp = getSynonymsPath();
		String sn = getSynonymsNames();
		String[] normResult = null;
		// Normalization runs only when all six parameters are set. If some but not all are set,
		// ERR_USAGE is thrown. If none is set, the node is left untouched.
		if (cp != null && coi != null && can != null && ctan != null && sp != null && sn != null)
		{
			// Perform normalization and update results.
			normResult = normalize(nodeName, nodeValue, cp, coi, can, ctan, sp, sn);
			// Every result index must have a node name. For example, ctan "desc,extra" with nnn
			// "a" fails here.
			if (m_nnnStr != null && normResult.length != m_nnnStr.length)
			{
				throw new FetchRuntimeException(ERR_NUMRESULTS);
			}

			// If copy, create the new elements.  Otherwise, replace the existing one.
			if (isCopy() && newName != null)
			{
				for (int i=0;i<normResult.length;i++)
				{
					Element oldNode = (Element)a_node;
					Document xmlDoc = a_node.getOwnerDocument();
					Element newNode = Nodes.newElement(xmlDoc, m_nnnStr[i], normResult[i]);
					oldNode.getParentNode().insertBefore(newNode, oldNode);
					a_ctx.addToNodesAffectedAfter(newNode);
				}
			}
			else
			{
				// The element is renamed to its own name, so only the first result is kept. The
				// text is replaced only if the element already has a first child.
				Element newNode = (Element)Utils.replaceNodeWithRenamedNode(a_node, nodeName);
				node = newNode.getFirstChild();
				if (node != null)
				{
					node.setNodeValue(normResult[0]);
				}
				a_ctx.addToNodesAffectedAfter(newNode);
			}
		}
		else if (cp != null || coi != null || can != null || ctan != null || sp != null || sn != null)
		{
			// We have some but not all parameters specified, so throw an error.
			throw new FetchRuntimeException(ERR_USAGE);
		}
		// All parameters are null, which is fine (they just aren't specified), so just return.
	}
	
	/**
	 * Normalizes the specified node name and value.
	 * @param a_name the node name.
	 * @param a_val the node value.
	 * @param a_cp the candidate XML path.
	 * @param a_coi the pattern of XML tags identifying candidate objects.
	 * @param a_can comma-delimted list of candidate attribute names to match upon.
	 * @param a_ctan comma-delimted list of candidate attribute names to transfer to the node.
	 * @param a_sp the synonyms path.
	 * @param a_sn the synonyms names.
	 * @return the normalized values; or, if no single match is found, the indicator strings.
	 */
	private String[] normalize(String a_name, String a_val, String a_cp, String a_coi, String a_can, String a_ctan, String a_sp, String a_sn)
	{
		// The normalized values.
		String[] result = null;

		// Ensure synonyms are loaded.
		SetOfSynonymGroupsMatchingSets synSets = null;
		try
		{
			synSets = getSynSets();
			if (synSets == null)
			{
				// The synonyms are loaded once and reused on later nodes until setSynonymsPath
				// switches to a different path.
				synSets = SetOfSynonymGroupsMatchingSetsFactory.create(new File(a_sp));
				setSynSets(synSets);
			}
		}
		catch (Exception e)
		{
			throw new FetchRuntimeException(ERR_SYNINIT, e);
		}

		// Ensure candidates are initialized.
		DataObjectsSet candObjSet = null;
		try
		{
			candObjSet = getCandObjSet();
			if (candObjSet == null)
			{
				// The candidates are loaded with the transfer names as well as the identifier, so
				// the match result can carry those attributes.
				candObjSet = InMemoryObjectsSetFactory.create(new File(a_cp), a_coi, a_ctan);
				setCandObjSet(candObjSet);
			}
		}
		catch (Exception e)
		{
			throw new FetchRuntimeException(ERR_CANDINIT, e);
		}

		// Build input objects set. 
		logwrite("Input object is [" + a_val + "]");
		Document doc = null;
		try
		{
			doc = Nodes.newDocument();
			Element dataElt = Nodes.newElement(doc, DATA_ELT_NAME);
			Element objElt = Nodes.newElement(doc, OBJECT_ELT_NAME);
			doc.appendChild(dataElt);
			dataElt.appendChild(objElt);
			// The node value is wrapped as data/object/item, so it forms a one-object input set.
			// The XPath on the next line selects that object.
			objElt.appendChild(Nodes.newElement(doc, ITEM_ELT_NAME, a_val));
		}
		catch (Exception e)
		{
			throw new FetchRuntimeException(ERR_INPUTOBJDOC + a_val, e);
		}
		DataObjectsSet inputObjSet = new XmlObjectsSet(doc, "//" + DATA_ELT_NAME + "/" + OBJECT_ELT_NAME);

		MatchResults mr = null;
		try
		{
			mr = getMatcher().process(synSets, a_sn, candObjSet, a_can, inputObjSet, ITEM_ELT_NAME, a_ctan);
		}
		catch (Exception e)
		{
			throw new FetchRuntimeException(ERR_MATCHPROCESS, e);
		}

		// Process the results.
		try
		{
			// The result always has one slot per transfer name. When MatchResults is null, the
			// slots are left as nulls rather than indicator strings.
			result = new String[m_ctanStr.length];
			if (mr == null)
			{
				logwrite("WARNING: Empty MatchResults object for [" + a_val + "].");
			}
			else
			{
				MatchMap map = mr.getMappings();
				Set s = map.keySet();
				Iterator iter = s.iterator();
				// Only the first key of the mapping is read, which fits the single input object
				// built above. An empty map makes next() throw, and that is reported as
				// ERR_MATCHITER.
				String nx = (String)iter.next();
				Match theMatch = (Match)map.get(nx);		
				if (theMatch == null || theMatch.getMatches() == null)
				{
					logwrite("WARNING: No matches for [" + a_val + "].");
					for (int i=0;i<m_ctanStr.length;i++)
					{
						result[i] = NO_MATCH_INDICATOR;
					}
				}
				else if (theMatch.hasMultipleMatches())
				{
					logwrite("WARNING: Multiple matches found for [" + a_val + "].");
					for (int i=0;i<m_ctanStr.length;i++)
					{
						result[i] = MULTIPLE_MATCH_INDICATOR;
					}
				}
				else
				{
					DataObjectsSet dObjs = mr.getObjectsSet();
					for (int i=0;i<m_ctanStr.length;i++)
					{
						// The values are read from the first object of the result set, with names
						// given Matcher's attribute prefix.
						result[i] = dObjs.get(0).getAttributeValue(Matcher.ATTRIBUTE_PREFIX + m_ctanStr[i]);
					}
					logwrite("Matched [" + a_val + "]-->[" + arrayAsString(result) + "]");
				}		
			}
			return result;
		}
		catch (Exception e)
		{
			throw new FetchRuntimeException(ERR_MATCHITER, e);
		}
	}

	/**
	 * Returns current milliseconds.
	 * @return current milliseconds.
	 */
	private long getCurMs()
	{
		return System.currentTimeMillis();
	}

	/**
	 * Formats message and outputs it to the logfile.
	 * @param a_msg the message to format and output.
	 */
	private void logwrite(String a_msg)
	{
		StringBuffer sb = new StringBuffer();
		// Each line is stamped with the milliseconds since m_ls, in the form elapsed|message.
		sb.append(getCurMs()-getLogStart());
		sb.append(LOG_SEP);
		sb.append(a_msg);		
		getLogWriter().println(sb);
		getLogWriter().flush();
	}
	
	/**
	 * Returns provided object array as a string.
	 * @param a_objs the object array to convert to a string.
	 * @return the string built on the object array.
	 */
	private String arrayAsString(Object[] a_objs)
	{
		StringBuffer sb = new StringBuffer();
		if (a_objs != null)
		{
			for (int i=0;i<a_objs.length;i++)
			{
				sb.append(i>0?",":"");
				// A null element is written as "null", so a matched attribute with no value can
				// still be logged.
				sb.append(a_objs[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns cloned copy of Operation.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		// This is a shallow copy. The cached sets, the matcher and the parsed arrays are shared
		// with the clone.
		NormalizeTermOperation operation = (NormalizeTermOperation)super.clone();
		return operation;
	}
}
