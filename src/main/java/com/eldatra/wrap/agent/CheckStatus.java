package com.eldatra.wrap.agent;

import com.eldatra.common.util.misc.WarningLogger;

import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A CheckStatus holds any errors that occurred or simply its status of
 * success.
 */
public class CheckStatus {
	/** Value that represents success. **/
	static final int SUCCEEDED = 0;
	/** Value that represents failure. **/
	static final int FAILED = 1;

	/** Date the check was run. **/
	private Date m_date;
	/** An int representing either success or failure. **/
	private int m_result;
	/** List of errors if there were any. **/
	private Vector m_errors = null;

	/**
	 * Create a status with the given result and no errors yet.
	 */
	public CheckStatus(Date aDate, int aResult) {
		// Only a FAILED status gets an error list at construction. A SUCCEEDED status keeps it
		// null until addError is called.
		m_date = aDate;
		m_result = aResult;
		if (m_result == FAILED) m_errors = new Vector();
	}

	/**
	 * Create a status with the given result and errors.  Will only add the
	 * errors if the result is a failure (if it's successful, there shouldn't
	 * be errors).
	 */
	public CheckStatus(Date aDate, int aResult, Collection someErrors) {
		m_date = aDate;
		m_result = aResult;
		if (m_result == FAILED) {
			m_errors = new Vector();
			// Errors passed with a SUCCEEDED result are dropped.
			m_errors.addAll(someErrors);
		}
	}

	/**
	 * Add a new error.  Logs a warning if the status is SUCCEEDED.
	 */
	public void addError(Throwable anError) {
		String aMethodName = "addError";

		// Check internal logic.
		if (m_result == SUCCEEDED) WarningLogger.add(
			this.getClass(), aMethodName, "Internal Logic",
			"The specified error has been added.  However, the call to "
			+ "<method: AddError> of <class: CheckStatus is illegal because "
			+ "the status check succeeded.");

		// Creates the list lazily for a status that started as SUCCEEDED.
		if (m_errors == null) m_errors = new Vector();
		m_errors.add(anError);
	}

	/** Get the date of this status. **/
	public Date getDate() { return m_date; }

	/** Get an enumeration of the errors. **/
	public Enumeration getErrors() {
		return (m_errors == null) ? new Vector().elements() : m_errors.elements();
	}

	/** Get the result of the check, SUCCEEDED or FAILED. **/
	public int getResult() { return m_result; }
}
