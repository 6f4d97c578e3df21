package com.eldatra.wrap.document.request.history;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * 
 *         <p>
 *         An input pane for viewing and possibly modifying certain properties of
 *         an <code>HttpRequest</code>.
 * 
 *         </p>
 */
public class ExamineRequestPane extends JPanel {

    /**
     * The text field for viewing the <code>HttpRequest.m_type</code> value.
     */
    private JTextField m_typeTextField;

    /**
     * The text field for viewing the <code>HttpRequest.m_urlString</code> value.
     */
    private JTextField m_urlStringTextField;

    /**
     * The text field for modifying the
     * <code>HttpRequest.m_requestString</code> value.
     */
    private JTextField m_requestStringTextField;

    /**
     * The table listing all of the request <code>String</code> header / value
     * pairs.
     */
    private JTable m_propertyTable;

    /**
     * The button for adding an empty row to <code>m_propertyTable</code>.
     */
    private JButton m_addRowButton;

    /**
     * The button for removing selected rows from <code>m_propertyTable</code>.
     */
    private JButton m_removeRowButton;

    /**
     * The transaction being modified by this <code>ExamineRequestPane</code>.
     */
    private HttpTransaction m_transaction;

    /**
     * Create a new instance of <code>ExamineRequestPane</code>.
     * 
     * @param transaction the <code>HttpTransaction</code> being modified by
     *            this <code>ExamineRequestPane</code>.
     */
    public ExamineRequestPane(HttpTransaction transaction) {
        // The transaction must be set before initialize, which reads its request to fill the
        // fields and table.
        m_transaction = transaction;
        initialize();
        buildPanel(this);
    }

    /**
     * Initialize all of the UI components for this panel.
     */
    private void initialize() {
        // The preferred size is a starting size of 400 by 300 pixels; the form layout still
        // decides where each component goes.
        setPreferredSize(new Dimension(400, 300));

        HttpRequest request = m_transaction.getRequest();

        // Type and URL are shown but disabled because acceptChanges never reads them back.
        m_typeTextField = new JTextField(request.getType());
        m_typeTextField.setEnabled(false);

        m_urlStringTextField = new JTextField(request.getUrlString());
        m_urlStringTextField.setEnabled(false);

        // The request string stays editable; a changed value is applied later and is accepted only
        // for POST requests.
        m_requestStringTextField = new JTextField(request.getRequestString());

        Vector rowData = new Vector();

        // Property names come back sorted, so the table rows start in alphabetical header order.
        for (Iterator i = request.getPropertyNames().iterator(); i.hasNext();) {
            String name = (String) i.next();
            String value = request.getProperty(name);

            Vector row = new Vector();
            row.add(name);
            row.add(value);

            rowData.add(row);
        }

        Vector columnNames = new Vector();
        columnNames.add("Header");
        columnNames.add("Value");

        // The Vector constructor of JTable builds a DefaultTableModel, which the casts to
        // DefaultTableModel in the actions and in acceptChanges rely on.
        m_propertyTable = new JTable(rowData, columnNames);
        // Several separate row ranges may be selected so one click of Remove Row can delete them
        // all.
        m_propertyTable.getSelectionModel().setSelectionMode(
                ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        Action addRowAction = new AbstractAction("Add Row") {
            @Override
            public void actionPerformed(ActionEvent e) {
                DefaultTableModel tableModel = (DefaultTableModel) m_propertyTable
                        .getModel();

                // A new row starts with an empty name and an empty value, and acceptChanges sends
                // it on as it stands unless the user edits it.
                Vector row = new Vector();
                row.add("");
                row.add("");

                tableModel.addRow(row);
            }
        };

        Action removeRowAction = new AbstractAction("Remove Row") {
            @Override
            public void actionPerformed(ActionEvent e) {
                DefaultTableModel tableModel = (DefaultTableModel) m_propertyTable
                        .getModel();

                // getSelectedRows returns view indices in ascending order, for example 1, 3 and 4.
                int[] rowNums = m_propertyTable.getSelectedRows();

                // Removing from the highest index down keeps the lower indices valid; with 1, 3, 4
                // going upward, removing row 1 first would shift the old rows 3 and 4 to 2 and 3.
                for (int i = rowNums.length - 1; i >= 0; i--) {
                    int rowNum = rowNums[i];
                    tableModel.removeRow(rowNum);
                }
            }
        };

        m_addRowButton = new JButton(addRowAction);
        m_removeRowButton = new JButton(removeRowAction);
    }

    /**
     * Build up the visual components of this <code>ExamineRequestPane</code>
     * and add the components to the specified <code>JPanel</code>.
     * 
     * @param panel the <code>JPanel</code> where the <code>ExamineRequestPane</code>
     *            will be added.
     */
    private void buildPanel(JPanel panel) {
        // Columns are the label, a gap, and two growing fields; rows 1, 3, 5, 7 and 9 hold
        // content, and the even rows are gaps.
        String colSpec = "r:max(40dlu;d), 4dlu, f:d:g, 4dlu, f:d:g";
        // Only row 7, the header table, grows vertically, so extra height goes to the table.
        String rowSpec = "f:d, 3dlu, f:d, 3dlu, f:d, 3dlu, f:d:g, 3dlu, f:d";

        FormLayout layout = new FormLayout(colSpec, rowSpec);

        PanelBuilder builder = new PanelBuilder(layout, panel);

        CellConstraints cc = new CellConstraints();

        builder.addLabel("Type", cc.xy(1, 1));
        // Each text field spans columns 3 to 5, the full width to the right of the labels.
        builder.add(m_typeTextField, cc.xywh(3, 1, 3, 1));

        builder.addLabel("URL", cc.xy(1, 3));
        builder.add(m_urlStringTextField, cc.xywh(3, 3, 3, 1));

        builder.addLabel("Request", cc.xy(1, 5));
        builder.add(m_requestStringTextField, cc.xywh(3, 5, 3, 1));

        // The table spans all five columns.
        builder.add(new JScrollPane(m_propertyTable), cc.xywh(1, 7, 5, 1));

        // The Add button covers columns 1 to 3 and the Remove button column 5, so they line up
        // with the two growing columns.
        builder.add(m_addRowButton, cc.xywh(1, 9, 3, 1));
        builder.add(m_removeRowButton, cc.xywh(5, 9, 1, 1));
    }

    /**
     * Modify the <code>HttpRequest</code> associated with this <code>ExamineRequestPane</code>
     * to reflect any changes made through the UI and return those modifications
     * as an <code>HttpRequestModification</code>. Note: <code>m_urlStringTextField</code>
     * cannot be modified so it is ignored by this method.
     * 
     * @return an <code>HttpRequestModification</code> that can be used to
     *         modify a <code>URLConnection</code>.
     */
    public HttpRequestModification acceptChanges() {
        // The request is changed in place and the same changes are collected into the returned
        // modification, so the two stay in step.
        HttpRequestModification modification = new HttpRequestModification();
        HttpRequest request = m_transaction.getRequest();

        String newRequestString = m_requestStringTextField.getText();

        // A request string is set on the modification only when it differs, so an unchanged string
        // stays null and passes the POST check later.
        if (!(request.getRequestString().equals(newRequestString))) {
            modification.setNewRequestString(newRequestString);
            request.setRequestString(newRequestString);
        }

        // Headers are rebuilt from the table, so any row the user removed is dropped from the
        // request.
        request.clearProperties();

        if (m_propertyTable.isEditing()) {
            m_propertyTable.getCellEditor().stopCellEditing();
        }

        DefaultTableModel tableModel = (DefaultTableModel) m_propertyTable
                .getModel();

        // Every row is copied, including blank or duplicate names; for a duplicate name the later
        // row wins in both maps.
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            String name = (String) tableModel.getValueAt(i, 0);
            String value = (String) tableModel.getValueAt(i, 1);

            modification.addNewRequestProperty(name, value);
            request.setProperty(name, value);
        }

        return modification;
    }
}
