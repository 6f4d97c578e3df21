/*
 * Typesafe enumeration with exactly two instances, URL and HTML; its private constructor keeps
 * outside code from creating more, so instances can be compared by identity.
 */
package com.eldatra.wrap.document.request;

public class NavigationType {

    public static final NavigationType URL = new NavigationType("Url");
    public static final NavigationType HTML = new NavigationType("Html");   
    
    private NavigationType(String name) {
        m_name = name;
    }
    
    public String getName() {
        return m_name;
    }
    
    public String toString() {
        return getName();
    }
    
    private final String m_name;

}
