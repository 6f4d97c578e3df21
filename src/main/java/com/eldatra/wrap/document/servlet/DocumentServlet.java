package com.eldatra.wrap.document.servlet;

import com.eldatra.wrap.document.main.Document;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns the document stored at a given index of the document list kept in the servlet context.<br>
 * <p/>
 * Make a url like ...Document/DocumentServlet?document=index<br>
 * to display the document.<p>
 */
public class DocumentServlet
        extends HttpServlet {

    public static String SERVLET_CLASS = "com.eldatra.wrap.document.servlet.DocumentServlet";

    public static String SERVLET_NAME = "DocumentServlet";

    public static String SERVLET_URL_PATTERN = "/DocumentServlet";

    public static String CONTEXT = "/Document";

    public static String QUERY_PARAMETER = "document";

    public static String CONTEXT_ATTRIBUTE_NAME = "DocumentList";

    /**
     * Each copy adds bulk to the error body, since some browsers replace a short 404 body with
     * their own page; the eight appends below use it.
     */
    public static String ERROR_404_FILLER =
            "\n<!--========================FILLER SO IE DISPLAYS 404 MESSAGE===============================-->";

    /**
     * Used for the error page only; a found document is served with its own charset.
     */
    public final String default_charset = "UTF-8";


    public DocumentServlet() {
    }


    public void doGet(
            HttpServletRequest request,
            HttpServletResponse response)
            throws ServletException, IOException {

        // Runs first so every response, success or error, carries an Expires date in the past.
        preventBrowserCaching(response);

        StringBuffer contentTypeBuffer = new StringBuffer();

        String errorString = "";
        byte[] contentBytes = null;

        boolean errorOccurred = false;
        boolean documentFound = false;

        // A missing parameter gives null and takes the 404 path at the end of the method.
        String documentIdString = request.getParameter(QUERY_PARAMETER);

        // Determine the ID from the request parameters.

        int documentId = -1;
        if (documentIdString != null) {
            try {
                // Accepts an optional sign, so "-3" parses and is then rejected as out of bounds
                // below; "abc" or "1.5" is not a number.
                documentId = new Integer(documentIdString).intValue();
            } catch (NumberFormatException e) {
                errorOccurred = true;
                // The raw value is escaped because this text is echoed into an HTML page.
                errorString = "QUERY_PARAMETER '" + QUERY_PARAMETER + "' value '" + escapeHtml(documentIdString) + "' is not a number";
            }

            // There was no error using the Integer constructor to convert the number.
            // Now find the document list in the application context of the server.

            if (errorOccurred == false) {
                ServletContext servletContext = getServletContext();
                // The list is read from the servlet context on each request, so whatever else
                // places it there controls what is served.
                ArrayList documentList = (ArrayList) servletContext.getAttribute(CONTEXT_ATTRIBUTE_NAME);

                // There was no error retrieving the documentList from the context.
                // Now that we have the ID and the list lets try to print it out.

                if (documentList != null) {

                    // Retrieve the document based on documentId.  If the documentId index is
                    //     * out of bounds (<0 or >= #elements), the error names it as out of bounds
                    //     * maps to null, the error names it as not existing

                    if (documentId >= 0) {

                        // Valid indexes run from 0 to size - 1; with a list of 3, index 3 is out
                        // of bounds.
                        if (documentId < documentList.size()) {

                            Document document = (Document) documentList.get(documentId);

                            // A null element in range is reported as not existing, not as out of
                            // bounds.
                            if (document != null) {
                                documentFound = true;
                                contentBytes = document.getContentAsBytes();
                                // Builds a header such as "text/plain; charset=UTF-8" from the
                                // document's own values.
                                contentTypeBuffer.append(document.getContentTypeAndSubtype());
                                contentTypeBuffer.append("; charset=");
                                contentTypeBuffer.append(document.getCharset());

                            } else {
                                errorString = "documentId '" + documentId + "' does not exist";
                            }
                        } else {
                            errorString = "documentId '" + documentId + "' is out of bounds";
                        }
                    } else {
                        errorString = "documentId '" + documentId + "' is out of bounds";
                    }
                } else {
                    errorString = "documentList is null";
                }
            }

        } else {
            errorOccurred = true;
            errorString = "Required QUERY_PARAMETER '" + QUERY_PARAMETER + "' does not exist";

        }

        // documentFound stays false on every failure path, even where errorOccurred was never set,
        // so this test catches all failures.
        if (documentFound == false || errorOccurred == true) {

            // If there was an error then we don't know the request's mime type, so output
            // the error string as text/html so it is readable.

            String response404String = "Document Not Retrieved: ";
            response404String = response404String + errorString;
            response404String = response404String + ERROR_404_FILLER;
            response404String = response404String + ERROR_404_FILLER;
            response404String = response404String + ERROR_404_FILLER;
            response404String = response404String + ERROR_404_FILLER;
            response404String = response404String + ERROR_404_FILLER;
            response404String = response404String + ERROR_404_FILLER;
            response404String = response404String + ERROR_404_FILLER;
            response404String = response404String + ERROR_404_FILLER;

            // Error bytes use the same charset that the content type below names, so the text
            // decodes correctly.
            contentBytes = response404String.getBytes(default_charset);

            contentTypeBuffer.append("text/html; charset=");
            contentTypeBuffer.append(default_charset);
        }

        String contentType = contentTypeBuffer.toString();
        response.setContentType(contentType);

        // The status must be set before the data is output.

        if (documentFound == true) {
            response.setStatus(HttpServletResponse.SC_OK);
        } else {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }

        OutputStream out = response.getOutputStream();
        // The stream is not closed here; the container finishes the response.
        out.write(contentBytes);
    }


    // Escapes request text before it is echoed into an HTML error page.
    private static String escapeHtml(String text) {

        StringBuffer escaped = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '&':
                    escaped.append("&amp;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                case '\'':
                    escaped.append("&#39;");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }


    /**
     * POST is served exactly like GET.
     */
    public void doPost(
            HttpServletRequest request,
            HttpServletResponse response)
            throws ServletException, IOException {

        doGet(request, response);
    }


    protected void preventBrowserCaching(HttpServletResponse response) {

        response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
    }
}
