package com.eldatra.wrap.document.request.history;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 *         <p>
 *         An object-representation of a series of HTTP requests and their
 *         associated responses.
 * 
 *         </p>
 */
public class HttpTransactionHistory {

    /**
     * The <code>List</code> of <code>HttpTransaction</code>s for which this
     * <code>HttpTransactionHistory</code> is keeping track of.
     */
    private List m_transactionList = new ArrayList();

    /**
     * Add the specified <code>transaction</code> to the end of this
     * <code>HttpTransactionHistory</code>.
     * 
     * @param transaction the transaction to add.
     * @return <code>true</code> (as specified by <code>Collection.add</code>).
     */
    public boolean add(HttpTransaction transaction) {
        // Transactions are kept in the order they are added, and the same one may be added more
        // than once.
        return m_transactionList.add(transaction);
    }

    /**
     * Remove the specified <code>transaction</code> from this
     * <code>HttpTransactionHistory</code>.
     * 
     * @param transaction the transaction to remove.
     * @return <code>true</code> if the <code>transaction</code> was found and removed.
     */
    public boolean remove(HttpTransaction transaction) {
        // Only the first matching entry is removed, and matching uses equals, which this class
        // does not override, so it compares identity.
        return m_transactionList.remove(transaction);
    }

    /**
     * Remove all of the <code>HttpTransaction</code>s from this <code>HttpTransactionHistory</code>.
     */
    public void clear() {
        m_transactionList.clear();
    }

    /**
     * Get the <code>HttpTransaction</code> at the specified <code>index</code>.
     * @param index the index of the <code>HttpTransaction</code> to return.
     * @return the <code>HttpTransaction</code> at the specified <code>index</code>.
     */
    public HttpTransaction get(int index) {
        // An index outside 0 to size minus 1 throws IndexOutOfBoundsException.
        return (HttpTransaction) m_transactionList.get(index);
    }

    /**
     * Get the number of <code>HttpTransaction</code>s in this <code>HttpTransactionHistory</code>.
     * @return the number of <code>HttpTransaction</code>s in this <code>HttpTransactionHistory</code>.
     */
    public int size() {
        return m_transactionList.size();
    }

    /**
     * Get the index of the specified <code>transaction</code> or return <code>-1</code>
     * if the <code>transaction</code> was not found in this <code>HttpTransactionHistory</code>.
     * @param transaction the transaction to look for.
     * @return the index of the specified <code>transaction</code> or return <code>-1</code>
     * if the <code>transaction</code> was not found in this <code>HttpTransactionHistory</code>.
     */
    public int indexOf(HttpTransaction transaction) {
        // Like remove, this compares by equals and gives the first match.
        return m_transactionList.indexOf(transaction);
    }
}
