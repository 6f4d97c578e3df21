/*
 * Displays a chain of transformed data in three panes: the transformations on the upper left, the
 * operations of the selected one below them, and an XML tree of a document on the right.
 * Selections made in the lists are passed to the controller. The controller's property events come
 * back through controllerChange, which reselects the lists, rebuilds the operation list and
 * refreshes the tree. The tree shows the result of the selected operation when the transformation
 * result holds per-operation results, and otherwise shows the final transformed document.
 */
package com.eldatra.wrap.gui.transform;

import com.eldatra.common.data.mvc.Model;
import com.eldatra.common.data.object.PropertyEvent;
import com.eldatra.common.gui.mvc.Controller;
import com.eldatra.common.gui.mvc.View;
import com.eldatra.common.gui.mvc.ViewUtils;
import com.eldatra.common.util.swing.JTreeNodeExpander;
import com.eldatra.wrap.transform.TransformedData;
import com.eldatra.wrap.transform.TransformedDataChain;
import com.eldatra.xmltransformer.data.Transformation;
import com.eldatra.xmltransformer.data.TransformedDocument;
import com.eldatra.xmltransformer.data.apply.OperationResult;
import com.eldatra.xmltransformer.data.apply.TransformationResult;
import com.eldatra.xmltransformer.data.operation.Operation;
import com.eldatra.xmltransformer.gui.xmltreepane.XmlTreePane;
import com.eldatra.xmltransformer.gui.xmltreepane.XmlTreePaneModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Iterator;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * View for a TransformedDataChain.
 *
 */
public class TransformedDataChainView extends View {
    
    private JList m_transformationList;
    private JList m_operationList;
    private XmlTreePane m_xmlTreePane;
    private JTreeNodeExpander m_treeNodeExpander;
    
    public TransformedDataChainView(TransformedDataChain model) {
        super(model);
        initialize();
    }
    
    public TransformedDataChain getTransformedDataChain() {
        return (TransformedDataChain)getModel();
    }
    
    public TransformedDataChainController getTransformedDataChainController() {
        return (TransformedDataChainController)getController();
    }
    
    protected JList getTransformationList() {
        return m_transformationList;
    }
    
    protected JList getOperationList() {
        return m_operationList;
    }
    
    protected XmlTreePane getXmlTreePane() {
        return m_xmlTreePane;
    }
    
    protected JTreeNodeExpander getTreeNodeExpander() {
        return m_treeNodeExpander;
    }
    
    protected Controller buildController() {
        return new TransformedDataChainController(this);
    }
    
    /**
     * Components are created before they are filled, and filling reads the selection from the
     * controller, so the controller must exist when this runs. Each list is populated before its
     * selection is set, because setSelectedValue can only select an element already in the list
     * model.
     */
    protected void buildChildViews() {
        m_transformationList = buildTransformationList();
        m_operationList = buildOperationList();
        m_treeNodeExpander = buildTreeNodeExpander();
        m_xmlTreePane = buildXmlTreePane();
        
        populateTransformationList();
        setValueTransformationList();
        populateOperationList();
        setValueOperationList();
        setValueXmlTreePane();
    }
    
    protected void doChildViewLayout() {
        // The two lists split the left pane in half, and that pane takes a quarter of the width;
        // the tree gets the rest.
        JSplitPane transformationOperationSplitPane =
                new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                new JScrollPane(getTransformationList()),
                new JScrollPane(getOperationList()));
        transformationOperationSplitPane.setDividerLocation(0.5);
        
        JSplitPane mainSplitPane =
                new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                transformationOperationSplitPane,
                new JScrollPane(getXmlTreePane()));
        mainSplitPane.setDividerLocation(0.25);
        
        setLayout(new BorderLayout());
        add(mainSplitPane);
    }
    
    /**
     * A new model refills only the transformation list; the operation list and the tree are
     * refreshed through controllerChange when the selection is reset.
     */
    public void modelChange(PropertyEvent evt) {
        if(evt.getPropertyName().equals("Model")) {
            // A new data model is being used.
            populateTransformationList();
            setValueTransformationList();
        } else if (evt.getPropertyName().equals("owner")) {
            // Change in ownership of the data Model.  Ignore for now.
        }
        
        setEnableState();
    }
    
    /**
     * New transformed data changes every pane below it, while a new operation changes only its own
     * list selection and the tree.
     */
    public void controllerChange(PropertyEvent evt) {
        if(evt.getPropertyName().equals(TransformedDataChainController.PROPERTY_SELECTED_TRANSFORMED_DATA)) {
            setValueTransformationList();
            populateOperationList();
            setValueOperationList();
            setValueXmlTreePane();
        } else if(evt.getPropertyName().equals(TransformedDataChainController.PROPERTY_SELECTED_OPERATION)) {
            setValueOperationList();
            setValueXmlTreePane();
        }
        
        setEnableState();
    }
    
    protected JList buildTransformationList() {
        JList list = new JList(new DefaultListModel());
        
        // Passes display text instead of the element to the default renderer. Custom
        // transformations show the transformation's display string; all others show the
        // transformation type.
        class MyCellRenderer extends DefaultListCellRenderer {
            
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // The cast assumes every element is TransformedData, which
                // populateTransformationList ensures.
                TransformedData transformedData = (TransformedData)value;
                String text;
                
                if(transformedData.isCustomTransformation()) {
                    text = transformedData.getTransformationResult().getTransformation().toDisplayString();
                } else {
                    text = transformedData.getTransformationType();
                }
                
                DefaultListCellRenderer component =
                        (DefaultListCellRenderer)super.getListCellRendererComponent(list,
                        text, index, isSelected, cellHasFocus);
                
                return component;
            }
        }
        
        list.setCellRenderer(new MyCellRenderer());
        
        return list;
    }
    
    /**
     * Operations are drawn by the default renderer, which shows each operation's toString.
     */
    protected JList buildOperationList() {
        JList list = new JList(new DefaultListModel());
        return list;
    }
    
    /**
     * Enabled here and disabled again in postTerminateCustom.
     */
    protected JTreeNodeExpander buildTreeNodeExpander() {
        JTreeNodeExpander nodeExpander = new JTreeNodeExpander();
        nodeExpander.setEnabled(true);
        return nodeExpander;
    }
    
    protected XmlTreePane buildXmlTreePane() {
        XmlTreePane treePane = new XmlTreePane();
        return treePane;
    }
    
    
    /**
     * The list is cleared first, so a null chain leaves it empty.
     */
    protected void populateTransformationList() {
        DefaultListModel listModel = (DefaultListModel)getTransformationList().getModel();
        listModel.clear();
        
        TransformedDataChain transformedDataChain = getTransformedDataChain();
        
        if(transformedDataChain != null) {
            Iterator i = transformedDataChain.getTransformedDataList().iterator();
            while(i.hasNext()) {
                listModel.addElement((TransformedData)i.next());
            }
        }
    }
    
    protected void setValueTransformationList() {
        TransformedData transformedData = getTransformedDataChainController().getSelectedTransformedData();
        
        // Passing true scrolls the selected item into view.
        getTransformationList().setSelectedValue(transformedData, true);
    }
    
    /**
     * Operations come from the selected data's transformation; with no selected data or no
     * transformation, the list stays empty.
     */
    protected void populateOperationList() {
        DefaultListModel listModel = (DefaultListModel)getOperationList().getModel();
        listModel.clear();
        
        TransformedData transformedData = getTransformedDataChainController().getSelectedTransformedData();
        
        if(transformedData != null) {
            Transformation transformation = transformedData.getTransformation();
            
            if(transformation != null) {
                Iterator i = transformation.getOperations().iterator();
                while(i.hasNext()) {
                    listModel.addElement((Operation)i.next());
                }
            }
        }
    }
    
    protected void setValueOperationList() {
        Operation operation = getTransformedDataChainController().getSelectedOperation();
        
        getOperationList().setSelectedValue(operation, true);
    }
    
    protected void setValueXmlTreePane() {
        XmlTreePaneModel xmlTreePaneModel = null;
        TransformedData transformedData = getTransformedDataChainController().getSelectedTransformedData();
        
        if (transformedData != null) {
            
            // transformed data has a transformation result, a list of operation
            // results, one per operation of its transformation, and a transformed document,
            // which is also the result of applying the last operation of the
            // transformation.
            
            // if a transformation result has at least one operation result
            // (avoiding the case where the result includes 'final operation
            // result' only), the operation selected corresponds to an
            // operation result.
            
            TransformationResult transformationResult = transformedData.getTransformationResult();
            Operation operation = getTransformedDataChainController().getSelectedOperation();
            
            TransformedDocument transformedDocument = null;
            
            if((operation != null) && (transformationResult != null) &&
                (! transformationResult.includesFinalOperationOnly())) {
                
                // The operation's position in the transformation picks its result, which relies on
                // operation results being kept in operation order.
                int operationIndex = transformationResult.getTransformation().getOperationIndex(operation);
                
                OperationResult operationResult =
                        (OperationResult)transformationResult.getOperationResults().get(operationIndex);
                
                transformedDocument = operationResult.getResult();
            } else {
                // Used when no operation is selected, when there is no transformation result, or
                // when the result holds only the final operation.
                transformedDocument = transformedData.getTransformedDocument();
            }
            
            xmlTreePaneModel = new XmlTreePaneModel(transformedDocument);
        }
        
        // With no selected data the model stays null, and the tree keeps what it showed before.
        if(xmlTreePaneModel != null) {
            // Pending expansions for the old tree are dropped before the model changes. The pane
            // is then marked for rebuilding and redrawn before the expander opens nodes in the new
            // tree.
            getTreeNodeExpander().clearPendingExpansions();
            getXmlTreePane().setModel(xmlTreePaneModel);
            getXmlTreePane().setNeedsToBeRebuilt(true);
            getXmlTreePane().revalidate();
            getXmlTreePane().repaint();
            getXmlTreePane().expandNodes(getTreeNodeExpander());
        }
    }
    
    /**
     * All three components are enabled exactly when a model is present.
     */
    protected void setEnableState() {
        if(hasModel()) {
            getTransformationList().setEnabled(true);
            getOperationList().setEnabled(true);
            getXmlTreePane().setEnabled(true);
        } else {
            getTransformationList().setEnabled(false);
            getOperationList().setEnabled(false);
            getXmlTreePane().setEnabled(false);
        }
    }
    
    protected void addChildViewListeners() {
        ListSelectionListener listener;
        
        listener = new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Events sent while the selection is still adjusting are skipped, so a drag passes
                // only the final value to the controller.
                if(! e.getValueIsAdjusting()) {
                    TransformedData transformedData = (TransformedData)getTransformationList().getSelectedValue();
                    getTransformedDataChainController().setSelectedTransformedData(transformedData);
                    setEnableState();
                }
            }
        };
        
        getTransformationList().getSelectionModel().addListSelectionListener(listener);
        
        listener = new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // This listener passes every event on, whether the selection is adjusting or not.
                Operation operation = (Operation)getOperationList().getSelectedValue();
                getTransformedDataChainController().setSelectedOperation(operation);
                setEnableState();
            }
        };
        
        getOperationList().getSelectionModel().addListSelectionListener(listener);
    }
    
    protected void removeChildViewListeners() {
        // Removes all list selection listeners from both lists' selection models; the casts rely
        // on the default selection model type that JList uses.
        ViewUtils.removeListSelectionListeners((DefaultListSelectionModel)getTransformationList().getSelectionModel());
        ViewUtils.removeListSelectionListeners((DefaultListSelectionModel)getOperationList().getSelectionModel());
    }
    
    protected void addModelListenersCustom(Model oldValue, Model newValue) {
    }
    
    protected void removeModelListenersCustom(Model oldValue, Model newValue) {
    }
    
    /**
     * Frees the tree's resources and disables the expander when the view is terminated.
     */
    protected void postTerminateCustom() {
        getXmlTreePane().releaseResources();
        getTreeNodeExpander().setEnabled(false);
        getTreeNodeExpander().releaseResources();
    }
}
