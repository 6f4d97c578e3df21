package com.eldatra.wrap.agent.plangeneration;

/**
 * A plan line holding a comment wrapped in slash-star delimiters.
 */
public class Comment extends Line {

    private String m_text;

    Comment(String text) {
        m_text = text;
    }

    public String toString() {
        // Text containing NEWLINE gets the delimiters on their own lines, the closing one indented
        // two tabs.
        boolean isLongComment = (m_text.indexOf(NEWLINE) != -1);
        if (isLongComment) {
            return "/*"
                + NEWLINE
                + m_text
                + NEWLINE
                + TAB
                + TAB
                + "*/";
        }
        else {
            return "/*"
                + m_text
                + "*/";
        }
    }

}
