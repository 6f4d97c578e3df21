/*
 * Command-line driver that fetches a list of URLs, taken from a -url argument and/or a file, with
 * a pool of worker threads. main parses the flags into fetchUrls, which fills the shared URL list
 * and then starts one Fetcher per thread. Every Fetcher pulls from one synchronized iterator in
 * getNextUrlString, so each URL handed out goes to one thread. In timed mode the iterator wraps
 * around until the main thread's sleep ends; otherwise each URL is fetched once and the threads
 * are joined. Successful fetches are counted in a synchronized counter.
 */
package com.eldatra.wrap.document.request;

import com.eldatra.common.informant.Informant;
import com.eldatra.common.util.javax.Files;
import com.eldatra.common.util.misc.Fetch;
import com.eldatra.wrap.document.main.Document;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This sends requests to get document pages. The pages may be fetched using multiple threads and may be repeatedly
 * executed over a period of time.
 */
public class UrlSender {

    /**
     * Only successful fetches raise this; failed requests are logged but not counted.
     */
    private int m_fetchCount = 0;
    private List m_urlStrings;
    /**
     * Shared by all Fetcher threads; created lazily and, when cycling, replaced once exhausted,
     * always under the object lock in getNextUrlString.
     */
    private Iterator m_urlStringsIterator;
    private List m_fetchers;
    private boolean m_shouldShowDocument;
    /**
     * Set by fetchUrls before any Fetcher starts; true makes getNextUrlString restart the list
     * instead of returning null.
     */
    private boolean m_cycleUrls;

    public static void main(String[] args) throws Exception {
        if (args.length == 0){
            Informant.getCurrent().println(getUsageString());
            Fetch.exitSystem(-1);
        }

        String url = null;
        String urlsFileName = null;
        int threads = 1;
        int timeInSeconds = 0;
        int count = 0;
        boolean shouldShowDocument = false;
        String urlPrefix = "";
        String commentPrefix = "#";

        while (count < args.length){
            // Flag names are matched case-insensitively, but the value that follows a flag is used
            // exactly as typed.
            String arg = args[count++].toLowerCase();
            if (arg.equals("-url")){
                url = args[count++];
            } else if (arg.equals("-urlfile")){
                urlsFileName = args[count++];
            } else if (arg.equals("-threads")){
                threads = Integer.parseInt(args[count++]);
            } else if (arg.equals("-time")){
                timeInSeconds = Integer.parseInt(args[count++]);
            } else if (arg.equals("-showresults")){
                shouldShowDocument = true;
            } else if (arg.equals("-urlprefix")){
                urlPrefix = args[count++];
            } else if (arg.equals("-comment")){
                commentPrefix = args[count++];
            } else if (arg.equals("-help")){
                Informant.getCurrent().println(getUsageString());
                Fetch.exitSystem(-1);
            } else {
                Informant.getCurrent().println("Invalid argument: '" + arg  +"'");
                Informant.getCurrent().println();
                Informant.getCurrent().println(getUsageString());
                Fetch.exitSystem(-1);
            }
        }

        new UrlSender().fetchUrls(url, urlsFileName, threads, timeInSeconds, shouldShowDocument, urlPrefix, commentPrefix);

    }

    public static String getUsageString(){
        String newLine = Informant.LINE_SEPARATOR;
        String text = "Usage: java com.eldatra.wrap.document.request.UrlSender [-url <url>] [-urlfile <urlFileName>] [-threads <numberOfThreads>] [-time <timeInSeconds>] [-urlprefix <urlPrefix>] [-comment <commentPrefix>] [-showresults] [-help]";
        text = text + newLine;
        text = text + newLine + "\tIf <timeInSeconds> is less greater than 0, the URLs will repeatedly invoked for the number of seconds specified.";
        text = text + newLine + "\tIf <timeInSeconds> is less than or equal to 0, each URL will be invoked exactly once.";
        return text;
    }

    private boolean shouldShowDocument() {
        return m_shouldShowDocument;
    }

    public UrlSender(){
        m_urlStrings = new ArrayList();
        m_fetchers = new ArrayList();
        m_shouldShowDocument = false;
        m_cycleUrls = false;
    }

    private void fetchUrls(String url, String urlsFileName, int numberOfThreads, long timeInSeconds, boolean shouldShowDocument, String urlPrefix, String commentPrefix) throws Exception {
        m_shouldShowDocument = shouldShowDocument;
        if (url != null){
            m_urlStrings.add(urlPrefix + url);
        }

        if (urlsFileName != null){
            // Splitting on both \n and \r handles either line ending, and StringTokenizer drops
            // empty tokens, so blank lines are ignored.
            StringTokenizer st = new StringTokenizer(Files.contentsAsString(urlsFileName), "\n\r");
            while (st.hasMoreTokens()){
                String urlString = st.nextToken();
                if (!urlString.startsWith(commentPrefix)){
                    m_urlStrings.add(urlPrefix + urlString);
                }
            }
        }

        Informant.debug("============================================================");
        if (timeInSeconds > 0){
            m_cycleUrls = true;
            Informant.debug("Executing " + m_urlStrings.size() + " URLs in " + numberOfThreads + " threads for " + timeInSeconds + " seconds.");
            for (int i = 0; i < numberOfThreads; i++){
                Fetcher fetcher = new Fetcher();
                m_fetchers.add(fetcher);
                Thread thread = new Thread(fetcher);
                // Daemon threads are not waited for: once the sleep ends and the program returns,
                // the JVM may exit while requests are still running.
                thread.setDaemon(true);
                thread.start();
            }
            Thread.currentThread().sleep(timeInSeconds * 1000L);
        } else {
            m_cycleUrls = false;
            List threads = new ArrayList();
            Informant.debug("Executing " + m_urlStrings.size() + " URLs in " + numberOfThreads + " threads one time each.");
            for (int i = 0; i < numberOfThreads; i++){
                Fetcher fetcher = new Fetcher();
                m_fetchers.add(fetcher);
                Thread thread = new Thread(fetcher);
                threads.add(thread);
                thread.start();
            }
            // Joining every worker means the finish message below counts all fetches made.
            Iterator i = threads.iterator();
            while (i.hasNext()){
                ((Thread) i.next()).join();
            }
        }
        // In timed mode workers may still be running here, so the count is only the value at this
        // moment.
        Informant.debug("Finished. Fetched documents: " + m_fetchCount);
        Informant.debug("============================================================");
    }

    private synchronized String getNextUrlString() {
        if (m_urlStringsIterator == null){
            m_urlStringsIterator = m_urlStrings.iterator();
        }
        // With cycling off, running out of URLs yields null, which ends each Fetcher's loop; three
        // URLs and two threads means the threads share the three URLs and each then gets null.
        if (!m_urlStringsIterator.hasNext()){
            if (m_cycleUrls){
                m_urlStringsIterator = m_urlStrings.iterator();
            } else {
                return null;
            }
        }
        return (String) m_urlStringsIterator.next();
    }

    private synchronized void incrementFetchCount(){
        m_fetchCount++;
    }

    private class Fetcher implements Runnable {
        public void run(){
            String urlString = getNextUrlString();
            while (urlString != null){
                try {
                    DocumentRequest request = new DocumentRequest((new RequestDeclaration(urlString, true)));
                    Document fetchDoc = request.getDocument();
                    incrementFetchCount();
                    if (shouldShowDocument()){
                        Informant.debug(fetchDoc.getContent());
                    }
                } catch (DocumentRequestException e){
                    // A failed request is logged and the loop moves on to the next URL, so one bad
                    // URL does not stop the thread.
                    Informant.debug(e);
                }
                urlString = getNextUrlString();
            }
        }
    }

}
