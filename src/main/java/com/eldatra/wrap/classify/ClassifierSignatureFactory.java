/*
 * Converts a classifier signature between its persisted XML form and a ClassifierSignature object.
 * buildObjectCustom walks the children of a SIGNATURE element and fills the signature field by
 * field. buildPersistentDataCustom writes a new DOM document back in a fixed element order.
 * Methods are read by buildClassifierMethods, which dispatches on each method's Type either to an
 * n-gram reader chosen by the signature's version string or to a wrapper reader that resolves
 * wrapper ids through the agent. Method elements are built from the version, tokenizer and sample
 * count read earlier, so the reader depends on element order, and the writer emits elements in an
 * order that meets it.
 */
package com.eldatra.wrap.classify;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence.BuildObjectException;
import com.eldatra.common.persistence.ClassDescriptor;
import com.eldatra.common.persistence.ObjectFactory;
import com.eldatra.common.persistence.PersistentObject;
import com.eldatra.common.util.javax.Dates;
import com.eldatra.other.dom.Nodes;
import com.eldatra.tokenization.impl.BasicToken;
import com.eldatra.tokenization.impl.BasicTokenList;
import com.eldatra.tokenization.impl.TokenizationContext;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.agent.Ect;
import com.eldatra.wrap.agent.ExtractionNode;
import com.eldatra.wrap.agent.ExtractionNodeVisitor;
import com.eldatra.wrap.agent.LeafNode;
import com.eldatra.wrap.agent.Wrapper;
import com.eldatra.wrap.classify.ngram.NGram;
import com.eldatra.wrap.classify.ngram.NGramSignature;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Subclass of ObjectFactory that supplies the descriptor and the two custom conversions for
 * ClassifierSignature; every reading failure surfaces as a BuildObjectException.
 */
public class ClassifierSignatureFactory extends ObjectFactory
{
    /*
     * Factory class for ClassifierSignature persistence.
     */

	static Class classifierSignatureClass;
	
    public ClassifierSignatureFactory()
    {
    }

    public ClassDescriptor buildDescriptor()
    {
    	ClassDescriptor descriptor = new ClassDescriptor();
    	// The described class is looked up by name on the first call and cached in the static
    	// field, and later calls reuse the cached Class.
    	descriptor.setDescribedClass(ClassifierSignatureFactory.classifierSignatureClass == null ? ClassifierSignatureFactory.classifierSignatureClass = classForName("com.eldatra.wrap.classify.ClassifierSignature") : ClassifierSignatureFactory.classifierSignatureClass);           
        descriptor.setKeyPropertyNames(null);
        descriptor.setPersistent(true);
        descriptor.setPersistentLocation(101);
        descriptor.setPersistentFormat(201);
        return descriptor;
    }

    /**
     * Expects data to be a Map holding the owning Wrapper under "Wrapper" and the SIGNATURE
     * element under "DocumentRootNode"; that wrapper's agent resolves every wrapper id in the
     * document. A child element with an unknown name, or any other error, ends the build with a
     * BuildObjectException.
     */
    public PersistentObject buildObjectCustom(Object data)
    {
        try {
	        
	        Wrapper wrapper = (Wrapper)((Map)data).get("Wrapper");            
	        Agent agent = wrapper.getAgent();            
	        Element documentRootNode = (Element)((Map)data).get("DocumentRootNode");
	
	        Nodes.validateName(documentRootNode, "SIGNATURE");
	
	        ClassifierSignature signature = new ClassifierSignature();
	
	        NodeList nodeList = documentRootNode.getChildNodes();
	        // Each direct child is dispatched by name, and a later element with the same name
	        // replaces what an earlier one set. DOM text nodes are named "#text" and fall to the
	        // final else, so the root must hold only element children, with no whitespace text
	        // between them.
	        for(int i = 0; i < nodeList.getLength(); i++) {
	        	Node node = nodeList.item(i);
	            String nodeName = node.getNodeName();
	            if(nodeName.equals("Version")) {
	            	signature.setVersion(Nodes.getFirstChildValue(node));
	            } else if(nodeName.equals("DateGenerated")) {
	                // Parsed with Dates.fromDateTimeString, the counterpart of the
	                // toDateTimeString call used when writing.
	                Date dateGenerated = com.eldatra.common.util.javax.Dates.fromDateTimeString(Nodes.getFirstChildValue(node));
	                signature.setDateGenerated(dateGenerated);
	            } else if(nodeName.equals("TokenizerId")) { 
	            	String tokenizerId = Nodes.getFirstChildValue(node);
	            	// Replaces any context set earlier, including the Stalker fallback if a
	            	// TokenizerVersion element came first.
	            	TokenizationContext tokenizationContext = TokenizationContext.newInstance(tokenizerId, "Basic");
	            	signature.setTokenizationContext(tokenizationContext);
	            } else if(nodeName.equals("TokenizerVersion")) {
	            	// the version value is ignored; without a prior TokenizerId the Stalker tokenizer is used
	            	Nodes.getFirstChildValue(node);
	            	TokenizationContext tokenizationContext = signature.getTokenizationContext();
	            	if (tokenizationContext == null) {
	            		tokenizationContext = TokenizationContext.newInstance("Stalker", "Basic");
                    }
                    signature.setTokenizationContext(tokenizationContext);
	            } else if(nodeName.equals("PositiveWrapper")) {
	            	String wrapperId = Nodes.getFirstChildValue(node);
	                // Resolved through the agent, so the positive wrapper is looked up by id
	                // rather than rebuilt.
	                signature.setPositiveWrapper(agent.getWrapper(wrapperId));
	            } else if(nodeName.equals("NegativeWrappers")) {
	            	// Each child, whatever its name, is read as one wrapper id, and document order
	            	// is kept; the writer names these children Wrapper.
	            	List negativeWrappers = new ArrayList();
	            	NodeList childNodeList = node.getChildNodes();
	                for(int j = 0; j < childNodeList.getLength(); j++) {
	                    Node childNode = childNodeList.item(j);
	                    String wrapperId = Nodes.getFirstChildValue(childNode);
	                    negativeWrappers.add(agent.getWrapper(wrapperId));
	                }
	                signature.setNegativeWrappers(negativeWrappers);
	            } else if(nodeName.equals("PositiveSampleIds")) {
	            	// positive sample ids are read as training sample ids
	            	List ids = new ArrayList(); 
	            	NodeList childNodeList = node.getChildNodes();
	                for(int j = 0; j < childNodeList.getLength(); j++) {
	                    Node childNode = childNodeList.item(j);
	                    ids.add(Nodes.getFirstChildValue(childNode));
	                }
	                // Both PositiveSampleIds and TrainingSampleIds fill the training list, so
	                // whichever of the two appears later wins.
	                signature.setTrainingSampleIds(ids);
	            } else if(nodeName.equals("TrainingSampleIds")) {
	            	List ids = new ArrayList(); 
	            	NodeList childNodeList = node.getChildNodes();
	                for(int j = 0; j < childNodeList.getLength(); j++) {
	                    Node childNode = childNodeList.item(j);
	                    ids.add(Nodes.getFirstChildValue(childNode));
	                }
	                signature.setTrainingSampleIds(ids);
	            } else if(nodeName.equals("TestingSampleIds")) {
	            	List ids = new ArrayList(); 
	            	NodeList childNodeList = node.getChildNodes();
	                for(int j = 0; j < childNodeList.getLength(); j++) {
	                    Node childNode = childNodeList.item(j);
	                    ids.add(Nodes.getFirstChildValue(childNode));
	                }
	                signature.setTestingSampleIds(ids);
	            } else if(nodeName.equals("NegativeSampleIds")) {
	            	List ids = new ArrayList(); 
	            	NodeList childNodeList = node.getChildNodes();
	                for(int j = 0; j < childNodeList.getLength(); j++) {
	                    Node childNode = childNodeList.item(j);
	                    ids.add(Nodes.getFirstChildValue(childNode));
	                }
	                signature.setNegativeSampleIds(ids);
	            } else if(nodeName.equals("RequestedTestingSampleIds")) {
	            	List ids = new ArrayList(); 
	            	NodeList childNodeList = node.getChildNodes();
	                for(int j = 0; j < childNodeList.getLength(); j++) {
	                    Node childNode = childNodeList.item(j);
	                    ids.add(Nodes.getFirstChildValue(childNode));
	                }
	                signature.setRequestedTestingSampleIds(ids);
	            } else if(nodeName.equals("PositiveMethods")) {
	                // Passes the version, sample id count and tokenization context as they stand
	                // at this point. Version, the tokenizer elements and the sample id lists must
	                // therefore precede PositiveMethods, and the writer puts them first.
	                List methods = buildClassifierMethods(node, agent, signature.getVersion(), signature.getSampleIdCount(), signature.getTokenizationContext());                    
	                signature.setPositiveMethods(methods);
	            } else if(nodeName.equals("NegativeMethods")) {
	                // Same inputs as the positive methods, so the same ordering rule applies.
	                List methods = buildClassifierMethods(node, agent, signature.getVersion(), signature.getSampleIdCount(), signature.getTokenizationContext());                    
	                signature.setNegativeMethods(methods);
	            } else {
	                throw new FetchRuntimeException(new StringBuffer().append("Unexpected ClassifierMethod node: '").append(Nodes.toString(node)).append("'").toString());
	            }
	        }
	
	        return (PersistentObject)signature;
	        
        } catch (Throwable e) {
            // Wraps every failure, such as a ClassCastException from a wrong data map or a
            // NumberFormatException from a bad threshold, together with the described class and
            // the data's string form.
            throw new BuildObjectException(e, this.getDescriptor().getDescribedClass(), data.toString());
        }
    }


    /**
     * Fixes the version at "1.92", which compares above "1.79", so n-gram patterns go to the
     * Base64 reader without lowercasing.
     */
    private List buildClassifierMethods(Node node, Agent agent, int sampleIdCount, TokenizationContext tokenizationContext) 
    {
    	// defaults to signature version 1.92
    	return buildClassifierMethods(node, agent, "1.92", sampleIdCount, tokenizationContext);
    }

    /**
     * Reads each Method child into a ClassifierMethod in document order, and every child must be
     * named Method. Within a method, Type must precede Pattern, and SampleScores must follow
     * Pattern because scores are stored on the method that Pattern created. Threshold and
     * confidence are applied after all children are read, so their position does not matter.
     */
    private List buildClassifierMethods(Node node, Agent agent, String version, int sampleIdCount, TokenizationContext tokenizationContext) 
    {
    	
        List methods = new ArrayList();
        NodeList childNodeList = node.getChildNodes();
        for(int i = 0; i < childNodeList.getLength(); i++) {
            Node childNode = childNodeList.item(i);
            Nodes.validateName(childNode, "Method");
            ClassifierMethod method = null;
            String methodTypeName = null;
            // Defaults used when no Threshold or Confidence element is present: Float.MAX_VALUE,
            // and Float.MIN_VALUE, the smallest positive float.
            float threshold = 3.4028235E+038F;
            float confidence = 1.4E-045F;
            NodeList grandchildNodeList = childNode.getChildNodes();
            for(int j = 0; j < grandchildNodeList.getLength(); j++) {
                Node grandchildNode = grandchildNodeList.item(j);
                String grandchildNodeName = grandchildNode.getNodeName();
                if(grandchildNodeName.equals("Type")) {
                    methodTypeName = Nodes.getFirstChildValue(grandchildNode);
                } else if(grandchildNodeName.equals("Threshold")) {
                    threshold = Float.parseFloat(Nodes.getFirstChildValue(grandchildNode));
                } else if(grandchildNodeName.equals("Confidence")) {
                    confidence = Float.parseFloat(Nodes.getFirstChildValue(grandchildNode));
                } else if(grandchildNodeName.equals("Pattern")) {
                    if(methodTypeName == null)
                        throw new FetchRuntimeException("ClassifierMethod type must come before pattern");
                    ClassifierMethodType methodType = ClassifierMethodType.getInstance(methodTypeName);
                    if(methodType.isNGram())
                        method = buildNGramClassifierMethod(grandchildNode, version, sampleIdCount, tokenizationContext);
                    else
                    if(methodType.isWrapper())
                        method = buildWrapperClassifierMethod(grandchildNode, agent, sampleIdCount);
                    else
                        throw new FetchRuntimeException(new StringBuffer().append("Unexpected ClassifierMethod type: '").append(methodTypeName).append("'").toString());
                } else
                if(grandchildNodeName.equals("SampleScores")) {
                    NodeList greatGrandchildNodeList = grandchildNode.getChildNodes();
                    // The k-th child becomes sample score k, so scores are positional: three Score
                    // children fill indexes 0, 1 and 2, matching the order the writer emits them.
                    for(int k = 0; k < greatGrandchildNodeList.getLength(); k++) {
                        Node greatGrandchildNode = greatGrandchildNodeList.item(k);
                        String greatGrandchildNodeName = greatGrandchildNode.getNodeName();
                        if(greatGrandchildNodeName.equals("Score")) {
                            float score = Float.parseFloat(Nodes.getFirstChildValue(greatGrandchildNode));
                            method.setSampleScore(k, score);
                        } else {
                            throw new FetchRuntimeException(new StringBuffer().append("Unexpected ClassifierMethod node: '").append(Nodes.toString(greatGrandchildNode)).append("'").toString());
                        }
                    }

                }
            }

            method.setThreshold(threshold);
            method.setConfidence(confidence);
            methods.add(method);
        }

        return methods;
    }

    /**
     * Picks a reader by comparing version strings character by character, not numerically. "1.75"
     * or below, e.g. "1.70", uses the three-token CDATA format. Above that, up to "1.79", e.g.
     * "1.76", uses lowercased Base64. Anything later, e.g. "1.92", uses plain Base64.
     */
    private NGramClassifierMethod buildNGramClassifierMethod(Node node, String version, int sampleIdCount, TokenizationContext tokenizationContext)
    {
        if(version.compareTo("1.75") <= 0)
            return buildNGramClassifierMethod_175(node, sampleIdCount, tokenizationContext);
        if(version.compareTo("1.79") <= 0)
            return buildNGramClassifierMethod_179(node, sampleIdCount, tokenizationContext);
        else
            return buildNGramClassifierMethod(node, sampleIdCount, tokenizationContext);
    }

    private NGramClassifierMethod buildNGramClassifierMethod(Node node, int sampleIdCount, TokenizationContext tokenizationContext)
    {
        NGramClassifierMethod method = new NGramClassifierMethod(sampleIdCount, tokenizationContext);
        NodeList nodeList = node.getChildNodes();
        // Sized to n + 1 with load factor 1.0, so n distinct n-grams fit without a rehash;
        // duplicate n-grams collapse to one entry.
        HashSet ngrams = new HashSet(nodeList.getLength() + 1, 1.0F);
        for(int i = 0; i < nodeList.getLength(); i++) {
            Node ngramNode = nodeList.item(i);
            // Each NGram element's first child must be a text or CDATA node holding the Base64
            // string; CDATASection extends Text, so both kinds pass the cast.
            Text cdataSection = (Text)ngramNode.getFirstChild();
            String base64EncodedString = cdataSection.getData();
            ngrams.add(NGram.fromBase64EncodedString(base64EncodedString));
        }

        method.setPattern(new NGramSignature(ngrams));
        return method;
    }

    private NGramClassifierMethod buildNGramClassifierMethod_179(Node node, int sampleIdCount, TokenizationContext tokenizationContext)
    {
        NGramClassifierMethod method = new NGramClassifierMethod(sampleIdCount, tokenizationContext);
        NodeList nodeList = node.getChildNodes();
        HashSet ngrams = new HashSet(nodeList.getLength() + 1, 1.0F);
        for(int i = 0; i < nodeList.getLength(); i++) {
            Node ngramNode = nodeList.item(i);
            Text cdataSection = (Text)ngramNode.getFirstChild();
            String base64EncodedString = cdataSection.getData();
            // Lowercased after decoding, so n-grams that differ only in case become a single set
            // entry.
            NGram ngram = NGram.fromBase64EncodedString(base64EncodedString).toLowerCase();
            ngrams.add(ngram);
        }

        method.setPattern(new NGramSignature(ngrams));
        return method;
    }

    private NGramClassifierMethod buildNGramClassifierMethod_175(Node node, int sampleIdCount, TokenizationContext tokenizationContext)
    {
        NGramClassifierMethod method = new NGramClassifierMethod(sampleIdCount, tokenizationContext);
        NodeList nodeList = node.getChildNodes();
        HashSet ngrams = new HashSet(nodeList.getLength() + 1, 1.0F);
        for(int i = 0; i < nodeList.getLength(); i++) {
            Node ngramNode = nodeList.item(i);
            // The oldest format stores each n-gram as three consecutive CDATA sections, one token
            // each, read by walking siblings from the first child.
            BasicTokenList tokenList = new BasicTokenList(3);
            CDATASection cdataSection = (CDATASection)ngramNode.getFirstChild();
            for(int j = 0; j < 3; j++) {
                tokenList.addToken(BasicToken.newInstance(cdataSection.getData(), true));
                cdataSection = (CDATASection)cdataSection.getNextSibling();
            }

            ngrams.add(NGram.newInstance(tokenList));
        }

        method.setPattern(new NGramSignature(ngrams));
        return method;
    }

    /**
     * The Pattern's first child must be WrapperId. If the wrapper has an ECT, an optional
     * ExtractionNodes sibling lists nodes by name; without that sibling, every LeafNode under the
     * ECT root is taken. A wrapper with no ECT gets an empty set.
     */
    private WrapperClassifierMethod buildWrapperClassifierMethod(Node node, Agent agent, int sampleIdCount)
    {
        WrapperClassifierMethod method = new WrapperClassifierMethod(sampleIdCount);
        Node wrapperIdElement = Nodes.validateName(node.getFirstChild(), "WrapperId");
        String wrapperId = Nodes.getFirstChildValue(wrapperIdElement);
        Wrapper wrapper = agent.getWrapper(wrapperId);
        // Final so that the anonymous visitor below can add to it.
        final Set extractionNodes = new HashSet();
        Ect ect = wrapper.getEct();
        if(ect != null) {
            Node extractionNodesElement = wrapperIdElement.getNextSibling();
            if(extractionNodesElement == null) {
                ExtractionNodeVisitor visitor = new ExtractionNodeVisitor() {
                    public void visit(ExtractionNode extractionNode)
                    {
                        if(extractionNode instanceof LeafNode)
                            extractionNodes.add(extractionNode);
                    }
                };
                // Visits the root and all of its descendants, and the visitor keeps only the
                // leaves.
                ect.getRoot().visitSelfAndDescendents(visitor);
            } else {
                NodeList nodeList = extractionNodesElement.getChildNodes();
                for(int i = 0; i < nodeList.getLength(); i++) {
                    Node extractionNodeElement = nodeList.item(i);
                    String name = Nodes.getFirstChildValue(extractionNodeElement);
                    extractionNodes.add(ect.getNode(name));
                }

            }
        }
        method.setPattern(wrapper, extractionNodes);
        return method;
    }

    /**
     * Writes elements in the order the reader needs: Version and tokenizer first, then wrappers
     * and sample id lists, and the method lists last, so that reading them finds the version,
     * tokenizer and sample ids already set. Training ids are written only under TrainingSampleIds,
     * never under PositiveSampleIds.
     */
    public Object buildPersistentDataCustom(PersistentObject object)
    {
        ClassifierSignature signature = (ClassifierSignature)object;
        // The returned Document is the persisted data, and its root is the SIGNATURE element that
        // buildObjectCustom expects.
        Document document = new DocumentImpl();
        Element rootNode = document.createElement("SIGNATURE");
        document.appendChild(rootNode);
        
        Element element = Nodes.newElement(document, "Version", signature.getVersion());
        rootNode.appendChild(element);        

        String dateString = Dates.toDateTimeString(signature.getDateGenerated());
        element = Nodes.newElement(document, "DateGenerated", dateString);
        rootNode.appendChild(element); 
        
        // Both the tokenizer id and its version are written. On reading, TokenizerId creates the
        // context and the TokenizerVersion that follows keeps it.
        element = Nodes.newElement(document, "TokenizerId", signature.getTokenizationContext().getTokenizer().getId());
        rootNode.appendChild(element);        
        element = Nodes.newElement(document, "TokenizerVersion", signature.getTokenizationContext().getTokenizer().getVersionString());
        rootNode.appendChild(element);        
        
        element = Nodes.newElement(document, "PositiveWrapper", signature.getPositiveWrapper().getId());
        rootNode.appendChild(element);

        element = Nodes.newElement(document, "NegativeWrappers");
        rootNode.appendChild(element);

        Element elementChild = null; 
        for(Iterator negativeWrapperIterator = signature.getNegativeWrappers().iterator(); negativeWrapperIterator.hasNext();) {
            Wrapper wrapper = (Wrapper)negativeWrapperIterator.next();
            // Each negative wrapper is stored by id only and is resolved through the agent when
            // read back.
            elementChild = Nodes.newElement(document, "Wrapper", wrapper.getId());
            element.appendChild(elementChild);
        }

        element = Nodes.newElement(document, "TrainingSampleIds");
        rootNode.appendChild(element);
        for(Iterator trainingSampleIterator = signature.getTrainingSampleIds().iterator(); trainingSampleIterator.hasNext();) {
            Element idElementChild = Nodes.newElement(document, "SampleId", (String)trainingSampleIterator.next());
            element.appendChild(idElementChild);
        }


        element = Nodes.newElement(document, "TestingSampleIds");
        rootNode.appendChild(element);
        for(Iterator testingSampleIterator = signature.getTestingSampleIds().iterator(); testingSampleIterator.hasNext();) {
            Element idElementChild = Nodes.newElement(document, "SampleId", (String)testingSampleIterator.next());
            element.appendChild(idElementChild);
        }
        
        element = Nodes.newElement(document, "NegativeSampleIds");
        rootNode.appendChild(element);
        for(Iterator negativeSampleIterator = signature.getNegativeSampleIds().iterator(); negativeSampleIterator.hasNext();) {
            Element idElementChild = Nodes.newElement(document, "SampleId", (String)negativeSampleIterator.next());
            element.appendChild(idElementChild);
        }

        element = Nodes.newElement(document, "RequestedTestingSampleIds");
        rootNode.appendChild(element);
        for(Iterator requestedTestingSampleIterator = signature.getRequestedTestingSampleIds().iterator(); requestedTestingSampleIterator.hasNext();) {
            Element idElementChild = Nodes.newElement(document, "SampleId", (String)requestedTestingSampleIterator.next());
            element.appendChild(idElementChild);
        }


        element = Nodes.newElement(document, "PositiveMethods");
        rootNode.appendChild(element);
        
        for(Iterator positiveMethodIterator = signature.getPositiveMethods().iterator(); positiveMethodIterator.hasNext();) {            
        	ClassifierMethod method = (ClassifierMethod)positiveMethodIterator.next();
        	element.appendChild(getClassifierMethodAsXmlNode(document, method));
        }

        element = Nodes.newElement(document, "NegativeMethods");
        rootNode.appendChild(element);

        for(Iterator negativeMethodIterator = signature.getNegativeMethods().iterator(); negativeMethodIterator.hasNext();) {            
        	ClassifierMethod method = (ClassifierMethod)negativeMethodIterator.next();
        	element.appendChild(getClassifierMethodAsXmlNode(document, method));
        }

        return document;
    }

    /**
     * Builds one Method element with Type, Threshold, Confidence, Pattern and SampleScores, in the
     * order buildClassifierMethods requires. N-grams are written as Base64, the format read for
     * versions after "1.79". A method with a null pattern gets an empty Pattern element.
     */
    private Node getClassifierMethodAsXmlNode(Document xmlDoc, ClassifierMethod method)
    {
        Node methodNode = Nodes.newElement(xmlDoc, "Method");
        Element childNode = Nodes.newElement(xmlDoc, "Type", method.getType().getName());
        methodNode.appendChild(childNode);

        // String.valueOf gives a form that Float.parseFloat reads back, including the default,
        // written as 3.4028235E38.
        childNode = Nodes.newElement(xmlDoc, "Threshold", String.valueOf(method.getThreshold()));
        methodNode.appendChild(childNode);
                
        childNode = Nodes.newElement(xmlDoc, "Confidence", String.valueOf(method.getConfidence()));
        methodNode.appendChild(childNode);
        
        childNode = Nodes.newElement(xmlDoc, "Pattern");
        if(method instanceof NGramClassifierMethod) {
            NGramClassifierMethod ngramMethod = (NGramClassifierMethod)method;
            NGramSignature pattern = ngramMethod.getPattern();
            if(pattern != null) {
                for(Iterator j = pattern.getNGrams().iterator(); j.hasNext();) {
                    NGram ngram = (NGram)j.next();
                    Element ngramElement = Nodes.newElement(xmlDoc, "NGram", ngram.toBase64EncodedString());
                    childNode.appendChild(ngramElement);               
                }
            }
        } else
        if(method instanceof WrapperClassifierMethod) {
            WrapperClassifierMethod.Pattern pattern = ((WrapperClassifierMethod)method).getPattern();
            if(pattern != null) {
                Element wrapperIdElement = Nodes.newElement(xmlDoc, "WrapperId", pattern.getWrapper().getId());
                childNode.appendChild(wrapperIdElement);
                // Written whenever the pattern exists, even with no nodes. When the wrapper has an
                // ECT, reading a present but empty ExtractionNodes gives an empty set instead of
                // all leaves.
                Element extractionNodesElement = Nodes.newElement(xmlDoc, "ExtractionNodes");
                for(Iterator j = pattern.getExtractionNodes().iterator(); j.hasNext();) {
                    ExtractionNode extractionNode = (ExtractionNode)j.next();
                    Element extractionNodeElement = Nodes.newElement(xmlDoc, "ExtractionNode", extractionNode.getName());
                    extractionNodesElement.appendChild(extractionNodeElement);                   
                }
                childNode.appendChild(extractionNodesElement);
            }
        } else {
            // Only the n-gram and wrapper method kinds have a persisted form; any other subclass
            // fails here.
            throw new FetchRuntimeException(new StringBuffer().append("Unexpected ClassifierMethod type: '").append(method).append("'").toString());
        }
        methodNode.appendChild(childNode);
        
        Element scoresNode = Nodes.newElement(xmlDoc, "SampleScores");
        methodNode.appendChild(scoresNode);
        
        float sampleScores[] = method.getSampleScores();
        for(int i = 0; i < sampleScores.length; i++) {
            // Appending to an empty string formats the float as String.valueOf does, giving one
            // Score per array slot in index order.
            Element scoreNode = Nodes.newElement(xmlDoc, "Score", (new StringBuffer()).append("").append(sampleScores[i]).toString());
            scoresNode.appendChild(scoreNode);
        }

        return methodNode;
    }
    
    /**
     * Turns a missing class into an unchecked NoClassDefFoundError, so buildDescriptor needs no
     * throws clause.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
