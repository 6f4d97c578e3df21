/*
 * Applies one chosen Apache Commons Lang StringUtils function, or one of two pseudo functions, to
 * a DOM node's name or flattened value and writes the result back into the document. The selected
 * integer code indexes a table of signature strings. For real functions, the method name and
 * parameter types are parsed from that string and the static StringUtils method is found by
 * reflection. Its arguments are built from the source string plus up to three user-entered
 * argument strings, each a literal, an escaped XPath (when it contains "<") or a comma-separated
 * list with backslash escapes. The stringified result either overwrites the node or goes into a
 * deep clone inserted before it. Every setter fires a change event, and clone copies all six
 * settings through those setters.
 */
package com.eldatra.xmltransformer.data.operation;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.javax.Numbers;
import com.eldatra.common.util.javax.Strings;
import com.eldatra.common.util.javax.reflection.ReflectionUtils;
import com.eldatra.common.util.misc.RegExps;
import com.eldatra.other.dom.Nodes;
import com.eldatra.xmltransformer.data.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Node;

/**
 * Settings live in plain mutable fields and applyToNode reads them afresh on each call, so
 * changing a setting between calls changes the next transformation.
 */
public class StringUtilsOperation extends AbstractAlterNodeOperation
{
	//==========================================
	// CONSTANT
	//==========================================
	public static final int	FN_NONE = 0;

	//---- StringUtils functions (FN_APPLY_REGEX and FN_CHANGE_VALUE are pseudo functions)
	public static final int	FN_ABBREVIATE = 1;
	/**
	 * Each FN_ code equals the index of its signature in s_strFunctionStrings, so adding or
	 * reordering a code needs the same change in that array; for example getStrFunctionAsString(2)
	 * yields "abbreviate(int offset,int maxWidth)".
	 */
	public static final int	FN_ABBREVIATE_WITH_OFFSET = 2;
	/**
	 * Handled in applyToNode by RegExps.substituteAllMatches, with the raw arg1 as pattern and the
	 * raw arg2 as substitute; its signature is never used for a reflective lookup.
	 */
	public static final int	FN_APPLY_REGEX = 3;	//Pseudo function, handled without reflection
	public static final int	FN_CAPITALIZE = 4;
	public static final int	FN_CENTER = 5;
	public static final int	FN_CENTER_WITH_CHAR = 6;
	public static final int	FN_CENTER_WITH_STR = 7;
	/**
	 * The source value is ignored and replaced by arg1, which is resolved as an XPath when it
	 * contains "<".
	 */
	public static final int	FN_CHANGE_VALUE = 8;	//Pseudo function, handled without reflection
	public static final int	FN_CHOMP = 9;
	public static final int	FN_CHOMP_WITH_SEPARATOR = 10;
	public static final int	FN_CHOP = 11;
	public static final int	FN_CONTAINS_WITH_CHAR = 12;
	public static final int	FN_CONTAINS_WITH_STR = 13;
	public static final int	FN_CONTAINS_NONE_WITH_CHAR = 14;
	public static final int	FN_CONTAINS_NONE_WITH_STR = 15;
	public static final int	FN_CONTAINS_ONLY_WITH_CHAR = 16;
	public static final int	FN_CONTAINS_ONLY_WITH_STR = 17;
	/**
	 * Int results such as this count are turned into decimal text before being written to the
	 * node.
	 */
	public static final int	FN_COUNT_MATCHES = 18;
	public static final int	FN_DEFAULT_IF_EMPTY = 19;
	public static final int	FN_DEFAULT_STRING = 20;
	public static final int	FN_DEFAULT_STRING_WITH_STR = 21;
	public static final int	FN_DELETE_WHITE_SPACE = 22;
	public static final int	FN_DIFFERENCE = 23;
	public static final int	FN_EQUALS = 24;
	public static final int	FN_EQUALS_IGNORE_CASE = 25;
	public static final int	FN_GET_LEVENSHTEIN_DISTANCE = 26;
	public static final int	FN_INDEX_OF_WITH_CHAR = 27;
	public static final int	FN_INDEX_OF_WITH_CHAR_STARTPOS = 28;
	public static final int	FN_INDEX_OF_WITH_STR = 29;
	public static final int	FN_INDEX_OF_WITH_STR_STARTPOS = 30;
	public static final int	FN_INDEX_OF_ANY_WITH_CHAR_ARRAY = 31;
	public static final int	FN_INDEX_OF_ANY_WITH_STR = 32;
	public static final int	FN_INDEX_OF_ANY_WITH_STR_ARRAY = 33;
	public static final int	FN_INDEX_OF_ANY_BUT_WITH_CHAR_ARRAY = 34;
	public static final int	FN_INDEX_OF_ANY_BUT_WITH_STR = 35;
	public static final int	FN_INDEX_OF_DIFFERENCE = 36;
	/**
	 * Boolean results are written as the text "true" or "false".
	 */
	public static final int	FN_IS_ALPHA = 37;
	public static final int	FN_IS_ALPHANUMERIC = 38;
	public static final int	FN_IS_ALPHANUMERIC_SPACE = 39;
	public static final int	FN_IS_ALPHA_SPACE = 40;
	public static final int	FN_IS_ASCII_PRINTABLE = 41;
	public static final int	FN_IS_BLANK = 42;
	public static final int	FN_IS_EMPTY = 43;
	public static final int	FN_IS_NOT_BLANK = 44;
	public static final int	FN_IS_NOT_EMPTY = 45;
	public static final int	FN_IS_NUMERIC = 46;
	public static final int	FN_IS_NUMERIC_SPACE = 47;
	public static final int	FN_IS_WHITESPACE = 48;
	/**
	 * The three join codes are the only signatures with an Object[] parameter; for them the source
	 * string becomes the first array element instead of a separate leading argument.
	 */
	public static final int	FN_JOIN = 49;
	public static final int	FN_JOIN_WITH_CHAR_SEPARATOR = 50;
	public static final int	FN_JOIN_WITH_STR_SEPARATOR = 51;
	public static final int	FN_LAST_INDEX_OF_WITH_CHAR = 52;
	public static final int	FN_LAST_INDEX_OF_WITH_CHAR_STARTPOS = 53;
	public static final int	FN_LAST_INDEX_OF_WITH_STR = 54;
	public static final int	FN_LAST_INDEX_OF_WITH_STR_STARTPOS = 55;
	public static final int	FN_LAST_INDEX_OF_ANY = 56;
	public static final int	FN_LEFT = 57;
	public static final int	FN_LEFT_PAD = 58;
	public static final int	FN_LEFT_PAD_WITH_CHAR = 59;
	public static final int	FN_LEFT_PAD_WITH_STR = 60;
	public static final int	FN_LOWERCASE = 61;
	public static final int	FN_MID = 62;
	public static final int	FN_ORDINAL_INDEX_OF = 63;
	public static final int	FN_OVERLAY = 64;
	public static final int	FN_REMOVE_WITH_CHAR = 65;
	public static final int	FN_REMOVE_WITH_STR = 66;
	public static final int	FN_REMOVE_END = 67;
	public static final int	FN_REMOVE_START = 68;
	public static final int	FN_REPEAT = 69;
	public static final int	FN_REPLACE = 70;
	public static final int	FN_REPLACE_WITH_MAX = 71;
	/**
	 * Both char parameters take the first character of their resolved argument.
	 */
	public static final int	FN_REPLACE_CHARS_WITH_CHAR = 72;
	public static final int	FN_REPLACE_CHARS_WITH_STR = 73;
	public static final int	FN_REPLACE_ONCE = 74;
	public static final int	FN_REVERSE = 75;
	public static final int	FN_REVERSE_DELIMITED = 76;
	public static final int	FN_RIGHT = 77;
	public static final int	FN_RIGHT_PAD = 78;
	public static final int	FN_RIGHT_PAD_WITH_CHAR = 79;
	public static final int	FN_RIGHT_PAD_WITH_STR = 80;
	public static final int	FN_STRIP = 81;
	public static final int	FN_STRIP_WITH_STR = 82;
	public static final int	FN_STRIP_END = 83;
	public static final int	FN_STRIP_START = 84;
	public static final int	FN_STRIP_TO_EMPTY = 85;
	/**
	 * A null result from this function is passed on as a null result string, not converted to
	 * text.
	 */
	public static final int	FN_STRIP_TO_NULL = 86;
	public static final int	FN_SUBSTRING = 87;
	public static final int	FN_SUBSTRING_WITH_ENDPOS = 88;
	public static final int	FN_SUBSTRING_AFTER = 89;
	public static final int	FN_SUBSTRING_AFTER_LAST = 90;
	public static final int	FN_SUBSTRING_BEFORE = 91;
	public static final int	FN_SUBSTRING_BEFORE_LAST = 92;
	public static final int	FN_SUBSTRING_BETWEEN = 93;
	public static final int	FN_SUBSTRING_BETWEEN_WITH_CLOSESTR = 94;
	public static final int	FN_SWAP_CASE = 95;
	public static final int	FN_TRIM = 96;
	public static final int	FN_TRIM_TO_EMPTY = 97;
	public static final int	FN_TRIM_TO_NULL = 98;
	public static final int	FN_UNCAPITALIZE = 99;
	public static final int	FN_UPPERCASE = 100;


	//---- Method name & parameter types constants
	private static final String OPENING_PARANTHESIS = "(";	//$NON-NLS-1$
	/**
	 * Together with the opening parenthesis, this delimits the parameter list that
	 * getMethodParameterTypesAsStrArray cuts out of a signature string.
	 */
	private static final String CLOSING_PARANTHESIS = ")";	//$NON-NLS-1$

	//---- Miscellaneous constants
	private static final String ONE_SPACE = " ";	//$NON-NLS-1$

	//---- Escaping/Separator constants
	private static final String ESCAPED_BACK_SLASH = "\\\\";	//$NON-NLS-1$	"\\\\" will be transformed to "\\"
	/**
	 * Placeholder for a doubled backslash, so that the escaped-comma replacement cannot consume
	 * the second backslash of a pair that happens to precede a comma.
	 */
	private static final String BACK_SLASH_MARKER = "STRINGUTILS_BACK_SLASH_MARKER";	//$NON-NLS-1$	Extremely unlikely/improbable value to be used to temporarily represent "\\"
	/**
	 * Each doubled backslash becomes this single backslash, but only after escaped commas have
	 * already been masked.
	 */
	private static final String BACK_SLASH = "\\";	//$NON-NLS-1$
	/**
	 * A backslash-comma in a list argument is masked before splitting, so that it survives as a
	 * literal comma inside one element.
	 */
	private static final String ESCAPED_COMMA = "\\,";	//$NON-NLS-1$	"\," will be transformed to ","
	private static final String COMMA_MARKER = "STRINGUTILS_COMMA_MARKER";	//$NON-NLS-1$	Extremely unlikely/improbable char value to be used to temporarily represent "\,"
	/**
	 * StringUtils.split treats adjacent commas as one separator and drops empty elements, so
	 * "a,,b" yields two elements, not three.
	 */
	private static final String COMMA = ",";	//$NON-NLS-1$	Separator between parameters and between array elements

	//---- Param type constants
	private static final String PARAM_TYPE_CHAR = "char";	//$NON-NLS-1$
	/**
	 * These tokens must equal the first word of each parameter in the signature strings;
	 * int.class.getName() is "int" and String[].class.getSimpleName() is "String[]", matching
	 * those tokens.
	 */
	private static final String PARAM_TYPE_CHAR_ARRAY = "char[]";	//$NON-NLS-1$
	private static final String PARAM_TYPE_INT = int.class.getName();
	private static final String PARAM_TYPE_OBJECT_ARRAY = "Object[]";	//$NON-NLS-1$
	private static final String PARAM_TYPE_STRING = String.class.getSimpleName();
	private static final String PARAM_TYPE_STRING_ARRAY = String[].class.getSimpleName();

	//---- Return type constants
	private static final String RETURN_TYPE_BOOLEAN = boolean.class.getName();
	/**
	 * These are compared with Method.getReturnType().getName(), which gives "boolean", "char" and
	 * "int" for primitives but "java.lang.String" for String, hence getName rather than
	 * getSimpleName here.
	 */
	private static final String RETURN_TYPE_CHAR = char.class.getName();
	private static final String RETURN_TYPE_INT = int.class.getName();
	private static final String RETURN_TYPE_STRING = String.class.getName();

	//---- Strings to be displayed on UI, matching index location of above-declared function constants
	private static final String s_strFunctionStrings[] = 	{
																	ONE_SPACE,									//FN_NONE
																	"abbreviate(int maxWidth)",	//$NON-NLS-1$
																	"abbreviate(int offset,int maxWidth)",	//$NON-NLS-1$
																	"applyRegex(String regex,String substituteWith)",	//$NON-NLS-1$
																	"capitalize()",	//$NON-NLS-1$
																	"center(int size)",	//$NON-NLS-1$
																	"center(int size,char padChar)",	//$NON-NLS-1$
																	"center(int size,String padStr)",	//$NON-NLS-1$
																	"changeValue(String changeWith)",	//$NON-NLS-1$
																	"chomp()",	//$NON-NLS-1$
																	"chomp(String separator)",	//$NON-NLS-1$
																	"chop()",	//$NON-NLS-1$
																	"contains(char searchChar)",	//$NON-NLS-1$
																	"contains(String searchStr)",	//$NON-NLS-1$
																	"containsNone(char[] invalidChars)",	//$NON-NLS-1$
																	"containsNone(String invalidChars)",	//$NON-NLS-1$
																	"containsOnly(char[] validChars)",	//$NON-NLS-1$
																	"containsOnly(String validChars)",	//$NON-NLS-1$
																	"countMatches(String subStr)",	//$NON-NLS-1$
																	"defaultIfEmpty(String defaultStr)",	//$NON-NLS-1$
																	"defaultString()",	//$NON-NLS-1$
																	"defaultString(String defaultStr)",	//$NON-NLS-1$
																	"deleteWhitespace()",	//$NON-NLS-1$
																	"difference(String str2)",	//$NON-NLS-1$
																	"equals(String str2)",	//$NON-NLS-1$
																	"equalsIgnoreCase(String str2)",	//$NON-NLS-1$
																	"getLevenshteinDistance(String str2)",	//$NON-NLS-1$
																	"indexOf(char searchChar)",	//$NON-NLS-1$
																	"indexOf(char searchChar,int startPos)",	//$NON-NLS-1$
																	"indexOf(String searchStr)",	//$NON-NLS-1$
																	"indexOf(String searchStr,int startPos)",	//$NON-NLS-1$
																	"indexOfAny(char[] searchChars)",	//$NON-NLS-1$
																	"indexOfAny(String searchChars)",	//$NON-NLS-1$
																	"indexOfAny(String[] searchStrs)",	//$NON-NLS-1$
																	"indexOfAnyBut(char[] searchChars)",	//$NON-NLS-1$
																	"indexOfAnyBut(String searchChars)",	//$NON-NLS-1$
																	"indexOfDifference(String str2)",	//$NON-NLS-1$
																	"isAlpha()",	//$NON-NLS-1$
																	"isAlphanumeric()",	//$NON-NLS-1$
																	"isAlphanumericSpace()",	//$NON-NLS-1$
																	"isAlphaSpace()",	//$NON-NLS-1$
																	"isAsciiPrintable()",	//$NON-NLS-1$
																	"isBlank()",	//$NON-NLS-1$
																	"isEmpty()",	//$NON-NLS-1$
																	"isNotBlank()",	//$NON-NLS-1$
																	"isNotEmpty()",	//$NON-NLS-1$
																	"isNumeric()",	//$NON-NLS-1$
																	"isNumericSpace()",	//$NON-NLS-1$
																	"isWhitespace()",	//$NON-NLS-1$
																	"join(Object[] joinStrs)",	//$NON-NLS-1$
																	"join(Object[] joinStrs,char separator)",	//$NON-NLS-1$
																	"join(Object[] joinStrs,String separator)",	//$NON-NLS-1$
																	"lastIndexOf(char searchChar)",	//$NON-NLS-1$
																	"lastIndexOf(char searchChar,int startPos)",	//$NON-NLS-1$
																	"lastIndexOf(String searchStr)",	//$NON-NLS-1$
																	"lastIndexOf(String searchStr,int startPos)",	//$NON-NLS-1$
																	"lastIndexOfAny(String[] searchStrs)",	//$NON-NLS-1$
																	"left(int len)",	//$NON-NLS-1$
																	"leftPad(int size)",	//$NON-NLS-1$
																	"leftPad(int size,char padChar)",	//$NON-NLS-1$
																	"leftPad(int size,String padStr)",	//$NON-NLS-1$
																	"lowerCase()",	//$NON-NLS-1$
																	"mid(int pos,int len)",	//$NON-NLS-1$
																	"ordinalIndexOf(String searchStr,int ordinal)",	//$NON-NLS-1$
																	"overlay(String overlay,int startPos,int endPos)",	//$NON-NLS-1$
																	"remove(char removeChar)",	//$NON-NLS-1$
																	"remove(String removeStr)",	//$NON-NLS-1$
																	"removeEnd(String removeStr)",	//$NON-NLS-1$
																	"removeStart(String removeStr)",	//$NON-NLS-1$
																	"repeat(int repeat)",	//$NON-NLS-1$
																	"replace(String replaceStr,String withStr)",	//$NON-NLS-1$
																	"replace(String replaceStr,String withStr,int max)",	//$NON-NLS-1$
																	"replaceChars(char searchChar,char replaceChar)",	//$NON-NLS-1$
																	"replaceChars(String searchChars,String replaceChars)",	//$NON-NLS-1$
																	"replaceOnce(String replaceStr,String withStr)",	//$NON-NLS-1$
																	"reverse()",	//$NON-NLS-1$
																	"reverseDelimited(char separatorChar)",	//$NON-NLS-1$
																	"right(int len)",	//$NON-NLS-1$
																	"rightPad(int size)",	//$NON-NLS-1$
																	"rightPad(int size,char padChar)",	//$NON-NLS-1$
																	"rightPad(int size,String padStr)",	//$NON-NLS-1$
																	"strip()",	//$NON-NLS-1$
																	"strip(String stripChars)",	//$NON-NLS-1$
																	"stripEnd(String stripChars)",	//$NON-NLS-1$
																	"stripStart(String stripChars)",	//$NON-NLS-1$
																	"stripToEmpty()",	//$NON-NLS-1$
																	"stripToNull()",	//$NON-NLS-1$
																	"substring(int startPos)",	//$NON-NLS-1$
																	"substring(int startPos,int endPos)",	//$NON-NLS-1$
																	"substringAfter(String separator)",	//$NON-NLS-1$
																	"substringAfterLast(String separator)",	//$NON-NLS-1$
																	"substringBefore(String separator)",	//$NON-NLS-1$
																	"substringBeforeLast(String separator)",	//$NON-NLS-1$
																	"substringBetween(String tag)",	//$NON-NLS-1$
																	"substringBetween(String open,String close)",	//$NON-NLS-1$
																	"swapCase()",	//$NON-NLS-1$
																	"trim()",	//$NON-NLS-1$
																	"trimToEmpty()",	//$NON-NLS-1$
																	"trimToNull()",	//$NON-NLS-1$
																	"uncapitalize()",	//$NON-NLS-1$
																	"upperCase()"	//$NON-NLS-1$
														};

	//---- List representation of above-declared function String constants to be displayed on UI
	private static final List s_strFunctionStringList = Arrays.asList(s_strFunctionStrings);

	/**
	 * Returns the array itself, not a copy; its element order is what defines the numeric function
	 * codes.
	 */
	public static String[] getStrFunctionsAsStringArray()
	{
		return s_strFunctionStrings;
	}

	/**
	 * This list is an Arrays.asList view backed by the same array, used for reverse lookup by
	 * exact string.
	 */
	public static List getStrFunctionsAsStringList()
	{
		return s_strFunctionStringList;
	}

	/**
	 * An out-of-range code throws ArrayIndexOutOfBoundsException; FN_NONE yields a single space.
	 */
	public static String getStrFunctionAsString(int a_strFunction)
	{
		return getStrFunctionsAsStringArray()[a_strFunction];
	}

	/**
	 * Matching is exact, parameter names and spacing included. For example, "center(int size, char
	 * padChar)", with a space after the comma, is rejected with FetchRuntimeException.
	 */
	public static int getStrFunctionFromString(String a_strFunctionString)
	{
		int strFunction = getStrFunctionsAsStringList().indexOf(a_strFunctionString);
		if(strFunction == -1)
		{
			throw new FetchRuntimeException("Invalid strFunction string: " + a_strFunctionString);	//$NON-NLS-1$
		}
		return strFunction;
	}


	//==========================================
	// INSTANCE
	//==========================================
	private int m_strFunction = FN_NONE;
	/**
	 * Parameter i of the selected signature consumes argument i+1, so arg3 is read only by
	 * three-parameter signatures such as overlay. Each argument may be a literal, an escaped XPath
	 * containing "<", or a comma-separated list for array parameters.
	 */
	private String m_arg1 = "";	//$NON-NLS-1$
	private String m_arg2 = "";	//$NON-NLS-1$
	private String m_arg3 = "";	//$NON-NLS-1$
	/**
	 * When true, the node's name rather than its value is both the source and the target of the
	 * result.
	 */
	private boolean m_applyToNodeName = false;
	/**
	 * When true, a deep clone is inserted before the node, so one copy keeps the old name or
	 * value; only element nodes support this.
	 */
	private boolean m_newNodeForResult = false;

	/**
	 * Package-private. A new instance has FN_NONE and empty arguments, for which applyToNode does
	 * nothing.
	 */
	StringUtilsOperation()
	{
	}

	//==========================================
	// Object methods
	//==========================================

	// clone
	public Object clone() throws CloneNotSupportedException
	{
		// Each of the six settings is then reassigned through its setter, which fires one change
		// event on the copy per setting.
		StringUtilsOperation operation = (StringUtilsOperation) super.clone();

		operation.setStrFunction(getStrFunction());
		operation.setArg1(getArg1());
		operation.setArg2(getArg2());
		operation.setArg3(getArg3());
		operation.setApplyToNodeName(shouldApplyToNodeName());
		operation.setNewNodeForResult(isNewNodeForResult());

		return operation;
	}

	public int getStrFunction()
	{
		return m_strFunction;
	}

	/**
	 * The code is stored without a range check; an invalid value fails only later, in
	 * getStrFunctionAsString.
	 */
	public void setStrFunction(int a_strFunction)
	{
		m_strFunction = a_strFunction;
		fireChangeEventOccurred();	//Generate change event
	}


	public String getArg1()
	{
		return m_arg1;
	}

	public void setArg1(String a_arg1)
	{
		m_arg1 = a_arg1;
		fireChangeEventOccurred();	//Generate change event
	}

	public String getArg2()
	{
		return m_arg2;
	}

	public void setArg2(String a_arg2)
	{
		m_arg2 = a_arg2;
		fireChangeEventOccurred();	//Generate change event
	}

	public String getArg3()
	{
		return m_arg3;
	}

	public void setArg3(String a_arg3)
	{
		m_arg3 = a_arg3;
		fireChangeEventOccurred();	//Generate change event
	}

	public boolean shouldApplyToNodeName()
	{
		return m_applyToNodeName;
	}

	public void setApplyToNodeName(boolean a_applyToNodeName)
	{
		m_applyToNodeName = a_applyToNodeName;
		fireChangeEventOccurred();	//Generate change event
	}

	public boolean isNewNodeForResult()
	{
		return m_newNodeForResult;
	}

	public void setNewNodeForResult(boolean a_newNodeForResult)
	{
		m_newNodeForResult = a_newNodeForResult;
		fireChangeEventOccurred();	//Generate change event
	}

	/**
	 * The source is read first, so an unsupported node type fails before any argument is checked.
	 * A blank signature, which only FN_NONE's single space produces, skips everything, including
	 * writing a result.
	 */
	protected void applyToNode(Node a_node, Context a_context)
	{
		String sourceStr = getSourceStr(a_node);
		String functionStr = getStrFunctionAsString(getStrFunction());
		if(StringUtils.isNotBlank(functionStr))
		{
			String resultStr = null;

			String methodName = getMethodNameFromFunctionStr(functionStr);
			// Unlike the reflective path, arg1 and arg2 are passed here without XPath resolution,
			// and a blank arg2 is accepted.
			if(getStrFunction() == FN_APPLY_REGEX)
			{
				if(StringUtils.isNotBlank(getArg1()))
				{
					resultStr = RegExps.substituteAllMatches(sourceStr, getArg1(), getArg2());
				}
				else
				{
					throw new FetchRuntimeException("Please enter argument #" + 1);	//$NON-NLS-1$
				}
			}
			else if(getStrFunction() == FN_CHANGE_VALUE)
			{
				// arg1 is resolved through the same helper used for String parameters, so a value
				// with "<" is evaluated against the node.
				if(StringUtils.isNotBlank(getArg1()))
				{
					resultStr = getArgValueOfStrIntCharParamType(a_node, getArg1());
				}
				else
				{
					throw new FetchRuntimeException("Please enter argument #" + 1);	//$NON-NLS-1$
				}
			}
			else
			{
				// Types and values are both derived from the same signature, so their count and
				// order line up. For example, "left(int len)" looks up left(String,int) and passes
				// [source, arg1 as Integer].
				Class[] parameterTypes = getMethodParameterTypesAsClassArray(functionStr);
				Method method = ReflectionUtils.getMethod(StringUtils.class, methodName, parameterTypes, false);
				Object[] args = getMethodArguments(a_node, sourceStr, functionStr);
				Object resultObj = ReflectionUtils.invokeMethod(method, null, args);	//Static method, so invocation target is null
				// Reflection returns primitive results boxed, so the return type name decides the
				// cast. A null result stays null, and a return type outside the four handled ones
				// also leaves resultStr null.
				String returnType = method.getReturnType().getName();
				if(resultObj == null)
				{
					resultStr = null;
				}
				else if(returnType.equals(RETURN_TYPE_BOOLEAN))
				{
					resultStr = ((Boolean) resultObj).toString();
				}
				else if(returnType.equals(RETURN_TYPE_CHAR))
				{
					resultStr = ((Character) resultObj).toString();
				}
				else if(returnType.equals(RETURN_TYPE_INT))
				{
					resultStr = ((Integer) resultObj).toString();
				}
				else if(returnType.equals(RETURN_TYPE_STRING))
				{
					resultStr = resultObj.toString();
				}
			}

			// resultStr may be null at this point and is written as is.
			if(isNewNodeForResult())
			{
				createNewNodeWithResultStr(a_node, resultStr, a_context);
			}
			else
			{
				replaceNodeValueWithResultStr(a_node, resultStr, a_context);
			}
		}
	}

	//==========================================
	// Private utility methods
	//==========================================
	private String getSourceStr(Node a_node)
	{
		String sourceStr = "";	//$NON-NLS-1$

		// In name mode, element and attribute names are the source; text nodes and every other
		// type throw.
		if(shouldApplyToNodeName())
		{
			switch(a_node.getNodeType())
			{
			case Node.ELEMENT_NODE:
				sourceStr = a_node.getNodeName();
				break;
			case Node.ATTRIBUTE_NODE:
				sourceStr = a_node.getNodeName();
				break;
			case Node.TEXT_NODE:
				throw new FetchRuntimeException("\"Apply to Node Name\" not supported for node type: " + Nodes.getNodeTypeAsString(a_node));	//$NON-NLS-1$
			default:
				throw new FetchRuntimeException("Node type: " + Nodes.getNodeTypeAsString(a_node) + " currently not supported");	//$NON-NLS-1$	//$NON-NLS-2$
			}
		}
		else
		{
			// In value mode, element, attribute and text nodes are flattened by
			// Utils.getNodeFlattenedValue; CDATA sections and all remaining types throw.
			switch(a_node.getNodeType())
			{
			case Node.ELEMENT_NODE:
				sourceStr = Utils.getNodeFlattenedValue(a_node);
				break;
			case Node.ATTRIBUTE_NODE:
				sourceStr = Utils.getNodeFlattenedValue(a_node);
				break;
			case Node.TEXT_NODE:
				sourceStr = Utils.getNodeFlattenedValue(a_node);
				break;
			case Node.CDATA_SECTION_NODE:
			case Node.COMMENT_NODE:
			case Node.DOCUMENT_NODE:
			case Node.DOCUMENT_FRAGMENT_NODE:
			case Node.ENTITY_NODE:
			case Node.ENTITY_REFERENCE_NODE:
			case Node.NOTATION_NODE:
			case Node.PROCESSING_INSTRUCTION_NODE:
			default:
				throw new FetchRuntimeException("Node type: " + Nodes.getNodeTypeAsString(a_node) + " currently not supported");	//$NON-NLS-1$	//$NON-NLS-2$
			}
		}
		return sourceStr;
	}

	/**
	 * Builds the Class[] for the reflective lookup. A leading String slot holds the source unless
	 * the signature has an Object[] parameter, in which case the source travels inside that array.
	 * For example, "center(int size,char padChar)" gives [String, int, char], and "join(Object[]
	 * joinStrs,char separator)" gives [Object[], char].
	 */
	private Class[] getMethodParameterTypesAsClassArray(String a_functionStr)
	{
		Class[] paramTypes = null;
		String[] paramTypeStr = getMethodParameterTypesAsStrArray(a_functionStr);
		List paramTypeStrList = Arrays.asList(paramTypeStr);
		int counter = 0;
		if(paramTypeStrList.contains(PARAM_TYPE_OBJECT_ARRAY))
		{
			paramTypes = new Class[paramTypeStr.length];
		}
		else
		{
			paramTypes = new Class[paramTypeStr.length + 1];	//Incremented for source string first argument
			paramTypes[counter++] = String.class;
		}

		// The counter starts at 1 when the String slot was reserved, so token i lands at index i+1
		// in that case and at index i otherwise.
		for(int i=0; i<paramTypeStr.length; i++)
		{
			if(paramTypeStr[i].equals(PARAM_TYPE_CHAR))
			{
				paramTypes[counter++] = char.class;
			}
			else if(paramTypeStr[i].equals(PARAM_TYPE_CHAR_ARRAY))
			{
				paramTypes[counter++] = char[].class;
			}
			else if(paramTypeStr[i].equals(PARAM_TYPE_INT))
			{
				paramTypes[counter++] = int.class;
			}
			else if(paramTypeStr[i].equals(PARAM_TYPE_OBJECT_ARRAY))
			{
				paramTypes[counter++] = Object[].class;
			}
			else if(paramTypeStr[i].equals(PARAM_TYPE_STRING))
			{
				paramTypes[counter++] = String.class;
			}
			else if(paramTypeStr[i].equals(PARAM_TYPE_STRING_ARRAY))
			{
				paramTypes[counter++] = String[].class;
			}
		}
		return paramTypes;
	}

	/**
	 * Produces values in the same order that getMethodParameterTypesAsClassArray produces types,
	 * with the source string first. For example, "overlay(String overlay,int startPos,int endPos)"
	 * needs all three arguments to be non-blank.
	 */
	private Object[] getMethodArguments(Node a_sourceNode, String a_sourceStr, String a_functionStr)
	{
		Object[] args = null;
		String[] paramTypeStr = getMethodParameterTypesAsStrArray(a_functionStr);

		List argList = new ArrayList();
		argList.add(getArg1());
		argList.add(getArg2());
		argList.add(getArg3());

		List argValueList = new ArrayList();
		argValueList.add(a_sourceStr);

		for(int i=0; i<paramTypeStr.length; i++)
		{
			String argStr = (String) argList.get(i);

			// Every parameter needs a non-blank argument even where StringUtils would accept an
			// empty one; arguments beyond the parameter count are ignored.
			if(StringUtils.isBlank(argStr))
			{
				throw new FetchRuntimeException("Please enter argument #" + (i + 1));	//e.g. Please enter argument #1 //$NON-NLS-1$
			}

			if(paramTypeStr[i].equals(PARAM_TYPE_CHAR))
			{
				// Only the first character of the resolved value is used, so "xyz" becomes 'x'.
				String argValueStr = getArgValueOfStrIntCharParamType(a_sourceNode, argStr);
				char argValue = argValueStr.charAt(0);
				argValueList.add(new Character(argValue));
			}
			else if(paramTypeStr[i].equals(PARAM_TYPE_CHAR_ARRAY))
			{
				String[] argValueStrArr = getArgValueOfStrCharArrayParamType(a_sourceNode, argStr);
				char[] argValue = Strings.convertStringArrayToCharArray(argValueStrArr);
				argValueList.add(argValue);
			}
			else if(paramTypeStr[i].equals(PARAM_TYPE_INT))
			{
				String argValue = getArgValueOfStrIntCharParamType(a_sourceNode, argStr);
				if(StringUtils.isBlank(argValue) || !Numbers.isNumber(argValue))	//Blank or non-numeric values default to 0 to avoid a NumberFormatException
				{
					argValue = "0";	//$NON-NLS-1$
				}
				argValueList.add(new Integer(argValue));
			}
			else if(paramTypeStr[i].equals(PARAM_TYPE_OBJECT_ARRAY))
			{
				Object[] argValue = getArgValueOfObjArrayParamType(a_sourceNode, a_sourceStr, argStr);

				// ArrayList.remove(Object) removes the first equal element. That element is the
				// source added above, because the Object[] parameter comes first in every join
				// signature.
				argValueList.remove(a_sourceStr);	//Source string is already the first element of the array argument
				argValueList.add(argValue);
			}
			else if(paramTypeStr[i].equals(PARAM_TYPE_STRING))
			{
				String argValue = getArgValueOfStrIntCharParamType(a_sourceNode, argStr);
				argValueList.add(argValue);
			}
			else if(paramTypeStr[i].equals(PARAM_TYPE_STRING_ARRAY))
			{
				String[] argValue = getArgValueOfStrCharArrayParamType(a_sourceNode, argStr);
				argValueList.add(argValue);
			}
		}

		args = argValueList.toArray();

		return args;
	}

	/**
	 * Overwrites the original node with the result and records the changed node in the context.
	 * Node types other than the handled ones are left untouched, without error.
	 */
	private	void replaceNodeValueWithResultStr(Node a_node, String a_resultStr, Context a_context)
	{
		if(shouldApplyToNodeName())
		{
			switch(a_node.getNodeType())
			{
			case Node.ELEMENT_NODE:
			case Node.ATTRIBUTE_NODE:
				// The renamed node takes a_node's place, so the context must receive this new
				// reference rather than the old one.
				Node renamedNode = Utils.replaceNodeWithRenamedNode(a_node, a_resultStr);
				a_context.addToNodesAffectedAfter(renamedNode);
				break;
			default:
				break;
			}
		}
		else
		{
			switch(a_node.getNodeType())
			{
			case Node.ELEMENT_NODE:
				// Elements take the result through Nodes.setChildTextNodeValue, while attributes
				// and text nodes take it directly through setNodeValue.
				Nodes.setChildTextNodeValue(a_node, a_resultStr);
				a_context.addToNodesAffectedAfter(a_node);
				break;
			case Node.ATTRIBUTE_NODE:
			case Node.TEXT_NODE:
				a_node.setNodeValue(a_resultStr);
				a_context.addToNodesAffectedAfter(a_node);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Keeps a copy of the node's previous state next to the result. Only element nodes are
	 * accepted; every other type throws.
	 */
	private	void createNewNodeWithResultStr(Node a_node, String a_resultStr, Context a_context)
	{
		if(shouldApplyToNodeName())
		{
			switch(a_node.getNodeType())
			{
			case Node.ELEMENT_NODE:
				// The untouched deep clone goes in before the original, and then the original
				// itself is renamed. The document therefore ends up with the old-named clone first
				// and the renamed node in the original's position.
				Node newNode = a_node.cloneNode(true);
				newNode = a_node.getParentNode().insertBefore(newNode, a_node);
				Node renamedNode = Utils.replaceNodeWithRenamedNode(a_node, a_resultStr);
				a_context.addToNodesAffectedAfter(renamedNode);
				break;
			default:
				throw new FetchRuntimeException("\"Create New Node for Result\" not supported for node type: " + Nodes.getNodeTypeAsString(a_node));	//$NON-NLS-1$
			}
		}
		else
		{
			switch(a_node.getNodeType())
			{
			case Node.ELEMENT_NODE:
				// Value mode is the reverse: the clone, inserted as the prior sibling, receives
				// the result, while the original keeps its text. The clone is the node recorded in
				// the context.
				Node newNode = a_node.cloneNode(true);
				newNode = Nodes.insertAsPriorSibling(a_node, newNode);
				Nodes.setChildTextNodeValue(newNode, a_resultStr);
				a_context.addToNodesAffectedAfter(newNode);
				break;
			default:
				throw new FetchRuntimeException("\"Create New Node for Result\" not supported for node type: " + Nodes.getNodeTypeAsString(a_node));	//$NON-NLS-1$
			}
		}
	}

	/**
	 * For example, "abbreviate(int maxWidth)" gives "abbreviate".
	 */
	private String getMethodNameFromFunctionStr(String a_functionStr)
	{
		String methodName = null;

		methodName = StringUtils.substringBefore(a_functionStr, OPENING_PARANTHESIS);

		return methodName;
	}

	/**
	 * Takes the text between the parentheses, splits it on commas and keeps the first word of each
	 * parameter. For example, "abbreviate(int offset,int maxWidth)" gives ["int", "int"], and
	 * "chop()" gives an empty array because splitting an empty string yields no elements.
	 */
	private String[] getMethodParameterTypesAsStrArray(String a_functionStr)
	{
		String methodArgStr = StringUtils.substringBetween(a_functionStr, OPENING_PARANTHESIS, CLOSING_PARANTHESIS);
		String[] paramTypeStr = StringUtils.split(methodArgStr, COMMA);
		for(int i=0; i<paramTypeStr.length; i++)
		{
			paramTypeStr[i] = StringUtils.substringBefore(paramTypeStr[i], ONE_SPACE);
		}
		return paramTypeStr;
	}


	/**
	 * A value containing "<" is treated as an escaped XPath and replaced by the joined flattened
	 * value it selects relative to the source node; any other value is used literally.
	 */
	private String getArgValueOfStrIntCharParamType(Node a_sourceNode, String a_argStr)
	{
		String argValue = a_argStr;
		if(StringUtils.contains(a_argStr, "<"))	//$NON-NLS-1$
		{
			argValue = Utils.getJoinedFlattenedValueFromEscapedXPath(a_sourceNode, a_argStr);
		}
		return argValue;
	}

	/**
	 * Parses a comma-separated list with escapes, then resolves each element on its own. The three
	 * replacements must run in this order: masking doubled backslashes first keeps a pair followed
	 * by a comma from being read as an escaped comma. For example, x\,y,z gives ["x,y", "z"],
	 * while x\\,z gives ["x\", "z"].
	 */
	private String[] getArgValueOfStrCharArrayParamType(Node a_sourceNode, String a_argStr)
	{
		String[] argValueArray = null;

		a_argStr = StringUtils.replace(a_argStr, ESCAPED_BACK_SLASH, BACK_SLASH_MARKER);
		a_argStr = StringUtils.replace(a_argStr, ESCAPED_COMMA, COMMA_MARKER);
		a_argStr = StringUtils.replace(a_argStr, BACK_SLASH_MARKER, BACK_SLASH);
		// The comma marker is restored only after splitting, so escaped commas stay inside their
		// element.
		argValueArray = StringUtils.split(a_argStr, COMMA);
		for(int i=0; i<argValueArray.length; i++)
		{
			argValueArray[i] = StringUtils.replace(argValueArray[i], COMMA_MARKER, COMMA);
			argValueArray[i] = getArgValueOfStrIntCharParamType(a_sourceNode, argValueArray[i]);
		}
		return argValueArray;
	}

	/**
	 * Builds the Object[] for the join functions: the source string first, then the parsed list
	 * elements, with escapes handled as in getArgValueOfStrCharArrayParamType. For example, source
	 * "A" with arg1 x\,y,z gives ["A", "x,y", "z"], which join with separator '-' turns into
	 * "A-x,y-z".
	 */
	private Object[] getArgValueOfObjArrayParamType(Node a_sourceNode, String a_sourceStr, String a_argStr)
	{
		List argValueList = new ArrayList(0);
		argValueList.add(a_sourceStr);

		a_argStr = StringUtils.replace(a_argStr, ESCAPED_BACK_SLASH, BACK_SLASH_MARKER);
		a_argStr = StringUtils.replace(a_argStr, ESCAPED_COMMA, COMMA_MARKER);
		a_argStr = StringUtils.replace(a_argStr, BACK_SLASH_MARKER, BACK_SLASH);
		String[] tempArgValueArray = StringUtils.split(a_argStr, COMMA);

		argValueList.addAll(Arrays.asList(tempArgValueArray));

		// Copied into a String[] so the loop can rewrite elements in place; a String[] is still
		// accepted where join expects an Object[].
		String[] argValueArray = (String[]) argValueList.toArray(new String[0]);

		for(int i=1; i<argValueArray.length; i++)	//Source string at index 0 is joined literally
		{
			argValueArray[i] = StringUtils.replace(argValueArray[i], COMMA_MARKER, COMMA);
			// Only the user's values pass through XPath resolution here, so a source value
			// containing "<" is joined literally.
			argValueArray[i] = getArgValueOfStrIntCharParamType(a_sourceNode, argValueArray[i]);
		}

		return argValueArray;
	}
}
