package com.eldatra.xmltransformer.gui.controls;

import com.eldatra.xmltransformer.gui.xmltreepane.XmlTreePaneTransferHandler;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * A list of XPath strings with buttons for adding/removing/editing the XPath strings.
 * This handles a Selectable list of XPath expressions
 * @see XPathNodeRetriever
 * @see XPathExpression
 */
public class XPathList extends Box
{
    // instance variables
    private Table m_table;
    private DefaultTableModel m_tableModel;
    private XPathTextField m_contextXPathTextField;
    
    /**
     * Constructs a new XPathList object.
     */
    public XPathList()
    {
        this(null);
    }
    
    /**
     * Constructs a new XPathList object for a specified context XPathTextField.
     */
    @SuppressWarnings("serial")
	public XPathList(XPathTextField theContextXPathTextField)
    {
        super(BoxLayout.X_AXIS);
        
        m_contextXPathTextField = theContextXPathTextField;
        
        // Starts with no rows and one column holding the XPath strings.
        m_tableModel = new DefaultTableModel(0,1);
        m_table = new Table(m_tableModel);
        m_table.setCellSelectionEnabled(false); // only row selection
        m_table.setTableHeader(null); // disable the column headers
        m_table.setSurrendersFocusOnKeystroke(true); // normal edit behavior for a table cell
        // The cast assumes the table's default editor for Object is a DefaultCellEditor.
        DefaultCellEditor cellEditor = (DefaultCellEditor)m_table.getDefaultEditor(Object.class);
        cellEditor.setClickCountToStart(1); // normal edit behavior for a table cell
        // Uses the same drag-and-drop and cut/copy/paste handler as XPathTextField.
        m_table.setTransferHandler(new XmlTreePaneTransferHandler()); // support drag-n-drop and cut/copy/paste
        this.add(m_table);
        
        Action addAction = new AbstractAction("Add")
        {
            public void actionPerformed(ActionEvent e)
            {
                // Adds an empty row that the user then edits in place.
                addXPathString("");
            }
        };
        
        Action removeAction = new AbstractAction("Remove")
        {
            public void actionPerformed(ActionEvent e)
            {
                int selectedRows[] = m_table.getSelectedRows();
                // getSelectedRows returns indexes in ascending order, so removing from the end
                // leaves the earlier indexes valid.
                for (int i = selectedRows.length - 1; i >= 0; i--) // reverse for loop so row indexes are not renumbered on us as we delete rows
                {
                    m_tableModel.removeRow(selectedRows[i]);
                }
            }
        };
        
        Box buttonBox = new Box(BoxLayout.Y_AXIS);
        buttonBox.add(new JButton(addAction));
        buttonBox.add(Box.createVerticalStrut(10));
        buttonBox.add(new JButton(removeAction));
        this.add(buttonBox);
    }
    
    // accessor methods
    public XPathTextField getContextXPathTextField() {return m_contextXPathTextField;}
    public boolean hasContextXPathTextField() { return m_contextXPathTextField != null; }
    
    public List getXPathStrings() {
        List xPathStrings = new ArrayList();
        for (int i = 0; i < m_tableModel.getRowCount(); i++) {
            // Values are added as stored in the model, so the list can hold non-String objects and
            // follows row order.
            xPathStrings.add(m_tableModel.getValueAt(i, 0));
        }
        return xPathStrings;
    }
    
    // mutator methods
    public void addXPathString(String xPathString)
    {
        m_tableModel.addRow(new String[] {xPathString});
    }
    
    public void removeXPathString(String xPathString)
    {
        for (int i = 0; i < m_tableModel.getRowCount(); i++)
        {
            String tableValue = (String)m_tableModel.getValueAt(i, 0);
            // Throws if a row holds null; a null argument matches no row.
            if (tableValue.equals(xPathString))
            {
                m_tableModel.removeRow(i);
                break; // only the first matching row is removed
            }
        }
    }
    
    public void clearXPathStrings()
    {
        // Removes every row.
        m_tableModel.setRowCount(0);
    }
    
    public class Table extends JTable
    {
        /**
         * Lets code holding only the table, such as a transfer handler, reach the list that owns
         * it.
         */
        public XPathList getXPathList() { return XPathList.this; }
        
        public Table(TableModel tableModel)
        {
            super(tableModel);
        }
    }
    
}

// End XPathList.java
