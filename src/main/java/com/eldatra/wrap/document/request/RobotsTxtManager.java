package com.eldatra.wrap.document.request;

import com.eldatra.common.error.FetchRuntimeException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Keeps track of robots.txt.
 * <p>
 * This allows the crawler author to choose whether they want to ignore robots.txt requests or not. The user can select
 * if this should be honored; default is not to honor robots.txt. The entries within robots.txt can be consulted using
 * <code>allowAccess</code> to determine if the requested URL is allowed.
 * <p>
 * If robots.txt requests are honored, the discovered robots.txt is used as the defacto indicator for handling future
 * requests.
 * <p>
 * The crawler name is used to look for relevant entries within robots.txt.
 */
public class RobotsTxtManager {

    /**
     * Identifies as a browser string; robots.txt entries are matched against this exact name,
     * lowercased.
     */
    public static final String DEFAULT_ROBOT_NAME = "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; .NET CLR 1.1.4322)";
    public static final String ROBOT_FILE_NAME = "/robots.txt";
    /**
     * Not honoring robots.txt is the default, so allowAccess returns true unless enabled.
     */
    public static final boolean DEFAULT_RESPECT_ROBOTSTXT_BEHAVIOR = false;

    private String m_robotName;
    private boolean m_respectRobotsTxt;
    /** Key is the "protocol://host:port" part of the URL. Value is a <code>RobotsTxt</code> object. */
    private Map<String, RobotsTxt> m_domainToRobotsTxt;

    public RobotsTxtManager() {
        this(DEFAULT_ROBOT_NAME, DEFAULT_RESPECT_ROBOTSTXT_BEHAVIOR);
    }

    /**
     * @param a_robotName         The name of the robot that should be use for locating relevant lines in robots.txt
     *                            files.
     * @param a_respectRobotsTxt  Should robots.txt be honored if found?
     */
    public RobotsTxtManager(String a_robotName, boolean a_respectRobotsTxt) {
        if (StringUtils.isNotBlank(a_robotName)){
            m_robotName = a_robotName;
            m_respectRobotsTxt = a_respectRobotsTxt;
            m_domainToRobotsTxt = Collections.synchronizedMap(new HashMap<String, RobotsTxt>());
        } else {
            throw new FetchRuntimeException("Robot name should not be null.");
        }
    }

    /**
     * @return   Whether or not <code>allowAccess</code> will ever return <code>false</code>. If <code>true</code>, the
     *           <code>allowAccess</code> method call will consult robots.txt. If <code>false</code>, the
     *           <code>allowAccess</code> method will always return <code>true</code>
     */
    public boolean respectRobotsTxt() {
        return m_respectRobotsTxt;
    }

    /**
     * @param a_respect   Should robots.txt be honored if found? If <code>true</code>, the
     *                    <code>allowAccess</code> method will consult robots.txt. If <code>false</code>, the
     *                    <code>allowAccess</code> method will always return <code>true</code>
     */
    public void setRespectRobotsTxt(boolean a_respect) {
        m_respectRobotsTxt = a_respect;
    }

    /**
     * Returns <code>true</code> if the URL can be accessed according to robots.txt. Any read robots.txt files will be
     * consulted. If necessary, robots.txt will be retrieved.
     * @param a_url     The URL to match.
     * @return          <code>true</code> if the URL is allowed; <code>false</code> if it is disallowed.
     */
    public boolean allowAccess(String a_url) {
        URL url = null;
        try {
            url = new URL(a_url);
        } catch (MalformedURLException e) {
            // Unparseable URLs are allowed rather than rejected.
            return true;    // Assume it's allowed.
        }
        return allowAccess(url);
    }

    /**
     * Returns <code>true</code> if the URL can be accessed according to robots.txt. Any read robots.txt files will be
     * consulted. If necessary, robots.txt will be retrieved.
     * @param a_url     The URL to match.
     * @return          <code>true</code> if the URL is allowed; <code>false</code> if it is disallowed.
     */
    public boolean allowAccess(URL a_url) {
        if (!respectRobotsTxt()){
            return true;
        }

        String fileName = a_url.getFile();
        // Requests for robots.txt itself are always allowed, which also keeps RobotsTxt's own
        // fetch from recursing through this check.
        if (RobotsTxtManager.ROBOT_FILE_NAME.equals(fileName)){
            return true;
        }

        String protocol = a_url.getProtocol();
        String host = a_url.getHost();
        int port = a_url.getPort();
        if (port == -1){
            port = a_url.getDefaultPort();
        }
        String key = protocol + "://" + host + ":" + port;
        RobotsTxt robotsTxt = m_domainToRobotsTxt.get(key);
        // Get-then-put is not atomic, so two threads may each fetch robots.txt for the same key;
        // the last put wins.
        if (robotsTxt == null){
            URL robotsTxtUrl = null;
            try {
                robotsTxtUrl = new URL(protocol, host, port, RobotsTxtManager.ROBOT_FILE_NAME);
            } catch (MalformedURLException e) {
                return true;    // Assume it's allowed.
            }
            // Built even when the fetch fails; the resulting empty RobotsTxt is cached and allows
            // all paths for that host.
            robotsTxt = new RobotsTxt(m_robotName, robotsTxtUrl);
            m_domainToRobotsTxt.put(key, robotsTxt);
        }
        return robotsTxt.allowAccess(a_url);
    }

    public static void main2(String[] args) throws Throwable {
        String testUrl = "http://www.lefigaro.fr/robots.txt";

        RobotsTxtManager robotsTxtManager = new RobotsTxtManager("Fetch", true);
        if (robotsTxtManager.allowAccess(testUrl)){
            System.out.println("allow url: " + testUrl);
        } else {
            System.out.println("DISALLOW url: " + testUrl);
        }
    }

    public static void main(String[] args) throws Throwable {
        String testUrl = "http://www.lefigaro.fr/robots.txt";
        DocumentRequest request = RequestDeclaration.newInstance(testUrl).makeRequest();
        try {
            RobotsTxtManager robotsTxtManager = request.getDocumentRequestContext().getRobotsTxtManager();
            if (robotsTxtManager != null){
                System.out.println("robotsTxtManager " + (robotsTxtManager.respectRobotsTxt() ? "RESPECT":"doesn't RESPECT"));
                robotsTxtManager.setRespectRobotsTxt(true);
                System.out.println("robotsTxtManager " + (robotsTxtManager.respectRobotsTxt() ? "RESPECT":"doesn't RESPECT"));
            } else {
                System.out.println("null");
                robotsTxtManager = new RobotsTxtManager("Fetch", true);
                request.getDocumentRequestContext().setRobotsTxtManager(robotsTxtManager);
            }
            request.getDocument();
        } catch (DocumentRequestException e) {
            System.out.println("error: " + e.toString());
        }

    }

}
