/*
 * Applies a post-processing step to an extracted node's content, chosen by an argument string of
 * the form "type:arguments". The process method dispatches on the type. "classify" runs a text
 * classifier and writes its three results into sibling nodes, returning the content unchanged.
 * "url_encode" returns the URL-encoded content. Any other type raises FetchRuntimeException. One
 * shared instance is created lazily by getInstance.
 */
package com.eldatra.wrap.extract;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.textclassification.specifics.afghanpakistanborder.PCOTextClassifier;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;

/**
 * Custom post processing of extracted content, selected by
 * an expression of the form "type:arguments".
 */
public class PostProcessorCustom
  {
  
  private static PostProcessorCustom m_PostProcessorCustom;
  
  /**
   * Creates a new instance of PostProcessorCustom.
   */
  public PostProcessorCustom()
    {
    
    return;
    }
  
  
  public static PostProcessorCustom getInstance()
    {
    if (m_PostProcessorCustom == null)
      {
      m_PostProcessorCustom = new PostProcessorCustom();
      }

    return m_PostProcessorCustom;
    }
  
  public String process(ExtractedNode extractedNode, String content, String args)
    {
    
    // StringUtils.split drops empty tokens, so "url_encode:UTF-16" gives type "url_encode" and
    // arguments "UTF-16", and anything after a second colon is ignored.
    String[] pieces = StringUtils.split(args, ":");
    
    String type = pieces[0];
    String arguments = "";
    
    if (pieces.length > 1)
      {
      arguments = pieces[1];
      }
    
    // Type names match regardless of case, so "CLASSIFY" also selects classification.
    if (type.equalsIgnoreCase("classify"))
      {
      content = classyText(extractedNode, content, arguments);
      }
    else if (type.equalsIgnoreCase("url_encode"))
      {
      content = encodeText(content, arguments);
      }
    else
      {
      throw new FetchRuntimeException
        ( new StringBuffer()
          .append("Unsupported PostProcessor Option")
          .append(" ")
          .append("'").append(type).append("'")
          .toString());
      }
    
    
    return content;
    }
  
  
  private String classyText(ExtractedNode extractedNode,  String content, String args)
    {
    // Expects exactly three comma-separated sibling names, such as "country,region,border", each
    // trimmed below.
    String[] items = args.split(",");
    if (items.length == 3)
      {
      // Classifier resources come from fixed absolute paths, and the country and region keyword
      // files point to the same file.
      String modelFile  = "C:\\PCO\\TextClassification\\classifier.mdl";
      String countryKeywordsFile = "C:\\PCO\\TextClassification\\ClassificationKeywords.xml";
      String countrySynonymsFile = "C:\\PCO\\FieldMatcher\\SetOfSynonymGroupsMatchingData.xml";
      String pakistanAfghanistanBorderKeywordFile = "C:\\PCO\\TextClassification\\keywords.txt";
      String regionKeywordFile = "C:\\PCO\\TextClassification\\ClassificationKeywords.xml";

      
      String countryNamesItem = items[0].trim();
      String regionNamesItem = items[1].trim();
      String aboutpakistanafghanistanborderItem = items[2].trim();
      
      PCOTextClassifier pcoTextClassifier
       = new PCOTextClassifier
           (modelFile, countryKeywordsFile, countrySynonymsFile
           , pakistanAfghanistanBorderKeywordFile, regionKeywordFile);
      
      // The result order differs from the argument order: index 0 is the country, 1 is the border
      // answer and 2 is the region.
      String[] classifications = pcoTextClassifier.classify(null, content);     
 

        // Write each classification into the sibling node named for it
        Iterator siblingNodes = extractedNode.getSiblingNodes().iterator();
        while (siblingNodes.hasNext())
          {
          ExtractedNode currentSiblingNode = (ExtractedNode)siblingNodes.next();
          // These checks are separate ifs, so a sibling whose name matches several items is
          // written once per match and keeps the region result if that name also matches the
          // region item.
          if (currentSiblingNode.getName().equalsIgnoreCase(countryNamesItem))
            {
            currentSiblingNode.setProcessedContent(classifications[0]);
            }
          if (currentSiblingNode.getName().equalsIgnoreCase(aboutpakistanafghanistanborderItem))
            {
            currentSiblingNode.setProcessedContent(classifications[1]);
            }
          if (currentSiblingNode.getName().equalsIgnoreCase(regionNamesItem))
            {
            currentSiblingNode.setProcessedContent(classifications[2]);
            }
          }

      // Classification only changes sibling nodes, and this node's content passes through
      // unchanged.
      return content;
      }
    else
      {
      throw new FetchRuntimeException
        ("PostProcessor Evalutate 'classify' requires 3 arguments");
      }
    }
  
  private String encodeText(String content, String args)
    {
    String encoding = args;
    try
      {
      // Empty or whitespace-only arguments default to UTF-8, so with "url_encode" alone, "a b"
      // becomes "a+b".
      if (StringUtils.isBlank(encoding))
        { encoding = "UTF-8"; }
      
      String encodedText = URLEncoder.encode(content, encoding);
      
      return encodedText;
      }
    catch (UnsupportedEncodingException ex)
      {
      // The message names the rejected encoding, and the original exception is kept as the cause.
      String msg
        = new StringBuffer()
          .append("PostProcessor")
          .append(" ")
          .append("\u2018url_encode\u2019 does not support encoding:")
          .append(" ")
          .append("'").append(encoding).append("'")
          .toString();
      throw new FetchRuntimeException(msg, ex);
      }
    
    }
  
  
  
  }
