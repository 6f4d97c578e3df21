/*
 * Scans the sample documents of every wrapper of each agent in an on-disk agent repository and
 * logs how each page declares its content type. testSamplePages(String) loads the repository,
 * walks its node tree depth-first to collect the agent nodes, and hands each one to
 * testSamplePages(AgentNode), which loads each sample document and passes it to testDocument.
 * testDocument counts "content-type" occurrences and picks one of three child loggers, so a
 * logging configuration can send pages with none, one or several occurrences to separate outputs.
 * testRegEx and the private findContentTypeHeaderStringInHtmlContent try the matching on one
 * string and print what they find; main2 runs Document's version of that search on one file.
 */
package com.eldatra.wrap.test;

import com.eldatra.common.data.configuration.SystemConfigurator;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.util.javax.Files;
import com.eldatra.common.util.misc.RegExps;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.agent.SampleDocument;
import com.eldatra.wrap.agent.Wrapper;
import com.eldatra.wrap.agent.repository.AgentNode;
import com.eldatra.wrap.agent.repository.AgentRepository;
import com.eldatra.wrap.agent.repository.AgentRepositoryLocal;
import com.eldatra.wrap.agent.repository.AgentRepositoryLocalFactory;
import com.eldatra.wrap.agent.repository.InternalNode;
import com.eldatra.wrap.agent.repository.Node;
import com.eldatra.wrap.document.main.Document;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Matcher;

public class TestContentTypeCharset {
    /**
     * Logger for progress messages; the other three are children of this class's logger, named by
     * a suffix, and take the per-page reports written by testDocument.
     */
    public static Logger s_logger;
    public static Logger s_contentTypelogger;
    public static Logger s_noContentTypelogger;
    public static Logger s_multiContentTypelogger;
    
    static {
        // Configure the system before any logger is obtained.
        SystemConfigurator configurator = new SystemConfigurator();
        configurator.configureFromFolder(new File("C:/Components/AgentRunner/config"));
        s_logger = Logger.getLogger(TestContentTypeCharset.class);
        s_contentTypelogger = Logger.getLogger(TestContentTypeCharset.class.getName() + ".contentType");
        s_noContentTypelogger = Logger.getLogger(TestContentTypeCharset.class.getName() + ".noContentType");
        s_multiContentTypelogger = Logger.getLogger(TestContentTypeCharset.class.getName() + ".multiContentType");
    }
    
    
    
    /**
     * Entry point for a repository folder: each collected agent node is tested and then reset
     * before the next one is taken.
     */
    public static void testSamplePages(String a_agentRepositoryFolderName) {
        s_contentTypelogger.debug("TESTING!!!!");
        AgentRepository agentRepository = getAgentRepository(a_agentRepositoryFolderName);
        s_logger.debug("AgentRepository: " + agentRepository.toDisplayString());
        // Agent nodes in depth-first, child-index order, as gathered by addAgentNodes.
        List agents = getAgentNodes(agentRepository);
        for (Iterator iter = agents.iterator(); iter.hasNext();) {
            AgentNode agentNode = (AgentNode)iter.next();
            testSamplePages(agentNode);
            agentNode.reset();
        }
    }
    
    /**
     * Loads the sample documents of every wrapper of the node's agent. Any Throwable from loading
     * or testing one document is caught and dropped, so the loop goes on with the next document
     * and no report line is logged for the failed one.
     */
    public static void testSamplePages(AgentNode a_agentNode) {
        Agent agent = (Agent)a_agentNode.getRepositoryItem();
        s_logger.debug("Agent: " + agent.toDisplayString());
        Collection wprs = agent.getWrappers();
        for (Iterator i = wprs.iterator(); i.hasNext();) {
            Wrapper wpr = (Wrapper)i.next();
            s_logger.debug("---- Wrapper [" + wpr.getId() + "] -----------");
            List docs = wpr.getSampleDocuments();
            for (int j =0; j < docs.size(); j++) {
                SampleDocument sampleDoc = (SampleDocument)docs.get(j);
                try {
                Document doc = sampleDoc.getDocument();
                testDocument(doc, agent.toDisplayString(), wpr.toDisplayString(), sampleDoc.getFileName());
                } catch (Throwable t) {
                    // DO NOTHING!
                }
            }
        }
    }
    
    /**
     * Logs one line per document to the logger chosen by the number of case-insensitive
     * "content-type" occurrences; the line holds the header string found by Document, a
     * description of the area, and the agent, wrapper and file names.
     */
    private static void testDocument(Document a_doc, String a_agentString, String a_wrapperString, String  a_docString) {
        String content = a_doc.getContent();
        String contentAsLowerCase = content.toLowerCase();
        int matches = StringUtils.countMatches(contentAsLowerCase, "content-type");
        
        Logger logger;
        String area;
        
        // Only counts of 0 and 1 get their own case; every larger count falls to default.
        switch (matches) {
            case 0:
                logger = s_noContentTypelogger;
                area = "NONE MATCH";
                break;
            case 1:
                logger = s_contentTypelogger;
                // With a single occurrence the area is the original-case text from 25 chars before
                // to 75 chars after its start, clipped to the content; e.g. an occurrence at index
                // 10 in 60 chars gives max(0, -15) = 0 and min(60, 85) = 60, so substring(0, 60).
                int contentTypeIndex = contentAsLowerCase.indexOf("content-type");
                int start = Math.max(0, contentTypeIndex - 25);
                int end = Math.min(contentAsLowerCase.length(), contentTypeIndex + 75);
                area = content.substring(start, end);
                break;
            // Two or more occurrences record only the count, e.g. "MULTIPLE MATCHES[3]".
            default:
                logger = s_multiContentTypelogger;
                area = "MULTIPLE MATCHES[" + matches + "]";
                break;
        }
        // The header search runs in every case, so pages with zero or several occurrences still
        // log what Document's search returns.
        String headerStr = Document.findContentTypeHeaderStringInHtmlContent(content);
        logger.debug(headerStr + ": " + area + ": " + a_agentString + ": " + a_wrapperString + ": " + a_docString);
    }
    
    // ------------------------------------------------------------------------
    // ------------------------ static utility methods ------------------------
    // ------------------------------------------------------------------------
    private static AgentRepository getAgentRepository(final String a_agentRepositoryFileName) {
        String repositoryDirectory = null;
        try {
            // Resolves the folder name to its canonical path, wrapping the checked IOException in
            // FetchRuntimeException so callers need no throws clause.
            repositoryDirectory = new File(a_agentRepositoryFileName).getCanonicalPath();
        } catch (IOException e) {
            throw new FetchRuntimeException(e);
        }
        // The factory registered for AgentRepositoryLocal retrieves the repository keyed by that
        // canonical path; refreshHierarchy is called before getAgentNodes walks the hierarchy.
        AgentRepositoryLocalFactory agentRepositoryFactory = (AgentRepositoryLocalFactory)ObjectFactory.getFactory(AgentRepositoryLocal.class);
        AgentRepository result = (AgentRepository)agentRepositoryFactory.retrieveObject(repositoryDirectory);
        result.refreshHierarchy();
        return result;
    }
    
    private static List getAgentNodes(AgentRepository a_agentRepository) {
        List result = new ArrayList();
        Node root = a_agentRepository.getHierarchy().getRoot();
        addAgentNodes(root, result);
        return result;
    }
    
    /**
     * Depth-first in child-index order: an AgentNode is collected and its children are not
     * visited, an InternalNode is recursed into, and a node of any other type is skipped.
     */
    private static void addAgentNodes(Node a_node, List a_resultList) {
        if (a_node instanceof AgentNode) {
            a_resultList.add(a_node);
        } else if (a_node instanceof InternalNode){
            int count = ((InternalNode)a_node).getChildCount();
            for (int i =0; i < count; i++) {
                Node childNode = ((InternalNode)a_node).getChildNode(i);
                addAgentNodes(childNode, a_resultList);
            }
        }
    }
    
    /**
     * Prints group 1 of the first match, the quoted content value of a meta tag that mentions
     * content-type; e.g. <meta http-equiv="content-type" content="text/html; charset=utf-8">
     * yields text/html; charset=utf-8. The input is used as given, not lower-cased.
     */
    private static void testRegEx(String a_samplePg) {
        Pattern regEx = RegExps.compilePattern("meta[^>]*content-type[^>]*content\\s*=\\s*[\"']([^>]*)[\"']\\s*>");
        PatternMatcher regExMatcher = new Perl5Matcher();  // NOT THREAD SAFE
        PatternMatcherInput patternMatcherInput = new PatternMatcherInput(a_samplePg);
        
        if (regExMatcher.contains(patternMatcherInput, regEx)) {
            MatchResult groups = regExMatcher.getMatch();
            String contentTypeHeaderString = groups.group(1); 
            System.out.println("contentTypeHeaderString: " + contentTypeHeaderString);
        } else {
            System.out.println("didn't find any");
        }
    }

    /**
     * Prints each step of the search: the text is lower-cased so the lower-case patterns match any
     * case, and each "content-type" occurrence is tried in turn. Returns group 1 of the first
     * window that matches regEx1, or else regEx2, and null if no window matches or there is no
     * occurrence.
     */
    private static String findContentTypeHeaderStringInHtmlContent(String a_contentString) {
        String contentTypeHeaderString = null;
        
        Pattern regEx1 = RegExps.compilePattern("meta[^>]*content-type[^>]*content\\s*=\\s*[\"']" +
                    "([^>]*)[\"']\\s*[/]?>");
        // regEx2 covers a header written as text inside any tag, "content-type: value", and needs
        // a ';' in the captured value; e.g. <x content-type: text/html; charset=utf-8> captures
        // text/html; charset=utf-8.
        Pattern regEx2 = RegExps.compilePattern("<[^>]*content-type\\s*:\\s*([^>]*;[^>]*)['\"]?\\s*[/]?>");
        // TODO Consider grouping the above Pattern constants and solving the problem in the class' constructor... 
        // i.e. try regEx1, then 2, 3, 4, . . .
        
        a_contentString = a_contentString.toLowerCase();
        int matches = StringUtils.countMatches(a_contentString, "content-type");
        
        System.out.println("found matches: " + matches);
        int contentTypeIndex = 0;
        for (int i = 0; i < matches; i++) {
            System.out.println("matche[" + i + "]");
            // Each pass searches from one past the previous hit, and Math.min keeps the start
            // index inside the string.
            contentTypeIndex = a_contentString.indexOf("content-type", Math.min(contentTypeIndex + 1, a_contentString.length() - 1));
            // 25 chars before and 75 chars after the start of 'content-type'
            int start = Math.max(0, contentTypeIndex - 25);
            int end = Math.min(a_contentString.length(), contentTypeIndex + 75);
            // Matching sees only this window, so a tag whose closing '>' lies past the window's
            // end does not match either pattern.
            String contentTypeAreaStr = a_contentString.substring(start, end);
            System.out.println("contentTypeAreaStr: " + contentTypeAreaStr);
            
            PatternMatcher regExMatcher = new Perl5Matcher();  // NOT THREAD SAFE
            PatternMatcherInput patternMatcherInput = new PatternMatcherInput(contentTypeAreaStr);
            
            if (regExMatcher.contains(patternMatcherInput, regEx1)) {
                MatchResult groups = regExMatcher.getMatch();
                contentTypeHeaderString = groups.group(1);
                System.out.println("found with RegEx1: " + contentTypeHeaderString);
                return contentTypeHeaderString;
            }
            // A fresh matcher and input are made so regEx2 scans the whole window from its start,
            // independent of the regEx1 attempt.
            regExMatcher = new Perl5Matcher();  // NOT THREAD SAFE
            patternMatcherInput = new PatternMatcherInput(contentTypeAreaStr);
            if (regExMatcher.contains(patternMatcherInput, regEx2)) {
                MatchResult groups = regExMatcher.getMatch();
                contentTypeHeaderString = groups.group(1);
                System.out.println("found with RegEx2: " + contentTypeHeaderString);
                return contentTypeHeaderString;
            }
        }
        System.out.println("didn't find content-type");
        return contentTypeHeaderString;         
    }

    /**
     * Runs Document's content-type search on one fixed HTML file and prints the result; a read
     * failure is rethrown as FetchRuntimeException.
     */
    public static void main2(String args[]) throws Exception {
        String samplePgFileName = "C:/0dev/Fetch/AgentRunnder/Bugs/Encoding/contentTypeTest/noHeadNode.html";
        String samplePgContent;
        try {
            samplePgContent = Files.contentsAsString(samplePgFileName);
        } catch (Exception e) {
            throw new FetchRuntimeException("error", e);
        }
        String headerStr = Document.findContentTypeHeaderStringInHtmlContent(samplePgContent);
        System.out.println("headerStr: " + headerStr);
    }
    
    /**
     * Runs testSamplePages over a fixed agent repository folder.
     */
    public static void main(String[] args) throws Exception {
        String agentRepositoryFolderName = "C:/Program Files/Example Vendor/Agents";
        testSamplePages(agentRepositoryFolderName);
    }
}
