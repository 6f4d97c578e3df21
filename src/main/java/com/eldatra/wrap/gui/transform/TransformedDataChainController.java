/*
 * Keeps the selection state of the transformed-data chain view: the selected transformed data and
 * the selected operation within it. Both are stored as named properties of the base controller,
 * and its property events drive the view's controllerChange. Choosing new transformed data always
 * clears the selected operation, and a new model clears both selections.
 */
package com.eldatra.wrap.gui.transform;

import com.eldatra.common.data.object.PropertyEvent;
import com.eldatra.common.gui.mvc.Controller;
import com.eldatra.wrap.transform.TransformedData;
import com.eldatra.wrap.transform.TransformedDataChain;
import com.eldatra.xmltransformer.data.operation.Operation;

/**
 * Controller class for the TransformedDataChainView.
 *
 */
public class TransformedDataChainController extends Controller {

    /**
     * Property names the view compares against to tell which selection changed.
     */
    public static final String PROPERTY_SELECTED_TRANSFORMED_DATA = "m_selectedTransformedData";
    public static final String PROPERTY_SELECTED_OPERATION = "m_selectedOperation";
    
    
    // Happens to be the member variable names for the properties
    private TransformedData m_selectedTransformedData;
    private Operation m_selectedOperation;
    
    
    public TransformedDataChainController(TransformedDataChainView view) {
        super(view);
        initialize();
    }
    
    /**
     * Resets the fields directly instead of going through setPropertyValue.
     */
    public void initializeCustom() {
        m_selectedTransformedData = null;
        m_selectedOperation = null;
    }
    
    public TransformedDataChain getTransformedDataChain() {
        return (TransformedDataChain)getModel();
    }
    
    public TransformedDataChainView getTransformedDataChainView() {
        return (TransformedDataChainView)getView();
    }
    
    public TransformedData getSelectedTransformedData() {
        return (TransformedData)super.getPropertyValue(PROPERTY_SELECTED_TRANSFORMED_DATA);
    }
    
    /**
     * The data property is set first and then the operation is cleared, because the operation list
     * is rebuilt from the new data's transformation and an old operation would not belong to it.
     * The return value reflects only the data change.
     */
    public boolean setSelectedTransformedData(TransformedData newValue) {
        boolean result =  super.setPropertyValue(PROPERTY_SELECTED_TRANSFORMED_DATA, newValue);
        setSelectedOperation(null);
        return result;
    }
    
    public Operation getSelectedOperation() {
        return (Operation)super.getPropertyValue(PROPERTY_SELECTED_OPERATION);
    }
    
    public boolean setSelectedOperation(Operation newValue) {
        return super.setPropertyValue(PROPERTY_SELECTED_OPERATION, newValue);
    }
    
    /**
     * Only "Model" events change state; both selections are cleared so that neither refers to the
     * previous chain.
     */
    public void modelChange(PropertyEvent evt) {
        if(evt.getPropertyName().equals("Model")) {
            // A new data model is being used.
            setSelectedTransformedData(null);
            setSelectedOperation(null);
        } else if (evt.getPropertyName().equals("owner")) {
            // Change in ownership of the data Model.  Ignore for now.
        }
    }
    
    
}
