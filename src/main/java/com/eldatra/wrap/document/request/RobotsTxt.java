package com.eldatra.wrap.document.request;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.wrap.document.main.Document;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;

/**
 * Contains and processes the robots.txt file as it pertains to the instance's robot name.
 * <p>
 * Disallow lines for the given robot (or for "*" if no specific entry exists) are collected as path prefixes for
 * future reference.
 * @see RobotsTxtManager
 */
public class RobotsTxt {

    private String m_robotName;
    private ArrayList m_disallows;

    /**
     * Fetches and parses robots.txt at construction, so creating one performs a network request.
     */
    public RobotsTxt(String a_robotName, URL a_robotsTxtUrl) {
        if (StringUtils.isBlank(a_robotName)){
            throw new FetchRuntimeException("Robot name should not be null.");
        }
        m_robotName = a_robotName;
        m_disallows = new ArrayList();
        // Left with an empty list, which allows everything, when the fetch fails, is redirected or
        // cannot be read.
        populateDisallows(a_robotsTxtUrl);
    }

    /**
     * Returns <code>true</code> if the URL can be accessed according to robots.txt in a simplified fashion.
     * <p>
     * This looks for prefix matches only; wildcards are not supported.
     * @param a_url          The URL to match.
     * @return               <code>true</code> if the URL is allowed; <code>false</code> if it is disallowed.
     */
    public boolean allowAccess(URL a_url) {
        String file = a_url.getFile().toLowerCase();
        Iterator it = m_disallows.iterator();
        while (it.hasNext()){
            String path = (String) it.next();
            // Empty paths are skipped because an empty "Disallow:" line means nothing is
            // disallowed, and every file starts with "".
            if (StringUtils.isNotEmpty(path) && file.startsWith(path)){
                return false;
            }
        }
        return true;
    }

    private void populateDisallows(URL a_robotsTxtUrl) {
        String robotsFile;
        Document doc;
        DocumentRequest request = RequestDeclaration.newInstance(a_robotsTxtUrl.toExternalForm()).makeRequest();
        try {
            doc = request.getDocument();
        } catch (DocumentRequestException ignore) {
            return;
        }
        // A redirected robots.txt is ignored entirely and no rules are recorded.
        if (request.isRedirected()){
            return;
        }
        robotsFile = doc.getContent();
        BufferedReader robotReader = new BufferedReader(new StringReader(robotsFile));

        // fetchMode collects rules for this robot, defaultMode collects "*" rules, otherMode
        // ignores lines.
        int defaultMode = 0, fetchMode = 1, otherMode = 2;
        int mode = otherMode;
        boolean inAgentLines = false;
        try {
            while (true){
                String line = robotReader.readLine();
                if (line == null){
                    break;
                } else {
                    line = line.trim();
                }
                if (line.startsWith("#")){
                    continue;
                }
                int cmt = line.indexOf('#');
                if (cmt != -1){
                    line = line.substring(0, cmt).trim();
                }
                if (line.length() > 0){
                    String userAgent = "user-agent:";
                    String disallow = "disallow:";
                    // Lowercasing the whole line also lowercases disallow paths; allowAccess
                    // lowercases the URL path it compares with them.
                    line = line.toLowerCase();
                    if (line.startsWith(userAgent)){
                        String userAgentValue = line.substring(userAgent.length()).trim();
                        if (m_robotName.toLowerCase().equals(userAgentValue)){
                            mode = fetchMode;
                            // A block naming this robot replaces any "*" rules already collected.
                            m_disallows = new ArrayList();
                        } else if ("*".equals(userAgentValue) && m_disallows.size() == 0){
                            mode = defaultMode;
                        } else if (m_disallows.size() > 0 || !inAgentLines){
                            if (mode == fetchMode && m_disallows.size() > 0){
                                // Once this robot's block has rules and another user-agent starts,
                                // parsing stops.
                                break;
                            }
                            mode = otherMode;
                        }
                    } else if (mode == fetchMode || mode == defaultMode){
                        if (line.startsWith(disallow)){
                            String disallowFolder = line.substring(disallow.length()).trim();
                            m_disallows.add(disallowFolder);
                        }
                    }
                    inAgentLines = line.startsWith(userAgent);
                }
            }
        } catch (IOException ignore) {
            return;
        }
    }

}
