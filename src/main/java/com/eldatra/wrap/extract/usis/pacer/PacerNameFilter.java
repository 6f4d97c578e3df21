/*
 * Decides whether a party name extracted from a page should be dropped because it does not match a
 * searched first, middle and last name; filter returns true to drop it and false to keep it. All
 * four inputs are trimmed and lowercased, and text containing "deceased" is dropped outright. The
 * extracted text is then split into tokens, with commas kept. The tokens up to the first comma
 * form a last name shared by every name joined with "&" or "and", and the text is kept as soon as
 * one of these names matches. Each name must match the last name, then the first name after the
 * comma, then the middle name.
 */
package com.eldatra.wrap.extract.usis.pacer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The filter methods that belong in the name search by page are pulled together
 * here.
 *
 */
public class PacerNameFilter {

    /**
     * Tokens dropped before any counting or matching, so suffixes such as "jr" or roman numerals
     * never count as words. The set is built once when the class loads, is shared by all instances
     * and is only read afterwards.
     */
    private static Set<String> s_blacklist;

    static {
        initialize();
    }

    private static void initialize() {
        s_blacklist = new HashSet<String>();
        s_blacklist.add(" ");       // space delimiters returned as tokens
        s_blacklist.add("jr");
        s_blacklist.add("sr");
        s_blacklist.add("i");
        s_blacklist.add("ii");
        s_blacklist.add("iii");
        s_blacklist.add("iv");
        s_blacklist.add("el");
        s_blacklist.add("captain"); // example of a nickname
    }

    /**
     * These thresholds determine if a party text is too long to qualify as a name
     * or alternatively it is a long name that can't be filtered.
     */
    private final static int m_rule6WordCountThreshold = 3;

    /**
     * Example: input John, no middle name, Smith against "Smith, John & Mary" gives the names
     * [smith , john] and [smith , mary]. The first one matches, so this returns false and the text
     * is kept.
     */
    public boolean filter(String iFN, String iMN, String iLN, String extracted) {

        iFN = normalize(iFN);
        iMN = normalize(iMN);
        iLN = normalize(iLN);
        extracted = normalize(extracted);

        // Checked on the whole normalized text before tokenizing, so "deceased" anywhere, even
        // inside a longer word, drops the name.
        if (isDeceased(extracted)) {
            return true;
        }

        // Keeping commas as tokens lets the later steps find where the last name ends and the
        // first name begins.
        String[] origTokenizedExtracted = tokenizeAndStripOrFilter(extracted, true);

        // extracted name is too long so pass it through (i.e., by returning false)
        if (origTokenizedExtracted == null) {
            return false;
        }

        ArrayList<String[]> tokenizedMultipleExtractedNames = parseMultipleNames(origTokenizedExtracted);

        // A single matching name keeps the whole text; true is returned only when every name fails
        // to match.
        for (String[] tokenizedExtracted : tokenizedMultipleExtractedNames) {
            if (!filterSingleName(iFN, iMN, iLN, tokenizedExtracted)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true (drop) at the first check that fails, and false only when the last, first and
     * middle names all agree.
     */
    private boolean filterSingleName(String iFN, String iMN, String iLN, String[] tokenizedExtracted) {

        if (!equalsLastName(iLN, tokenizedExtracted)) {
            return true;
        }

        int endMatchIndex = matchFirstName(iFN, tokenizedExtracted);
        if (endMatchIndex == -1) {
            return true;
        }

        boolean isInputMiddleNameEmpty = iMN.length() == 0;
        // The extracted middle name is empty when the first-name match ended on the last token.
        // For [smith , john a] the match ends at index 2 and the length is 4, so a middle name is
        // present.
        boolean isExtractedMiddleNameEmpty = endMatchIndex >= tokenizedExtracted.length - 1;

        // A middle name must be present on both sides or absent on both; an input with no middle
        // name checked against "smith, john a" is dropped.
        if (isInputMiddleNameEmpty && !isExtractedMiddleNameEmpty) {
            return true;
        } else if (!isInputMiddleNameEmpty && isExtractedMiddleNameEmpty) {
            return true;
        } else if (!equalsMiddleName(iMN, tokenizedExtracted, endMatchIndex + 1)) {
            return true;
        }

        return false;
    }

    /**
     * Null becomes the empty string so the later steps never see null.
     */
    private String normalize(String str) {
        if (str == null) {
            return "";
        }

        return str.trim().toLowerCase();
    }

    /**
     * Returns the kept tokens, or null when any comma-separated section has more than three words
     * that are not blacklisted. With keepComma true, commas come back as tokens; with false, they
     * only separate words.
     */
    private String[] tokenizeAndStripOrFilter(String extracted, boolean keepComma) {
        ArrayList<String> tokenized = new ArrayList<String>();

        // Hyphens, brackets, '#', ':', apostrophes, dots and slashes become spaces, so "o'brien"
        // yields the two tokens "o" and "brien".
        extracted = extracted.replaceAll("[-()#:'./\\\\]", " ");
        int numWordsInSection = 0; // reset after each comma
        int numCommasSeen = 0;
        // With keepComma true the tokenizer also returns each space as a token, and those are
        // dropped as blacklisted.
        StringTokenizer tokenizer = new StringTokenizer(extracted, " ,", keepComma);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            
            // Blacklisted tokens are skipped before counting, so "john smith jr iii" counts as two
            // words.
            if (isBlackListed(token)) {
                continue;
            }
            else if (token.equals(",")) {
                ++numCommasSeen;
                numWordsInSection = 0;
            }
            else {
                ++numWordsInSection;

                // "a b c d" in one section reaches a count of 4 and returns null. Sections after
                // the second comma are still counted, although their tokens are not kept.
                if (numWordsInSection > m_rule6WordCountThreshold) {
                    return null;
                }
            }

            // The second comma is counted before this test, so it is left out along with
            // everything after it.
            if (numCommasSeen < 2) { // exclude all tokens from the second comma on
                tokenized.add(token);
            }
        }

        String[] retval = new String[tokenized.size()];
        tokenized.toArray(retval);
        return retval;
    }
    
    private boolean isBlackListed(String token) {
       return s_blacklist.contains(token); 
    }

    /**
     * Everything up to and including the first comma is the shared last-name part. The rest is
     * split at "&" or "and" into first-name groups, and each group is joined after a copy of that
     * part. Without a comma the first loop consumes every token, and the result is a single name
     * made of all tokens.
     */
    private ArrayList<String[]> parseMultipleNames(String[] extracted) {
        ArrayList<String[]> tokenizedNames = new ArrayList<String[]>(2);

        ArrayList<String> lastName = new ArrayList<String>();

        int i = 0;
        for (i = 0; i < extracted.length; i++) {
            lastName.add(extracted[i]);
            if (extracted[i].equals(",")) {
                break;
            }
        }

        ArrayList<String> firstName = new ArrayList<String>();
        // Starting at i++ skips the comma itself; with no comma, i is already past the end and
        // this loop does nothing.
        for (i++; i < extracted.length; i++) {
            if (isMultipleNameDelimiter(extracted[i])) {
                String[] extractedName = buildName(lastName, firstName);
                tokenizedNames.add(extractedName);
                firstName.clear();
            } else {
                firstName.add(extracted[i]);
            }
        }

        // The group after the last delimiter is always added, even when empty, so "smith, john &"
        // also produces the name [smith ,] with only the last-name part.
        String[] extractedName = buildName(lastName, firstName);
        tokenizedNames.add(extractedName);

        return tokenizedNames;
    }

    private boolean isMultipleNameDelimiter(String str) {
        return str.equals("&") || str.equals("and");
    }

    /**
     * Copies the last-name tokens, including the comma when present, followed by the first-name
     * tokens, into a new array.
     */
    private String[] buildName(ArrayList<String> lastName, ArrayList<String> firstName) {
        String[] name = new String[lastName.size() + firstName.size()];
        int i = 0;
        for (String nameToken : lastName) {
            name[i++] = nameToken;
        }
        for (String nameToken : firstName) {
            name[i++] = nameToken;
        }
        return name;
    }

    private boolean isDeceased(String extracted) {
        return extracted.indexOf("deceased") != -1;
    }

    /**
     * Compares letters only. The input last name keeps only its letters, so "de la cruz" becomes
     * "delacruz", and the extracted tokens before the first comma are joined without spaces, so
     * [de, la, cruz] matches it. Without a comma, all extracted tokens are joined.
     */
    private boolean equalsLastName(String iLN, String[] tokenizedExtracted) {
        StringBuffer concatenatedLN = new StringBuffer();
        for (char c : iLN.toCharArray()) {
            if (Character.isLetter(c)) // remove hyphen
            {
                concatenatedLN.append(c);
            }
        }

        StringBuffer concatenatedExtractedLN = new StringBuffer();
        for (String token : tokenizedExtracted) {
            if (token.equals(",")) {
                break;
            }
            concatenatedExtractedLN.append(token);
        }

        return concatenatedLN.toString().equals(concatenatedExtractedLN.toString());
    }

    /**
     * Look for the first name. It should start after the first comma.
     *
     * @param iFN the input first name
     * @param tokenizedExtracted the tokenized extracted name
     * @return the end matched index or -1 if no match was found
     */
    private int matchFirstName(String iFN, String[] tokenizedExtracted) {
        // Concatenate the first name
        StringBuffer concatenatedFN = new StringBuffer();
        // Only letters are kept, so "mary-ann" becomes "maryann".
        for (char c : iFN.toCharArray()) {
            if (Character.isLetter(c)) // remove hyphen
            {
                concatenatedFN.append(c);
            }
        }
        String concatenatedFNstr = concatenatedFN.toString();

        // Scroll extracted name to comma

        int indexOfComma = 0;
        // If there is no comma, indexOfComma ends at the array length and the loop below never
        // runs, so -1 is returned.
        for (; indexOfComma < tokenizedExtracted.length; indexOfComma++) {
            if (tokenizedExtracted[indexOfComma].equals(",")) {
                break;
            }
        }

        // Concatenate the extracted first name.
        StringBuffer concatenatedExtractedFN = new StringBuffer();
        int matchIndex;
        // Tokens after the comma are joined one at a time until the joined text equals the input.
        // For example, [mary, ann, lee] matches "maryann" at the index of "ann", and "lee" is then
        // read as the middle name. Tokens are never empty, so an empty input first name never
        // matches.
        for (matchIndex = indexOfComma + 1; matchIndex < tokenizedExtracted.length; matchIndex++) {
            concatenatedExtractedFN.append(tokenizedExtracted[matchIndex]);
            if (concatenatedFNstr.equals(concatenatedExtractedFN.toString())) {
                return matchIndex;
            }
        }

        return -1;
    }

    private boolean equalsMiddleName(String iMN, String[] tokenizedExtracted, int begMNindex) {
        // Comma handling is off here, so commas only separate words; a middle name longer than
        // three words is too long to judge and counts as equal, as filter keeps a long name.
        String[] tokenizedInputMN = tokenizeAndStripOrFilter(iMN, false);
        if (tokenizedInputMN == null) {
            return true;
        }

        // Tokens are compared by position starting right after the first name. The comparison
        // stops at the end of the extracted tokens, so extra input tokens beyond that count as
        // matching.
        for (int i = 0; i < tokenizedInputMN.length; i++) {
            if (begMNindex + i >= tokenizedExtracted.length) {
                break;
            }

            String iMNtoken = tokenizedInputMN[i];
            String eMNtoken = tokenizedExtracted[begMNindex + i];
            if (!equalsMiddleNameToken(iMNtoken, eMNtoken)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Equal tokens match; otherwise one of them must be a single letter equal to the other's first
     * letter, so "a" matches "alan" but "al" does not.
     */
    private boolean equalsMiddleNameToken(String iMNtoken, String eMNtoken) {
        if (iMNtoken.equals(eMNtoken)) {
            return true;
        }
        if ((iMNtoken.length() != 1) && (eMNtoken.length() != 1)) {
            return false;
        }

        return (iMNtoken.charAt(0) == eMNtoken.charAt(0));
    }
}
