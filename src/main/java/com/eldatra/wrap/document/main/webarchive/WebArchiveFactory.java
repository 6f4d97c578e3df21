/*
 * Builds an MHT-style archive from a fetched Document. createWebArchive wraps the page as the root
 * WebFile, scans its HTML with regular expressions for image, stylesheet, script and frame
 * references, fetches each one through DocumentRequest and attaches it as a child, recursing into
 * children that may hold references of their own. It then adds a Content-Type meta tag to the root
 * if none exists, rewrites relative references in the root and its non-binary descendants to
 * absolute URLs, and packs the tree into one multipart/related MimeMessage with one part per file.
 */
package com.eldatra.wrap.document.main.webarchive;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.javax.URLs;
import com.eldatra.common.util.misc.RegExps;
import com.eldatra.wrap.document.main.Document;
import com.eldatra.wrap.document.request.DocumentRequest;
import com.eldatra.wrap.document.request.RequestDeclaration;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.activation.DataHandler;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringUtils;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;

/**
 * Builds an MHT web archive from a document: fetches the referenced images,
 * stylesheets, scripts and frames, and converts relative references to absolute ones.
 *
 * Web file types: 1 root page, 2 image, 3 stylesheet, 4 javascript, 5 frame.
 */

public class WebArchiveFactory {
  /**
   * These two patterns detect an existing meta tag that declares Content-Type, in either attribute
   * order: the first has content-type before the content attribute, the second after it. Both are
   * compiled once at class load, case-insensitively.
   */
  private static final Pattern HTML_CONTENT_TYPE_HEADER_REGULAR_EXPRESSION1 = createPattern("meta[^>]*content-type[^>]*content\\s*=\\s*[\"'][^>]*[\"']");
  private static final Pattern HTML_CONTENT_TYPE_HEADER_REGULAR_EXPRESSION2 = createPattern("meta[^>]*content\\s*=\\s*[\"'][^>\"'']*[\"'][^>]*content-type");
 
  /*--------------------------------------------------
   | PUBLIC INTERFACE
   | ------------------------------------------------
   */
  public static WebArchive createWebArchive(Document a_doc) {
    // parse/add the main page
    WebFile rootWebFile = new WebFile(1, 
                                      a_doc.getURLString(),
                                      a_doc.getContentAsBytes());

    // The regex scans and rewrites all work on this string. The charset is both written into any
    // inserted meta tag and used to turn the edited string back into bytes.
    rootWebFile.setContentStr(a_doc.getContent());
    rootWebFile.setCharset(a_doc.getCharset());                                      
    WebFileTree webFileTree;
    MimeMessage msg;
    // parse and detect any other web files
    createChildrenWebFilesForAllExternalFiles(rootWebFile);
    // convert and modify web files
    addContentTypeMetaTagIfNotExist(rootWebFile, true);
    // Children were found earlier from the page's original reference text and resolved on their
    // own. The meta tag goes into the root only, while this rewrite also walks every non-binary
    // descendant.
    convertRelativeToAbsoluteRefs(rootWebFile, true);
    // construct a file tree
    webFileTree = new WebFileTree(rootWebFile);
    // construct a mime message
    msg = createMimeMessage(webFileTree);
    // construct a web archive instance
    WebArchive webArchive = new WebArchive(msg);
    return webArchive;
  }

  /*--------------------------------------------------
   | PRIVATE METHODS SECTION
   | ------------------------------------------------
   */
  private static void createChildrenWebFilesForAllExternalFiles(WebFile a_parentWebFile) {
    // The four scans run in this order on the parent's string, and each batch is fetched before
    // the next scan starts. A reference found by two scans is skipped the second time when
    // isExistingChildUrl reports it, so it keeps the type of the earlier scan. The parent's
    // content string must be set before this call.
    Set srcs;
    
    srcs = findAllImgSrcs(a_parentWebFile.getContentStr());
    addChildrenWebFiles(a_parentWebFile, 2, srcs);
    srcs = findAllStylesheetSrcs(a_parentWebFile.getContentStr());
    addChildrenWebFiles(a_parentWebFile, 3, srcs);
    srcs = findAllJavscriptSrcs(a_parentWebFile.getContentStr());
    addChildrenWebFiles(a_parentWebFile, 4, srcs);
    srcs = findAllFrameSrcs(a_parentWebFile.getContentStr());
    addChildrenWebFiles(a_parentWebFile, 5, srcs);
  }

  /**
   * Each match is reduced to its first group by substituting $1. Blank values are dropped, and the
   * HashSet removes repeats, so an image shown twice yields one entry. Example: <img alt="x"
   * src="img/a.png"> gives img/a.png. Set order is unspecified, so children are fetched in no
   * fixed order.
   */
  private static Set findAllImgSrcs(String a_doc) {
    Set imgSrcs = new HashSet();
    // handles all tags ref. "img","input","td","table" which have
    // ... "background" and "src" attributes
    String[] regEx = new String[4];
    regEx[0] = "<[\\s]*(?i)img[\\s]+[^>]*(?i)src[\\s]*=[\\s]*[\"\']?([^\"\'>]+)[\"\']?";
    regEx[1] = "<[\\s]*(?i)input[\\s]+[^>]*(?i)type[\\s]*=[\"\']?(?i)image[\"\']?[\\s]*[^>]*(?i)src[\\s]*=[\\s]*[\"\']?([^\"\'>]+)[\"\']?";
    regEx[2] = "<[\\s]*(?i)td[\\s]+[^>]*(?i)background[\\s]*=[\"\']?([^\"\'>]+)[\"\']?";
    regEx[3] = "<[\\s]*(?i)table[\\s]+[^>]*(?i)background[\\s]*=[\"\']?([^\"\'>]+)[\"\']?";
    for (int i = 0; i < regEx.length; i++) {
      List matchStrs = RegExps.getAllMatches(a_doc, regEx[i]);
      for (int j = 0; j < matchStrs.size(); j++) {
        String matchStr = (String)matchStrs.get(j);
        String src = RegExps.substituteFirstMatch(matchStr, regEx[i], "$1");
        if (StringUtils.isNotBlank(src)) {
          imgSrcs.add(src);
        }
      }
    }
    return imgSrcs;
  }

  private static Set findAllStylesheetSrcs(String a_doc) {
    Set stylesheetSrcs = new HashSet();
    // covers both cases: "@import .." and <link ... /link> references 
    String[] regEx = new String[3];
    regEx[0] = "@(?i)import[\\s]+[(?i)url]*[\"\'(]{1,2}([^\"\')]*)[\"\')]{1,2}"; 
    regEx[1] = "<(?i)link[^>]+(?i)rel\\s*=[\"\']?(?i)stylesheet[\"\']?[^>]+(?i)href\\s*=\\s*[\"\']?([^\"\']*)[\"\']?";
    regEx[2] = "<(?i)link[^>]+(?i)href\\s*=\\s*[\"\']?([^\"\']*)[\"\']?[^>]+(?i)rel\\s*=[\"\']?(?i)stylesheet[\"\']?";      
    for (int i = 0; i < regEx.length; i++) {
      List matchStrs = RegExps.getAllMatches(a_doc, regEx[i]);
      for (int j = 0; j < matchStrs.size(); j++) {
        String matchStr = (String)matchStrs.get(j);
        String stylesheet = RegExps.substituteFirstMatch(matchStr, regEx[i], "$1");
        if (StringUtils.isNotBlank(stylesheet)) {
          stylesheetSrcs.add(stylesheet);
        }
      }
    }
    return stylesheetSrcs;
  }

  private static Set findAllJavscriptSrcs(String a_doc) {
    Set scriptSrcs = new HashSet();
    String regEx = "<(?i)script[^>]+(?i)src\\s*=\\s*[\"\']?([^>\"\']*)[\"\']?"; // eg. <script src="..." type="text/javascript" ></script>
    List matchStrs = RegExps.getAllMatches(a_doc, regEx);
    for (int i = 0; i < matchStrs.size(); i++) {
      String matchStr = (String)matchStrs.get(i);
      String scriptSrc = RegExps.substituteFirstMatch(matchStr, regEx, "$1"); 
      if (StringUtils.isNotBlank(scriptSrc)) {
        scriptSrcs.add(scriptSrc);
      }
    }
    return scriptSrcs;   
  } 

  private static Set findAllFrameSrcs(String a_doc) {
    Set frameSrcs = new HashSet();
    // covers both <frame ... > and  <iframe ... >
    String regEx = "<(?i)[i]?(?i)frame[^>]+(?i)src\\s*=\\s*[\"\']?([^>\"\']*)[\"\']?";
    List matchStrs = RegExps.getAllMatches(a_doc, regEx);
    for (int i = 0; i < matchStrs.size(); i++) {
      String matchStr = (String)matchStrs.get(i);
      String frameSrc = RegExps.substituteFirstMatch(matchStr, regEx, "$1"); 
      if (StringUtils.isNotBlank(frameSrc)) {
        frameSrcs.add(frameSrc);
      }
    }
    return frameSrcs;   
  }


  /**
   * Each reference is resolved against the parent's URL first, and the duplicate check uses that
   * absolute form. Bytes are always stored, but the content string and charset are set, and the
   * child scanned in turn, only when canHaveChildrenWebFiles allows it, which is where the
   * recursion stops. makeAbsoluteUrl runs outside the try, so a malformed reference throws
   * FetchRuntimeException and ends the build. Any exception inside the try is swallowed and the
   * loop moves on.
   */
  private static void addChildrenWebFiles(WebFile a_parentWebFile, int a_childrenWebFileType, Set a_childrenUrls) {     
    Iterator it = a_childrenUrls.iterator();
    while (it.hasNext()) {
      String originalUrl = (String)it.next();
      String absoluteUrl = makeAbsoluteUrl(a_parentWebFile.getUrl(), originalUrl);
      if (!a_parentWebFile.isExistingChildUrl(absoluteUrl)) {
        // start building a WebFile
        RequestDeclaration rd = RequestDeclaration.newInstance(absoluteUrl);
        DocumentRequest request = new DocumentRequest(rd);
        Document doc;
        try {
          doc = request.getDocument();
          WebFile childWebFile = new WebFile(a_childrenWebFileType, absoluteUrl, doc.getContentAsBytes());
          a_parentWebFile.addChildWebFile(childWebFile);
          if (childWebFile.canHaveChildrenWebFiles()) {
            childWebFile.setContentStr(doc.getContent());
            childWebFile.setCharset(doc.getCharset());        
            createChildrenWebFilesForAllExternalFiles(childWebFile);
        }       
        } catch (Exception ie) {
          continue; // ignore this web file
        }
                 
      }
    }
  }

  /**
   * Only the root page (type 1) and frames (type 5) qualify, and the tag is added only when
   * neither detection pattern matches. An unknown charset name ends in FetchRuntimeException.
   */
  private static void addContentTypeMetaTagIfNotExist(WebFile a_webFile, boolean a_recursive) {
    if (a_webFile.getDocumentType() == 1 ||
        a_webFile.getDocumentType() == 5) {  
      
      String docContent = a_webFile.getContentStr();
      PatternMatcher matcher = new Perl5Matcher();
      PatternMatcherInput input = new PatternMatcherInput(docContent);
      if (!matcher.contains(input, HTML_CONTENT_TYPE_HEADER_REGULAR_EXPRESSION1)
          && !matcher.contains(input, HTML_CONTENT_TYPE_HEADER_REGULAR_EXPRESSION2)) {
         
        String tagContent = "<META http-equiv=\"Content-Type\" content=\"text/html; charset=" 
          + a_webFile.getCharset() + "\">\n";
        // The tag goes right after the first closing title tag, found case-insensitively. With
        // charset UTF-8, "<title>T</title>" becomes "</title> " followed by the META tag and a
        // newline. A page without a title keeps its text but is still re-encoded.
        docContent = docContent.replaceFirst("</(?i)title\\s*>", "</title> " + tagContent);
        try {
          // getBytes runs before either setter, so an encoding failure throws while bytes and
          // string are still unchanged and consistent.
          a_webFile.setContentByte(docContent.getBytes(a_webFile.getCharset()));
          a_webFile.setContentStr(docContent);     
        } catch (Exception e) {
          throw new FetchRuntimeException(e.toString());
        }
      } 
    }
  }

  private static void convertRelativeToAbsoluteRefs(WebFile a_webFile, boolean a_recursive) {
    String docContent = a_webFile.getContentStr();  
    docContent = updateAllRelativeImgSrcs(docContent, a_webFile.getUrl());
    docContent = updateAllRelativeStylesheetSrcs(docContent, a_webFile.getUrl());
    docContent = updateAllRelativeJavascriptSrcs(docContent, a_webFile.getUrl());

    try {
      a_webFile.setContentByte(docContent.getBytes(a_webFile.getCharset()));
      a_webFile.setContentStr(docContent);     
    } catch (Exception e) {
      throw new FetchRuntimeException(e.toString());
    }
    if (a_recursive) {
      Iterator it = a_webFile.getChildrenWebFiles().iterator();
      while (it.hasNext()) {
        WebFile childWebFile = (WebFile)it.next();  
        if (!childWebFile.isBinaryFile()) {
          convertRelativeToAbsoluteRefs(childWebFile, a_recursive);      
        }
      }
    }
  }

  private static String updateAllRelativeImgSrcs(String a_docContent, String a_baseUrl) {
    String currentFolderUrl = URLs.getBaseUrlIfValid(a_baseUrl);
    String host = getProtocolHostPort(a_baseUrl);  // "protocol://host.earth"  
    String protocol = getProtocol(a_baseUrl);  // "protocol"
   
    String updatedContent = a_docContent;
    // two variables: eg. <img attr1="..." attr2="..." src="/my.html"> 
    String regEx = "<[\\s]*img[\\s]+([^>]*)src[\\s]*=[\\s]*([\"\']?)(?!http)//([^\"\'\\\\>]+)([\"\']?)";  
    // In the rebuilt tag, $1 is everything between img and src, $2 and $4 are the optional quotes,
    // and $3 is the value after the slashes. Single spaces are inserted around $1, and attributes
    // after src stay as they were.
    updatedContent = RegExps.substituteAllMatches(updatedContent,
                                        createPattern(regEx), 
                                        new Perl5Substitution("<img $1 src=$2" + protocol 
                                          + "://$3" + "$4"));  
    updatedContent = RegExps.substituteAllMatches(updatedContent,
                                        createPattern(regEx.replaceAll("//", "/(?!/)")), 
                                        new Perl5Substitution("<img $1 src=$2" + host 
                                          + "/" + "$3" + "$4"));  
    updatedContent = RegExps.substituteAllMatches(updatedContent,
                                        createPattern(regEx.replaceAll("//", "(?!/)")), 
                                        new Perl5Substitution("<img $1 src=$2" + currentFolderUrl 
                                          + "$3" + "$4"));    

    // <input type="image" ... src="/myimage.gif"
    regEx = "<[\\s]*input[\\s]+([^>]*)type[\\s]*=[\\s]*([\"\']?)image([\"\']?)[\\s]*([^>]*)src[\\s]*=[\\s]*([\"\']?)(?!http)//([^\"\'\\\\>]+)([\"\']?)"; 
    // Same three passes for image inputs. Here $2 and $3 keep the quotes around image, $4 is the
    // text between it and src, and $5 to $7 are the src quote, value and closing quote.
    updatedContent = RegExps.substituteAllMatches(updatedContent,
                                        createPattern(regEx), 
                                        new Perl5Substitution("<input $1 type=$2image$3 $4 src=$5" + protocol 
                                          + "://$6" + "$7"));  
    updatedContent = RegExps.substituteAllMatches(updatedContent, createPattern(regEx.replaceAll("//", "/(?!/)")), 
                                        new Perl5Substitution("<input $1 type=$2image$3 $4 src=$5" + host 
                                          + "/" + "$6" + "$7"));  
    updatedContent = RegExps.substituteAllMatches(updatedContent, createPattern(regEx.replaceAll("//", "(?!/)")), 
                                        new Perl5Substitution("<input $1 type=$2image$3 $4 src=$5" + currentFolderUrl 
                                          + "$6" + "$7")); 
    // <td background="/mybg.gif"...
    // <table background="/my.html"...
    regEx = "<[\\s]*(td|table)[\\s]+([^>]*)background[\\s]*=[\\s]*([\"\']?)(?!http)//([^\"\'\\\\>]+)([\"\']?)"; 
    // $1 captures td or table, so the rebuilt tag keeps its name.
    updatedContent = RegExps.substituteAllMatches(updatedContent,
                                        createPattern(regEx), 
                                        new Perl5Substitution("<$1 $2 background=$3" + protocol 
                                          + "://$4" + "$5"));  
    updatedContent = RegExps.substituteAllMatches(updatedContent, createPattern(regEx.replaceAll("//", "/(?!/)")), 
                                        new Perl5Substitution("<$1 $2 background=$3" + host 
                                          + "/" + "$4" + "$5"));  
    updatedContent = RegExps.substituteAllMatches(updatedContent, createPattern(regEx.replaceAll("//", "(?!/)")), 
                                        new Perl5Substitution("<$1 $2 background=$3" + currentFolderUrl 
                                          + "$4" + "$5"));    
    return updatedContent;
  }

  private static String updateAllRelativeStylesheetSrcs(String a_docContent, String a_baseUrl) {
    String currentFolderUrl = URLs.getBaseUrlIfValid(a_baseUrl);
    String host = getProtocolHostPort(a_baseUrl);  // "protocol://host.earth"
    String protocol = getProtocol(a_baseUrl);  // "protocol"
    
    String updatedContent = a_docContent;
    //@import url(/stylesheets/logink.css); (1) specific URL (2) any URL
    String regEx = "@import[\\s]+url\\(([\"\']?)(?!http)/([^\"\'()\\\\]+)([\"')]?)";  
    updatedContent = RegExps.substituteAllMatches(updatedContent,
                                        createPattern(regEx), 
                                        new Perl5Substitution("@import url($1" + host 
                                          + "/$2" + "$3"));  
    // The pattern holds a single slash, so replaceAll changes only the leading-slash requirement.
    // Adding another slash to the pattern would change this pass too.
    updatedContent = RegExps.substituteAllMatches(updatedContent, createPattern(regEx.replaceAll("/", "(?!/)")), 
                                        new Perl5Substitution("@import url($1" + currentFolderUrl 
                                          + "$2" + "$3"));  
    // @import url('/stylesheets/js/tinymce/jscripts/tiny_mce/plugins/advhr/css/advhr.css');
    // @import '/stylesheets/js/tinymc.css';
    regEx = "@import[\\s]+([\"'])(?!http)/([^\"'()\\\\]+)([\"')])";  
    // This form requires a quote right after @import, so url(...) forms handled above are not
    // matched again. For example, @import '/x.css'; becomes @import 'host/x.css';.
    updatedContent = RegExps.substituteAllMatches(updatedContent,
                                        createPattern(regEx), 
                                        new Perl5Substitution("@import $1" + host 
                                          + "/$2" + "$3"));  
    updatedContent = RegExps.substituteAllMatches(updatedContent, createPattern(regEx.replaceAll("/", "(?!/)")), 
                                        new Perl5Substitution("@import $1" + currentFolderUrl 
                                          + "$2" + "$3"));    
    
    // <link attr1="?"... attr2="?" href="/stylesheets/style.css" attr3="?" ...> 
    // <link rel="stylesheet" type="text/css" href="/css/normal_pg.css" media="screen">
    regEx = "<[\\s]*link([^>]+)href\\s*=\\s*([\"\']?)(?!http)//([^\"\'\\\\>]+)([\"\']?)";  
    updatedContent = RegExps.substituteAllMatches(updatedContent,
                                        createPattern(regEx), 
                                        new Perl5Substitution("<link $1 href=$2" + protocol 
                                          + "://$3" + "$4"));  
    updatedContent = RegExps.substituteAllMatches(updatedContent, createPattern(regEx.replaceAll("//", "/(?!/)")), 
                                        new Perl5Substitution("<link $1 href=$2" + host 
                                          + "/" + "$3" + "$4"));  
    updatedContent = RegExps.substituteAllMatches(updatedContent, createPattern(regEx.replaceAll("//", "(?!/)")), 
                                        new Perl5Substitution("<link $1 href=$2" + currentFolderUrl 
                                          + "$3" + "$4")); 
    return updatedContent;   
  }

  /**
   * These are the same three passes as for images, but $1 is put back with no added spaces,
   * keeping the original spacing before src.
   */
  private static String updateAllRelativeJavascriptSrcs(String a_docContent, String a_baseUrl) {
    String currentFolderUrl = URLs.getBaseUrlIfValid(a_baseUrl);
    String host = getProtocolHostPort(a_baseUrl);  // "protocol://host.earth"  
    String protocol = getProtocol(a_baseUrl);  // "protocol"
    
    //  <script src="/docs/dynarch-example.js" >
    //  <script src=//otherhost.example/quotes-service?symbols=TRI&format=json" type="text/javascript">
    //  <script type="text/javascript" src="/js/watermark.js"></script>
    String updatedContent = a_docContent;
    String regEx = "<[\\s]*script([^>]+)src\\s*=\\s*([\"\']?)(?!http)//([^\"\'+\\\\>]+)([\"\']?)";  
    updatedContent = RegExps.substituteAllMatches(updatedContent,
                              createPattern(regEx), 
                              new Perl5Substitution("<script$1src=$2" + protocol 
                                   + "://$3" + "$4"));  
    updatedContent = RegExps.substituteAllMatches(updatedContent, 
                        createPattern(regEx.replaceAll("//", "/(?!/)")), 
                        new Perl5Substitution("<script$1src=$2" + host 
                                   + "/" + "$3" + "$4"));  
    updatedContent = RegExps.substituteAllMatches(updatedContent,
                        createPattern(regEx.replaceAll("//", "(?!/)")), 
                        new Perl5Substitution("<script$1src=$2" + currentFolderUrl 
                                   + "$3" + "$4"));     
    return updatedContent;     
  }

  /**
   * Session.getDefaultInstance reuses the process-wide default session, and subject and sender are
   * fixed text. appendBodyParts adds parts depth-first, so the root page is always the first body
   * part, followed by each child and its descendants in child order.
   */
  private static MimeMessage createMimeMessage(WebFileTree a_webFileTree) {
    try {
      // Get system properties
      Properties props = System.getProperties();
      // Get a Session object
      Session session = Session.getDefaultInstance(props, null);
      // Construct the mail message
      MimeMessage message = new MimeMessage(session);
      message.setSubject("Sample page in mht format");
      message.setFrom(new InternetAddress("<Fetch>"));
      MimeMultipart multiPart = new MimeMultipart("related");
      // create BodyPart instances
      appendBodyParts(a_webFileTree.getRoot(), multiPart, true); // true : recursive
      // add the Multipart to the message
      message.setContent(multiPart);
      return message;
    } catch (Exception e) {
      throw new FetchRuntimeException(e.toString());
    }
  }
  
  /**
   * Each file becomes one part keyed by its URL in Content-Location, backed by its stored bytes
   * and content type. The branches differ only in transfer encoding: base64 for binary files and
   * quoted-printable for text. Unlike a failed fetch, a failure here is rethrown, so one bad part
   * aborts the whole message.
   */
  private static void appendBodyParts(WebFile a_webFile, MimeMultipart a_multiPart, boolean a_recursive) {
    MimeBodyPart part = new MimeBodyPart();
    try {
      if (a_webFile.isBinaryFile()) { // binary
        part.setHeader("Content-Location", a_webFile.getUrl());
        part.setDataHandler(new DataHandler(
                            new ByteArrayDataSource(a_webFile.getContentByte(),
                                                    a_webFile.getContentType(), null)));
        part.setHeader("Content-Transfer-Encoding", "base64");
      } else { // non binary
        part.setHeader("Content-Location", a_webFile.getUrl());
        part.setDataHandler(new DataHandler(
                            new ByteArrayDataSource(a_webFile.getContentByte(),
                                                    a_webFile.getContentType(), null)));
        part.setHeader("Content-Transfer-Encoding", "quoted-printable");
      }
      a_multiPart.addBodyPart(part);
    } catch (Exception e) {
      throw new FetchRuntimeException(e.toString());
    }
    if (a_recursive) {
      Iterator it = a_webFile.getChildrenWebFiles().iterator();
      while(it.hasNext()) {
        WebFile childWebFile = (WebFile)it.next();
        appendBodyParts(childWebFile, a_multiPart, a_recursive);
      }  
    }
    
  }
  
  /**
   * A MalformedURLException becomes FetchRuntimeException, which addChildrenWebFiles does not
   * catch.
   */
  private static String makeAbsoluteUrl(String a_baseAbsoluteUrl, String relativeUrl) {
    URL absoluteUrl = null;
    try {
      absoluteUrl = URLs.makeAbsoluteUrl(a_baseAbsoluteUrl, relativeUrl);
    } catch (MalformedURLException e) {
      throw new FetchRuntimeException(e.toString());  
    }
    return absoluteUrl.toString();
  }

  /**
   * Compiled case-insensitively, so the rewrite passes also match uppercase tags like <IMG
   * SRC=...>, and the (?!http) guard also skips values starting with HTTP.
   */
  private static Pattern createPattern(String a_regEx) {
    try {
      PatternCompiler compiler = new Perl5Compiler(); 
      Pattern pattern = compiler.compile(a_regEx, 
                           Perl5Compiler.READ_ONLY_MASK | Perl5Compiler.CASE_INSENSITIVE_MASK);
      return pattern;
    } catch (MalformedPatternException e) {
      throw new FetchRuntimeException(e);
    }
  }
  
  /**
   * A malformed base URL raises FetchRuntimeException and stops the rewrite of the whole tree. The
   * leading-slash passes append "/" directly after the returned prefix.
   */
  private static String getProtocolHostPort(String a_url) {
    try {
      String protocolHostPort = URLs.getProtocolHostPort(a_url);
      return protocolHostPort;
    } catch (MalformedURLException e) {
      throw new FetchRuntimeException(e.toString());
    }
 } 
 
  /**
   * java.net.URL reports the scheme in lower case, and this value fills in the missing scheme of
   * protocol-relative references such as //cdn.example/a.png.
   */
  private static String getProtocol(String a_url) {
    try {
      URL url = new URL(a_url);
      return url.getProtocol();
    } catch (MalformedURLException e) {
      throw new FetchRuntimeException(e.toString());
    }
 } 
 
  /*--------------------------------------------------
   | Main Test
   | ------------------------------------------------
   */
   public static void main(String[] args) { 
    // Manual entry point: fetches one fixed page, builds its archive and overwrites a fixed local
    // file with the bytes. A failed fetch is only printed, so doc may be null when
    // createWebArchive runs.
    String urlString = "http://www.tesco.com";
    String mhtFileName = "C:/0user/Fetch/AgentRunner/WebArchive/5896_timeoutBug/thanks11.mht";
    Document doc = null;
    try {   
      RequestDeclaration rd = RequestDeclaration.newInstance(urlString);
      DocumentRequest request = new DocumentRequest(rd);
      doc = request.getDocument();
    } catch (Exception e) {
      System.out.println("error: " + e.toString());
    }   
                         
    WebArchive webArchive = createWebArchive(doc);
    System.out.println("fileName: " + mhtFileName);
    
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] docByte = webArchive.getByteContent();
      FileOutputStream fileOut = new FileOutputStream(mhtFileName, false);
      out.write(docByte, 0, docByte.length);
      out.writeTo(fileOut);  
      fileOut.close();
    } catch (Exception e) {
      System.out.println("error2: " + e.toString());
    }
  }
  
 
}
