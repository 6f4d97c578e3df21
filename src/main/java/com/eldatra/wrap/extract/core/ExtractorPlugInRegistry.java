/*
 * Maps keys to extractor plug-ins in a single static map. The first lookup loads every class
 * named, comma-separated, in the extractor.plugin.classnames property and calls its static
 * no-argument register method, so that each class can add itself through register. Both methods
 * synchronize on the class.
 */
package com.eldatra.wrap.extract.core;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.misc.Fetch;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ExtractorPlugInRegistry {

    private static final String EXTRACTOR_PLUGIN_CLASSES = "extractor.plugin.classnames";
    private static Map<String,ExtractorPlugIn> m_plugIns = new HashMap<String,ExtractorPlugIn>();
    private static boolean m_autoRegisterCompleted = false;

    /**
     * Names go to Class.forName exactly as split, so spaces around the commas become part of a
     * name. If any class fails, the exception is thrown before m_autoRegisterCompleted is set, so
     * the next call retries every class. An unknown key returns null.
     */
    static synchronized ExtractorPlugIn get(String key) {
        if (!m_autoRegisterCompleted) {
            // Ensure that the plugins get automatically registered.
            String plugInClassesStr = Fetch.getFetchProperty(EXTRACTOR_PLUGIN_CLASSES);
            if (plugInClassesStr != null) {
                String[] plugInClasses = plugInClassesStr.split(",");
                for (int i=0; i<plugInClasses.length; ++i) {
                    try {
                        Class plugInClass = Class.forName(plugInClasses[i]);
                        Method registerMethod = plugInClass.getMethod("register");
                        registerMethod.invoke(null);
                    } catch (Exception e) {
                        String msg = "Cannot register extractor plugin " + plugInClasses[i];
                        throw new FetchRuntimeException(msg);
                    }
                }
            }
            m_autoRegisterCompleted = true;
        }
        return m_plugIns.get(key);
    }

    /**
     * A second registration under the same key replaces the first.
     */
    public static synchronized void register(String key, ExtractorPlugIn p) {
        m_plugIns.put(key, p);
    }

    public static void main(String[] args) throws Exception {
        System.out.println(get(args[0]));
    }

}
