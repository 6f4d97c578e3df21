package com.eldatra.theseus.data;

import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.persistence2.FileInfo;
import com.eldatra.repository.data.AgentRunnerExecutable;
import com.eldatra.repository.data.RepositoryItem;
import com.eldatra.repository.data.RepositoryItemMetadataSet;
import com.eldatra.wrap.agent.ExecutionLimits;

import org.apache.log4j.Logger;

/******************************************************************************
 * Repository item that holds the text of a Theseus plan.
 *
 */
public class TheseusPlan
    extends RepositoryItem
    implements AgentRunnerExecutable 
{
    @SuppressWarnings("unused")
    private static final Logger s_logger = Logger.getLogger(TheseusPlan.class);
    
    
    // Property names
    public static final String PROPERTY_PLAN_TEXT = "planText";

    // Property values
    private String m_planText;
    
    // MetadataSet
    private TheseusPlanMetadataSet m_metadataSet = new TheseusPlanMetadataSet();

    /**************************************************************************
     * Creates a new instance from the specified persistent state.
     * 
     * @param absoluteKey the key of the item
     * @param fileInfo a FileInfo object containing additional information about the item
     * @param persistentData the persistent data.
     * 
     */
    public static TheseusPlan newInstance(Key absoluteKey, 
            FileInfo fileInfo,
            byte[] persistentData)
    {
        TheseusPlan plan = new TheseusPlan();
        // Bytes are decoded with the platform default charset. getPersistentDataNonXml encodes
        // with the same default, so the round trip only holds when both run under one charset. Key
        // and fileInfo are not used here.
        plan.setPlanText(new String(persistentData));
        return plan;
    }
    
    
    /**************************************************************************
     * Gets the persistent data as a byte[].
     * 
     */
    public byte[] getPersistentDataNonXml()
    {
        // Throws NullPointerException if the plan text was never set.
        return getPlanText().getBytes();
    }

    
    /**************************************************************************
     * Gets the RepositoryItem type ID for this type of object.
     */
    @Override
    public String getRepositoryItemTypeId()
    {
        // Type id under which this item kind is stored in the repository.
        return "THESEUSPLAN";
    }

    
    // Property accessors
    
    public String getPlanText()
    {
        String result = (String)super.getPropertyValue(PROPERTY_PLAN_TEXT);
        return result;
    }
    
    public boolean setPlanText(String newValue)
    {
        boolean result = super.setPropertyValue(PROPERTY_PLAN_TEXT, newValue);
        return result;
    }

    @Override
    public RepositoryItemMetadataSet getMetadataSet()
    {
        return m_metadataSet;
    }
    
    @Override
    public ExecutionLimits getExecutionLimits()
    {
        // A null result means this plan sets no execution limits.
        return null;
    }

}
