package com.eldatra.wrap.document.request.history;

import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.util.javax.Dates;
import com.eldatra.common.util.javax.Numbers;
import com.eldatra.common.util.swing.TextPaneWrapPanel;
import com.eldatra.common.util.swing.Windows;
import com.eldatra.common.util.swing.toggleaction.AbstractToggleAction;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * 
 * One stop shop for monitoring {@link HttpRequest requests} and {@link HttpResponse responses} as they
 * are executed.
 *
 */
public class HttpTransactionHistoryFrame extends JFrame {

    ////////////////// Constants ///////////////////

    private static final String ACTION_EXAMINE_REQUEST_BEFORE_SENDING  = "Examine Request";
    private static final String ACTION_CLEAR_HISTORY                   = "Clear History";

    private static final String STYLE_DEFAULT                          = "Default";
    private static final String STYLE_PROPERTY_NAME                    = "Property Name";
    private static final String STYLE_PROPERTY_VALUE                   = "Property Value";

    // Ui components
    private JToolBar                         m_toolBar;
    private JSplitPane                       m_mainSplitPane;
    private JSplitPane                       m_requestResponseSplitPane;
    private JTable                           m_transactionHistoryTable;
    private JTextPane                        m_requestTextPane;
    private JTextPane                        m_responseTextPane;

    // Style context for request and response text panes
    private StyleContext                     m_styleContext;

    // Current transaction history
    private HttpTransactionHistory           m_transactionHistory;

    // Table model for transaction history table
    private HttpTransactionHistoryTableModel m_transactionHistoryTableModel;

    // Document models for request and response text panes
    private DefaultStyledDocument            m_requestDocument;
    private DefaultStyledDocument            m_responseDocument;

    // Active (un-responded) connections and their associated transactions
    private Map                              m_activeConnectionToTransactionMap;

    // Flag indicating whether we are examining requests before they are sent out
    private boolean                          m_examineRequest;

    ////////////////// Constructors ///////////////////

    /**
     * Construct a new transaction history frame with an empty history
     */
    public HttpTransactionHistoryFrame() {
        initialize();
        // The size is set before centering, so that centering works from the final frame
        // dimensions.
        setSize(800, 640);
        Windows.centerOnScreen(this);
    }

    ////////////////// Initialization ///////////////////

    /**
     * 
     * Initialize frame
     * 
     */
    private void initialize() {
        m_activeConnectionToTransactionMap = new HashMap();
        m_examineRequest = false;

        // Build UI components
        buildStyleContext();
        // Build order matters: the table and both text panes must exist before the split panes are
        // built, because the split pane builders read them through their getters.
        buildTransactionHistoryTable();
        buildResponseTextPane();
        buildRequestTextPane();
        // The request/response split pane must exist before the main split pane, which embeds it
        // as its lower half.
        buildRequestResponseSplitPane();
        buildMainSplitPane();
        // The tool bar is built last, and it must exist before it is added to the content pane
        // below.
        buildToolBarAndMenuBar();

        // Add components to frame
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(getToolBar(), BorderLayout.NORTH);
        getContentPane().add(getMainSplitPane(), BorderLayout.CENTER);
    }

    ////////////////// Accessors ///////////////////

    /**
     * @return Returns the toolBar.
     */
    private JToolBar getToolBar() {
        return m_toolBar;
    }

    /**
     * @return Returns the mainSplitPane.
     */
    private JSplitPane getMainSplitPane() {
        return m_mainSplitPane;
    }

    /**
     * @return Returns the requestResponseSplitPane.
     */
    private JSplitPane getRequestResponseSplitPane() {
        return m_requestResponseSplitPane;
    }

    /**
     * @return Returns the transactionHistoryTable.
     */
    private JTable getTransactionHistoryTable() {
        return m_transactionHistoryTable;
    }

    /**
     * @return Returns the requestTextPane.
     */
    private JTextPane getRequestTextPane() {
        return m_requestTextPane;
    }

    /**
     * @return Returns the responseTextPane.
     */
    private JTextPane getResponseTextPane() {
        return m_responseTextPane;
    }

    /**
     * @return Returns the styleContext.
     */
    private StyleContext getStyleContext() {
        return m_styleContext;
    }

    /**
     * @return Returns the transactionHistory.
     */
    private HttpTransactionHistory getTransactionHistory() {
        return m_transactionHistory;
    }

    /**
     * @return Returns the transactionHistoryTableModel.
     */
    private TableModel getTransactionHistoryTableModel() {
        return m_transactionHistoryTableModel;
    }

    /**
     * @return Returns the responseDocument.
     */
    private DefaultStyledDocument getResponseDocument() {
        return m_responseDocument;
    }

    /**
     * @return Returns the requestDocument.
     */
    private DefaultStyledDocument getRequestDocument() {
        return m_requestDocument;
    }

    /**
     * @return Returns the flag indicating whether we are examining requests before they are sent out
     */
    private boolean isExamineRequest() {
        return m_examineRequest;
    }

    ////////////////// Build components ///////////////////

    /**
     * Build style context for request and response text panes
     */
    private void buildStyleContext() {
        // Init style context
        m_styleContext = new StyleContext();

        // Init default style
        Style defaultStyle = m_styleContext.addStyle(STYLE_DEFAULT, null);

        // Init property name style
        Style style = m_styleContext.addStyle(STYLE_PROPERTY_NAME, defaultStyle);
        StyleConstants.setBold(style, true);

        // Init property value style
        style = m_styleContext.addStyle(STYLE_PROPERTY_VALUE, defaultStyle);
    }

    /**
     * 
     * Build tool bar with launcher to the request examiner
     * 
     */
    private void buildToolBarAndMenuBar() {
        // Create tool bar
        m_toolBar = new JToolBar();

        // Create actions
        AbstractToggleAction examineRequestAction = new AbstractToggleAction( ACTION_EXAMINE_REQUEST_BEFORE_SENDING ) {
            public void actionPerformed(ActionEvent e) {
                super.actionPerformed(e);
                // The base action handles the toggle itself, and the frame keeps its own flag,
                // which aboutToExecuteRequest reads before each request.
                m_examineRequest = ! m_examineRequest;
            }
        };
        Action clearHistoryAction = new AbstractAction( ACTION_CLEAR_HISTORY ) {
            public void actionPerformed(ActionEvent e) {
            }
        };

        // Add actions
        m_toolBar.add( new JButton( clearHistoryAction ) );
        m_toolBar.add( new JToggleButton( examineRequestAction ) );
    }


    /**
     * 
     * Build main split pane with the transaction history table on the top and request/response split pane at the
     * bottom
     * 
     */
    private void buildMainSplitPane() {
        m_mainSplitPane = new JSplitPane( JSplitPane.VERTICAL_SPLIT );
        m_mainSplitPane.add( new JScrollPane( getTransactionHistoryTable() ) );
        m_mainSplitPane.add( getRequestResponseSplitPane() );
        // The table gets a quarter of any extra height, and the request/response area gets the
        // rest.
        m_mainSplitPane.setResizeWeight( 0.25 );
    }

    /**
     * 
     * Build request/response split pane with request text pane on the left and response text pane on the right
     * 
     */
    private void buildRequestResponseSplitPane() {
        m_requestResponseSplitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT );
        TextPaneWrapPanel wrapPanel = new TextPaneWrapPanel( getRequestTextPane(), true);
        m_requestResponseSplitPane.add( new JScrollPane( wrapPanel ) );
        wrapPanel = new TextPaneWrapPanel( getResponseTextPane(), true);
        m_requestResponseSplitPane.add( new JScrollPane( wrapPanel ) );
        // Extra width is shared evenly between the request and response panes.
        m_requestResponseSplitPane.setResizeWeight( 0.5 );
    }

    /**
     * 
     * Build transaction history table and associated table model
     * 
     */
    private void buildTransactionHistoryTable() {
        // Initialize transaction history object and associated table model
        m_transactionHistory = new HttpTransactionHistory();
        m_transactionHistoryTableModel = new HttpTransactionHistoryTableModel( m_transactionHistory );

        // Build the table
        m_transactionHistoryTable = new JTable( m_transactionHistoryTableModel );

        // Adjust columns
        TableColumnModel columnModel = m_transactionHistoryTable.getColumnModel();
        TableColumn column;
        // The column width array runs parallel to the column name array. Both hold 7 entries, so
        // the loop index is valid in each.
        for ( int i = 0; i < m_transactionHistoryTableModel.getColumnCount(); i ++ ) {
            column = columnModel.getColumn( i );
            column.setPreferredWidth( m_transactionHistoryTableModel.getColumnWidth( i ) );
        }

        // Create and add list selection listener to make request/response text panes are updated
        // based on the transaction that is selected in the table
        ListSelectionListener listener = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // This skips the intermediate events fired while a selection is still being
                // dragged, so the panes are rebuilt only once per settled selection.
                if ( e.getValueIsAdjusting() ) {
                    return;
                }

                HttpTransaction transaction = null;
                ListSelectionModel selectionModel = (ListSelectionModel)e.getSource();

                int selectedRow = selectionModel.getMinSelectionIndex();
                // When the selection is cleared, the transaction stays null and the call below
                // just empties both panes.
                if ( selectedRow != - 1 ) {
                    // Table rows map one-to-one onto history indices, because the table model
                    // reads the same history by row.
                    transaction = m_transactionHistory.get( selectedRow );
                }

                populateRequestAndResponseTextPane( transaction );
            }
        };
        // With single selection, the minimum selection index is the one selected row, or -1 when
        // nothing is selected.
        m_transactionHistoryTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        m_transactionHistoryTable.getSelectionModel().addListSelectionListener( listener );
    }

    /**
     * 
     * Build request text pane
     * 
     */
    private void buildRequestTextPane() {
        m_requestDocument = new DefaultStyledDocument();
        m_requestTextPane = new JTextPane( m_requestDocument );
    }

    /**
     * 
     * Build response text pane
     * 
     */
    private void buildResponseTextPane() {
        m_responseDocument = new DefaultStyledDocument();
        m_responseTextPane = new JTextPane( m_responseDocument );
    }

    /**
     * 
     * Populate the request and response text panes with data from the given transaction object
     * 
     * @param transaction The transaction object
     * 
     */
    public void populateRequestAndResponseTextPane(HttpTransaction transaction) {
        // Clear out the request/response text panes
        try {
            // Both documents are emptied before the null check, so a null transaction leaves both
            // panes blank rather than showing the previous transaction.
            m_requestDocument.remove( 0, m_requestDocument.getLength() );
            m_responseDocument.remove( 0, m_responseDocument.getLength() );
        } 
        catch( BadLocationException e ) {
            throw new FetchRuntimeException( e );
        }

        if ( transaction == null ) {
            return;
        }

        // Build start of text string
        try {
            HttpRequest request = transaction.getRequest();
            // The offset always points at the end of the document, so every insertString appends.
            // For example, after "GET\n" the offset is 4, and the URL goes in at 4.
            int offset = 0;
            String data;

            // Request type
            data = request.getType() + "\n";
            m_requestDocument.insertString( offset, data, getStyleContext().getStyle( STYLE_DEFAULT ) );
            offset += data.length();

            // Request url
            data = request.getUrlString() + "\n";
            m_requestDocument.insertString( offset, data, getStyleContext().getStyle( STYLE_DEFAULT ) );
            offset += data.length();
            
            // Request string (in POSTs)
            if ( request.getType().equals( "POST" ) ) {
                data = request.getRequestString() + "\n";
                m_requestDocument.insertString( offset, data, getStyleContext().getStyle( STYLE_DEFAULT ) );
                offset += data.length();
            }
            
            // Initial carriage return
            data = "\n";
            m_requestDocument.insertString( offset, data, getStyleContext().getStyle( STYLE_DEFAULT ) );
            offset += data.length();

            // Request properties
            String name;
            String value;
            Iterator requestPropertyNames = request.getPropertyNames().iterator();
            while ( requestPropertyNames.hasNext() ) {
                name = (String)requestPropertyNames.next();
                value = request.getProperty( name );

                data = name + ": ";
                // Property names use the bold style and values use the plain style, so each "name:
                // value" line reads as a header.
                m_requestDocument.insertString( offset, data, getStyleContext().getStyle( STYLE_PROPERTY_NAME ) );
                offset += data.length();

                data = value + "\n";
                m_requestDocument.insertString( offset, data, getStyleContext().getStyle( STYLE_PROPERTY_VALUE ) );
                offset += data.length();
            }

            // Response status code (no response yet while the request is still active)
            HttpResponse response = transaction.getResponse();
            // A transaction still waiting for its response shows only the request, and the
            // response pane stays empty.
            if ( response == null ) {
                return;
            }
            // The response goes into its own document, so appending starts again from zero.
            offset = 0;
            data = response.getStatusCode() + " " + response.getStatusMessage() + "\n";
            m_responseDocument.insertString( offset, data, getStyleContext().getStyle( STYLE_DEFAULT ) );
            offset += data.length();

            // Initial carriage return
            data = "\n";
            m_responseDocument.insertString( offset, data, getStyleContext().getStyle( STYLE_DEFAULT ) );
            offset += data.length();

            // Response properties
            Iterator responsePropertyNames = response.getPropertyNames().iterator();
            while ( responsePropertyNames.hasNext() ) {
                name = (String)responsePropertyNames.next();
                value = response.getProperty( name );

                data = name + ": ";
                m_responseDocument.insertString( offset, data, getStyleContext().getStyle( STYLE_PROPERTY_NAME ) );
                offset += data.length();

                data = value + "\n";
                m_responseDocument.insertString( offset, data, getStyleContext().getStyle( STYLE_PROPERTY_VALUE ) );
                offset += data.length();
            }
        } 
        catch( BadLocationException e ) {
            // Failures are rethrown unchecked, so callers of this method need no checked exception
            // handling.
            throw new FetchRuntimeException( e );
        }
    }

    /**
     * 
     * Signify to the history that a request is about to be sent out
     * 
     * @param ucon The connection for the request
     * @param requestString The full request string
     * 
     * @return A request modification object that indicates any modifications that should be made to 
     *         the request, or a null if no changes should be made
     * 
     */
    public HttpRequestModification aboutToExecuteRequest(HttpURLConnection ucon, String requestString) {
        // Add transaction object to history
        HttpTransaction transaction = new HttpTransaction( ucon, requestString );
        transaction.setTimeExecuted( Dates.now() );
        // The transaction is keyed by its connection so that responseProcessed can find it again.
        // The entry stays only until the response arrives.
        m_activeConnectionToTransactionMap.put( ucon, transaction );
        // The history is added to before the table is notified, so getRowCount already includes
        // the new row when the event fires.
        m_transactionHistory.add( transaction );

        // Notify table model
        int rowNumber = m_transactionHistory.size() - 1;
        m_transactionHistoryTableModel.fireTableRowsInserted( rowNumber, rowNumber );

        // The result stays null whenever requests are not being examined or the dialog is
        // cancelled, meaning the request is sent unchanged.
        HttpRequestModification requestModification = null;

        // Wait if we are examining requests before sending
        if ( isExamineRequest() ) {
            ExamineRequestPane examineRequestPane = new ExamineRequestPane( transaction );
            // The confirm dialog is modal, so the caller of this method waits until the user
            // closes it.
            int result = JOptionPane.showConfirmDialog( this,
                                                        examineRequestPane,
                                                        "Modify Request",
                                                        JOptionPane.OK_CANCEL_OPTION );
            if ( result == JOptionPane.OK_OPTION ) {
                // Changes from the examine pane are collected only when the user confirms with OK.
                requestModification = examineRequestPane.acceptChanges();
            }
            
            // Pause a second after the dialog closes
            try { 
                Thread.currentThread();
                Thread.sleep( 1000 );
            } catch( InterruptedException ie ) {}
        }

        return requestModification;
    }

    /**
     * 
     * Signify to the history that the response for the given connection has been processed
     * 
     * @param ucon
     * 
     */
    public void responseProcessed(HttpURLConnection ucon) {
        // Get transaction object for given connection
        HttpTransaction transaction = (HttpTransaction)m_activeConnectionToTransactionMap.get( ucon );
        // The entry is removed once the response is processed, so the map holds only connections
        // still awaiting a response.
        m_activeConnectionToTransactionMap.remove( ucon );

        // Initialize transaction with response 
        transaction.setResponse( ucon );

        // Notify table model
        int rowNumber = m_transactionHistory.indexOf( transaction );
        m_transactionHistoryTableModel.fireTableRowsUpdated( rowNumber, rowNumber );
    }

    /**
     * Table model that presents one row per transaction, reading live from the shared history
     * rather than keeping a copy.
     */
    private static class HttpTransactionHistoryTableModel extends AbstractTableModel {

        ////////////////// Instance ///////////////////

        // HttpTransaction history we are representing
        private HttpTransactionHistory m_history;

        // Column names
        private String[]               m_columnNames = { " ", "Time", "Type", "URL", "Request", "Status", "Message" };

        // Column widths
        private int[]                  m_columnWidths = { 10, 50, 25, 300, 300, 25, 50 };

        ////////////////// Constructors ///////////////////

        public HttpTransactionHistoryTableModel(HttpTransactionHistory history) {
            super();
            m_history = history;
        }

        ////////////////// Accessors ///////////////////

        public String[] getColumnNames() {
            return m_columnNames;
        }

        public String getColumnName(int col) {
            return m_columnNames[ col ];
        }

        public int[] getColumnWidths() {
            return m_columnWidths;
        }

        public int getColumnWidth(int col) {
            return m_columnWidths[ col ];
        }

        ////////////////// TableModel ///////////////////

        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#getRowCount()
         */
        public int getRowCount() {
            // One row for each transaction
            return m_history.size();
        }

        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#getColumnCount()
         */
        public int getColumnCount() {
            return m_columnNames.length;
        }

        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#getValueAt(int, int)
         */
        public Object getValueAt(int row, int column) {
            // A row past the end of the history yields an empty cell rather than an out-of-range
            // lookup.
            if ( row >= m_history.size() ) {
                return null;
            }

            // Get transaction for row
            HttpTransaction transaction = m_history.get( row );

            // Return appropriate value based on column
            HttpResponse response;
            switch ( column ) {
                case 0: 
                    // The first column shows a 1-based row number. For example, row 0 displays as
                    // 1.
                    return Numbers.newInteger( row + 1 );
                case 1: 
                    return Dates.toTimeString( transaction.getTimeExecuted() );
                case 2: 
                    return transaction.getRequest().getType();
                case 3: 
                    return transaction.getRequest().getUrlString();
                case 4: 
                    return transaction.getRequest().getRequestString();
                case 5: 
                    // The status and message columns stay empty until the transaction has a
                    // response.
                    response = transaction.getResponse();
                    if ( response == null ) {
                        return null;
                    }
                    return response.getStatusCode();
                case 6: 
                    response = transaction.getResponse();
                    if ( response == null ) {
                        return null;
                    }
                    return response.getStatusMessage();
                default:
                    return null;
            }
        }
    }

}
