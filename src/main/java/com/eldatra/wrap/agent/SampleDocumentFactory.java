/*
 * Builds a SampleDocument from a PAGE element of an agent's XML. buildObjectCustom takes a Map
 * carrying the Wrapper and the PAGE element. It reads the id attribute and the Name, Url,
 * FileFormat and LEARNVALUE children, then fills a new SampleDocument through its setters.
 * buildDescriptor registers SampleDocument as the class this factory describes.
 */
package com.eldatra.wrap.agent;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.ClassDescriptor;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.persistence.PersistentObject;
import com.eldatra.common.util.misc.EncodeUtil;
import com.eldatra.other.dom.Nodes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SampleDocumentFactory extends ObjectFactory 
{
	public ClassDescriptor buildDescriptor()
	{
		ClassDescriptor descriptor = new ClassDescriptor();

		descriptor.setDescribedClass(SampleDocument.class);
		descriptor.setKeyPropertyNames(null);
		descriptor.setPersistent(true);
		descriptor.setPersistentLocation(101);
		descriptor.setPersistentFormat(201);

		return descriptor;
	}
	
	public PersistentObject buildObjectCustom(Object data)
	{
		try
		{
			// data must be a Map with "Wrapper" and "DocumentRootNode" entries; the wrapper only
			// decides whether the Url is Base64-encoded and is not set on the result.
			Wrapper wrapper = (Wrapper)((Map)data).get("Wrapper");
			Element documentRootNode = (Element)((Map)data).get("DocumentRootNode");
			boolean shouldUseBase64 = 
				!AgentFactory.agentXmlDoesNotIncludeBase64AndIsUTF16(wrapper.getAgent());

			Nodes.validateName(documentRootNode, "PAGE");
	
			String id = documentRootNode.getAttribute("id");
			String fileName = null;
			boolean storeMetaDataWithContent = false;
			String urlString = null;
			List learnValues = null;
			
			NodeList nodeList = documentRootNode.getChildNodes();
	
			// Children with any other name are ignored.
			for (int i = 0; i < nodeList.getLength(); i++)
			{
				Node node = nodeList.item(i);
	
				String nodeName = node.getNodeName();
				
				if (nodeName.equals("Name"))
				{
					fileName = Nodes.getFirstChildValue(node);
				}
				else if (nodeName.equals("Url"))
				{
					urlString = Nodes.getFirstChildValue(node);
					if (shouldUseBase64)
					{
						urlString = EncodeUtil.decodeBase64(urlString);
					}
				}
				else if (nodeName.equals("FileFormat"))
				{
					int fileFormat = Integer.valueOf(Nodes.getFirstChildValue(node)).intValue();
					// Any format of 1 or more means the stored bytes carry metadata, which later
					// makes getDocument parse them with DocumentSaver.
					if (fileFormat >= 1)
					{
						storeMetaDataWithContent = true;
					}
				}
				else if (nodeName.equals("LEARNVALUE"))
				{
					String learnValueId = ((Element)node).getAttribute("id");
					// A missing attr attribute yields an empty string, which parseInt rejects,
					// failing the whole build.
					int attr = Integer.parseInt(((Element)node).getAttribute("attr"));
					// Each bound stays -1 when its child element is absent.
					int stac = -1;
					int endc = -1;
					int stat = -1;
					int endt = -1;
	
					NodeList childNodeList = node.getChildNodes();
					
					for (int j = 0; j < childNodeList.getLength(); j++)
					{
						Node childNode = childNodeList.item(j);
						String childNodeName = childNode.getNodeName();
	
						if (childNodeName.equals("Stac"))
						{
							stac = Integer.parseInt(Nodes.getFirstChildValue(childNode));
						}
						else if (childNodeName.equals("Endc"))
						{
							endc = Integer.parseInt(Nodes.getFirstChildValue(childNode));
						}
						else if (childNodeName.equals("Stat"))
						{
							stat = Integer.parseInt(Nodes.getFirstChildValue(childNode));
						}
						else if (childNodeName.equals("Endt"))
						{
							endt = Integer.parseInt(Nodes.getFirstChildValue(childNode));
						}
					}
	
					// The list is created lazily, so a page without LEARNVALUE elements leaves
					// learnValues null.
					if (learnValues == null)
					{
						learnValues = new ArrayList();
					}
					
					learnValues.add(new SampleDocument.LearnValue(learnValueId, attr, stac, endc, stat, endt));					
				}
			}
	
			// Checked after the loop because getAttribute returns an empty string for a missing
			// id; a non-numeric id fails later in parseInt.
			if (id.equals(""))
			{
				throw new FetchRuntimeException("SampleDocument has no id.");
			}
	
			if (fileName == null)
			{
				throw new FetchRuntimeException("SampleDocument has no fileName.");
			}
	
			SampleDocument sampleDoc = new SampleDocument();
			sampleDoc.setId(Integer.parseInt(id));
			sampleDoc.setFileName(fileName);
			sampleDoc.setStoreMetaDataWithContent(storeMetaDataWithContent);
			sampleDoc.setSourceUrl(urlString);
			sampleDoc.setLearnValues(learnValues);
	
			return sampleDoc;
		}
		catch (Throwable e)
		{
			// Every failure, including the FetchRuntimeExceptions thrown above and parse errors,
			// leaves as a FetchRuntimeException wrapping the cause.
			throw new FetchRuntimeException(e);
		}
	}
}
