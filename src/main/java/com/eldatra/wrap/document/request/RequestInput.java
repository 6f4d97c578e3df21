package com.eldatra.wrap.document.request;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.javax.Collections;
import com.eldatra.common.util.misc.EncodeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Represents any single input to a request. Typically these are name/value
 * pairs, but certain inputs, such as an image, typically only have a
 * name/location pair. This class can automatically encode name/value pairs
 * using UrlEncoding.
 * <P>
 * Note that any required encoding beyond simple UrlEncoding needs to be
 * performed by the <CODE>RequestInput</CODE> caller after calling the
 * getResolvedName() and getResolvedValue() methods.
 * 
 * @see DocumentRequest
 */
public class RequestInput {

	/**
	 * Indicates the input type is unknown.
	 */
	static public final int UNKNOWN = -1;

	/**
	 * Indicates an image input.
	 */
	public static final int IMAGE = 3;

	/**
	 * Indicates a SELECT input.
	 */
	public static final int SELECT = 13;

	private int m_type;
	private RequestPiece m_name;
	private RequestPiece m_value;
	private Map m_translationMap;

	/**
	 * Constructs a new instance of an input to a request.
	 * 
	 * @param name
	 *            the name of the input
	 * @param value
	 *            the value being assigned to the input
	 * @param type
	 *            the type of the input
	 */
	public RequestInput(RequestPiece name, RequestPiece value, int type) {
		m_name = name;
		m_value = value;
		m_type = type;
		m_translationMap = null;
	}

	/**
	 * Creates and returns a <CODE>RequestInput</CODE> instance based on the
	 * specified <CODE>FormElement</CODE> instance.
	 * 
	 * @param formElement
	 *            the <CODE>FormElement</CODE> instance being used to construct
	 *            the <CODE>RequestInput</CODE> instance
	 * @return a new <CODE>RequestInput</CODE> instance
	 */
	public static RequestInput newInstance(FormElement formElement) {
		Map translationMap = null;
		int type;
		switch (formElement.getType()) {
		case IMAGE:
			type = IMAGE;
			break;
		case SELECT:
			type = SELECT;
			// put all possible option values into the translation map
			translationMap = new HashMap();
			// Values are entered first so that a literal value always maps to itself, and a name
			// cannot later overwrite it.
			for (Iterator i = formElement.getOptions().iterator(); i.hasNext();) {
				FormElement.Option option = (FormElement.Option) i.next();
				String optionValue = option.getOptionValue();
				translationMap.put(optionValue, optionValue);
			}
			// and then add all available option names as possible translations
			for (Iterator i = formElement.getOptions().iterator(); i.hasNext();) {
				FormElement.Option option = (FormElement.Option) i.next();
				String optionName = option.getOptionName();
				String optionValue = option.getOptionValue();
				// An option whose name equals its value is already covered by the first loop, so
				// only differing names add entries.
				if (optionName.equals(optionValue)) {
					// option isn't encoded, nothing to translate from
				} else {
					// option is encoded, translation possible
					Object existingTranslatedValue = translationMap
							.get(optionName);
					// Each name maps to a single value string, or to a list when one name stands
					// for more than one distinct value. A single shared value is kept as it is,
					// never duplicated into a list.
					if (existingTranslatedValue == null) {
						// we didn't encounter this name for any other option --
						// add it
						translationMap.put(optionName, optionValue);
					} else if (existingTranslatedValue.equals(optionValue)) {
						// we had this option, it already exists as the value.
						// do nothing
					} else if (existingTranslatedValue instanceof Collection) {
						// we had this translation already, but it maps to
						// multiple values. Add this one to the list
						((Collection) existingTranslatedValue).add(optionValue);
					} else if (existingTranslatedValue.equals(optionName)) {
						// the name is another option's literal value, which
						// keeps mapping to itself
					} else {
						// this is a new ambiguous translation. Generate a list
						Collection collection = new ArrayList();
						collection.add(existingTranslatedValue);
						collection.add(optionValue);
						translationMap.put(optionName, collection);
					}
				}
			}

			break;
		default:
			type = UNKNOWN;
			break;
		}

		RequestPiece name;
		if (formElement.nameIsAlias()) {
			name = new DefaultRequestPiece(formElement.getNameAlias(),
					false);
		} else {
			name = new DefaultRequestPiece(formElement.getName(),
					true);
		}

		RequestPiece value;
		if (formElement.valueIsAlias()) {
			value = new DefaultRequestPiece(formElement.getValueAlias(),
					false);
		} else {
			value = new DefaultRequestPiece(formElement.getValue(),
					true);
		}
		RequestInput requestInput = new RequestInput(name, value, type);
		requestInput.setTranslationMap(translationMap);
		return requestInput;
	}

	/**
	 * Returns the {@link RequestPiece} that encodes the name of this
	 * <CODE>RequestInput</CODE> instance.
	 * 
	 * @return the <code>RequestPiece</code> that encodes the name of this
	 *         <code>RequestInput</code> instance
	 */
	public RequestPiece getName() {
		return m_name;
	}

	/**
	 * Returns the <CODE>RequestPiece</CODE> that encodes the value of this
	 * <CODE>RequestInput</CODE> instance.
	 * 
	 * @return the <code>RequestPiece</code> that encodes the value of this
	 *         <code>RequestInput</code> instance
	 */
	public RequestPiece getValue() {
		return m_value;
	}

	/**
	 * Returns the type of this <CODE>RequestInput</CODE> instance.
	 * 
	 * @return the type of this <code>RequestInput</code> instance
	 */
	public int getType() {
		return m_type;
	}

	/**
	 * Returns the translation map for this <CODE>RequestInput</CODE> instance.
	 * 
	 * @return the translation map
	 */
	public Map getTranslationMap() {
		return m_translationMap;
	}

	/**
	 * Sets the translation map for this <CODE>RequestInput</CODE> instance.
	 * 
	 * @param translationMap
	 */
	public void setTranslationMap(Map translationMap) {
		m_translationMap = translationMap;
	}

	/**
	 * Returns an unresolved string representation of this
	 * <CODE>RequestInput</CODE> instance. The format returned by this
	 * <CODE>getUnresolvedString()</CODE> method is defined to be a name/value
	 * <CODE>String</CODE> that looks like <BR>
	 * <CODE>someName=${bindingName}</CODE><BR>
	 * or<BR>
	 * <CODE>someName=someValue</CODE>.
	 * <P>
	 * This <CODE>String</CODE> is not guaranteed to be URL encoded!
	 * Consequently the string will typically have to be encoded prior to being
	 * used in a {@link DocumentRequest}.
	 * 
	 * @return a string representation of this request input
	 */
	public String getUnresolvedString() {
		return new StringBuffer().append(m_name.getValue()).append('=').append(
				m_value.getValue()).toString();
	}

	/**
	 * Returns a resolved name represented by this RequestInput.
	 * 
	 * @param bindingSet
	 *            the set of bindings to apply when resolved this name
	 * @return a resolved name represented by this RequestInput
	 * @throws BindingNotFoundException
	 *             if any binding within the RequestInput is not present in the
	 *             provided bindingSet.
	 */
	public String getResolvedName(RequestBindingSet bindingSet)
			throws BindingNotFoundException {
		return getResolvedName(bindingSet, true);
	}

	public String getResolvedName(RequestBindingSet bindingSet,
			boolean shouldUrlEncode) throws BindingNotFoundException {
		String nameString = m_name.resolveValue(bindingSet);

		// A blank or null name becomes "" and skips both encoding and the image suffix, which
		// makes getResolvedString return "" for the whole input.
		if (nameString == null || nameString.trim().length() == 0) {
			nameString = "";
		} else {
			if (shouldUrlEncode) {
				nameString = EncodeUtil.encodeUrl(nameString);
			}

			// Image inputs send click coordinates in place of a value; for a name "go" this yields
			// "go.x=5&go.y=5".
			if (m_type == IMAGE) {
				nameString = new StringBuffer().append(nameString).append(
						".x=5&").append(nameString).append(".y=5").toString();
			}
		}
		return nameString;
	}

	public String getResolvedValue(RequestBindingSet bindingSet,
			boolean shouldUrlEncode) throws BindingNotFoundException {
		return getResolvedValue(bindingSet, shouldUrlEncode, true, true);
	}

	public String getResolvedValue(RequestBindingSet bindingSet,
			boolean shouldTranslateHtmlSelectValues,
			boolean shouldValidateHtmlSelectValues)
			throws BindingNotFoundException {
		return getResolvedValue(bindingSet, true, shouldTranslateHtmlSelectValues, shouldValidateHtmlSelectValues);
	}
	
	public String getResolvedValue(RequestBindingSet bindingSet,
			boolean shouldUrlEncode, boolean shouldTranslateHtmlSelectValues, boolean shouldValidateHtmlSelectValues)
			throws BindingNotFoundException {
		String valueString = m_value.resolveValue(bindingSet);

		// The bound value is discarded for images, because the coordinates are already carried by
		// the resolved name.
		if (m_type == IMAGE) {
			// the value is the coordinates of the image map
			valueString = "";
		}

		else if (m_type == SELECT) {
			// make sure that if the value is a translated value the resolved
			// value is a 'real' value

			if (shouldTranslateHtmlSelectValues) {
				// The map is only built for inputs made through newInstance from a SELECT element,
				// so a SELECT input built through the constructor with no map fails here unless
				// translation and validation are both turned off.
				Object translatedValue = m_translationMap.get(valueString);
				if (translatedValue instanceof Collection) {
					String msg = "RequestInput: Ambiguous SELECT value. '"
							+ valueString + "' translates to multiple values: '"
							+ Collections
									.asCommaDelimitedString((Collection)translatedValue)
							+ "'";
					throw new FetchRuntimeException(msg);
				} else if (translatedValue != null) {
					// this value needs translation (it's probably not a literal
					// page value!)
					valueString = (String) translatedValue;
				}
			}

			// now make sure that the value is actually one of the available
			// SELECT options!!!
			if (shouldValidateHtmlSelectValues
					&& !m_translationMap.containsKey(valueString)) {
				String msg = "RequestInput: SELECT value is invalid: '"
						+ valueString + "'";
				throw new FetchRuntimeException(msg);
			}
		}

		// Whitespace-only values are sent as empty and never encoded.
		if (valueString == null || valueString.trim().length() == 0) {
			valueString = "";
		} else {
			if (shouldUrlEncode) {
				valueString = EncodeUtil.encodeUrl(valueString);
			}
		}

		return valueString;
	}

	public String getResolvedString(RequestBindingSet bindingSet)
			throws BindingNotFoundException {
		return getResolvedString(bindingSet, false);
	}

	public String getResolvedString(RequestBindingSet bindingSet,
			boolean isMultiPartEncoded) throws BindingNotFoundException {
		return getResolvedString(bindingSet, isMultiPartEncoded, true, true);
	}
	
	/**
	 * Returns a resolved string in the form &lt;name&gt;=&lt;value&gt;, or a
	 * multipart form-data part when multipart encoded.
	 * 
	 * @param bindingSet
	 *            the set of bindings to apply when resolved this name
	 * @return a resolved string in the form &lt;name&gt;=&lt;value&gt;
	 * @throws BindingNotFoundException
	 *             if any binding within the RequestInput is not present in the
	 *             provided bindingSet.
	 */
	public String getResolvedString(RequestBindingSet bindingSet,
			boolean isMultiPartEncoded, boolean shouldTranslateHtmlSelectValues, boolean shouldValidateHtmlSelectValues)
			throws BindingNotFoundException {
		String resolvedString;

		// Multipart bodies carry raw text, so URL encoding applies only to the urlencoded form.
		boolean shouldUrlEncode = !isMultiPartEncoded;

		String nameString = getResolvedName(bindingSet, shouldUrlEncode);
		String valueString = getResolvedValue(bindingSet, shouldUrlEncode, shouldTranslateHtmlSelectValues, shouldValidateHtmlSelectValues);

		if (nameString == null || nameString.trim().length() == 0) {
			resolvedString = "";
		} else {
			if (isMultiPartEncoded) {
				// Every part uses the same fixed boundary line, so any other part built for the
				// same body must use it too.
				resolvedString = new StringBuffer()
						.append(
								"-----------------------------1a3ebd7e51d8\r\n"
										+ "Content-Disposition: form-data; name=\"")
						.append(nameString).append("\"\r\n").append("\r\n")
						.append(valueString).append("\r\n").toString();
			} else {
				// The resolved image name already contains both coordinate pairs, so no "=value"
				// is appended.
				if (m_type == IMAGE) {
					resolvedString = nameString;
				} else {
					resolvedString = new StringBuffer().append(nameString)
							.append('=').append(valueString).toString();
				}
			}
		}
		return resolvedString;
	}

}
