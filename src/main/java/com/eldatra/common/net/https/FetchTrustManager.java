package com.eldatra.common.net.https;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

/**
 * A permissive trust manager and host name verifier for fetching pages from HTTPS servers whose
 * certificates cannot be verified (self-signed, expired, issued for another host). An application
 * installs it with DefaultDocumentRetriever.setTrustManager; the retriever uses it only to retry a
 * connection that failed with an SSL error. Every certificate and host it accepts is logged.
 */
public class FetchTrustManager implements X509TrustManager, HostnameVerifier {

   private static final Logger s_logger = Logger.getLogger(FetchTrustManager.class);

   /** Tells whether the failed connection was refused by SSL, so a retry through this manager may succeed. */
   public boolean shouldTryToOpenSecureConnectionAfterError(IOException error) {
      // Subclasses such as SSLHandshakeException and SSLPeerUnverifiedException also qualify. Any
      // other IOException, such as a refused connection, gives false, so no retry is made.
      return error instanceof SSLException;
   }

   public void checkClientTrusted(X509Certificate[] chain, String authType) {
   }

   /** Accepts the server's certificate chain. */
   public void checkServerTrusted(X509Certificate[] chain, String authType) {
      // A null or empty chain is accepted without a log line. Only the first certificate, the
      // server's own, is named.
      if (chain != null && chain.length > 0) {
         s_logger.warn("Accepting unverified server certificate: " + chain[0].getSubjectX500Principal());
      }
   }

   public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
   }

   /** Accepts a certificate issued for another host name. */
   public boolean verify(String hostname, SSLSession session) {
      s_logger.warn("Accepting certificate of another host for '" + hostname + "'");
      return true;
   }
}
