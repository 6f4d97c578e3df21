/*
 * Repository item of type SCHEDULE that holds its jobs in a map property keyed by string ids.
 * addJob draws the next id from the schedule's sequence generator, sets it on the job as its
 * relative key and stores the job under it; removeJob takes a job out again by the same string.
 * Job.getJobsForFeed reads the map's values to find the jobs for a feed.
 */
package com.eldatra.schedule.data;

import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.persistence2.FileInfo;
import com.eldatra.common.util.misc.SequenceGenerator;
import com.eldatra.repository.data.RepositoryItem;

import java.util.HashMap;
import java.util.Map;

/**
 * A schedule holds a map of jobs, keyed by their generated ids.
 */
public class Schedule
  extends RepositoryItem
{
  public static final String PROPERTY_JOB_MAP = "jobMap";
  public static final String PROPERTY_SEQUENCE_GENERATOR = "sequenceGenerator";
   
// Instance Variables /////////////////////////////////////////////////////////////////////////////
  private Map m_jobMap;
  /**
   * This field is set only by initializeNew; getSequenceGenerator returns it, and addJob depends
   * on it.
   */
  private SequenceGenerator m_sequenceGenerator;
  
// Constructors ///////////////////////////////////////////////////////////////////////////////////

  /** 
   * Used by the framework
   */
  public Schedule()
  {  
  }
  
  /**
   * Initializes objects not owned by this object and called only once after construction or load.
   */
  public void initialize()
  {
    m_jobMap = new HashMap();
  }

  /**
   * Initializes objects owned by this object.
   */
  public void initializeNew()
  {
    m_sequenceGenerator = new SequenceGenerator();
  }

  public Schedule(short ownerId, short itemId)
  {
    super(ownerId, itemId);
  }

// Accessor Methods ///////////////////////////////////////////////////////////////////////////////
  public boolean setSequenceGeneratorPERSISTENCE(SequenceGenerator sequenceGenerator)
  {
    return super.setPropertyValue(PROPERTY_SEQUENCE_GENERATOR, sequenceGenerator);
  }
  
  public boolean setJobMapPERSISTENCE(HashMap map)
  {
    return super.setPropertyValue(PROPERTY_JOB_MAP, map);
  }
  
  public void postLoad(FileInfo fileInfo)
  {
  }
  
  public SequenceGenerator getSequenceGenerator()
  {
    return m_sequenceGenerator;
  }
  public Map getJobMap()
  {
    return (Map)super.getPropertyValue(PROPERTY_JOB_MAP);    
  }
  public boolean addJob(Job newValue)
  {
    // The numeric id becomes a string, so 7 becomes "7", and that string is both the job's
    // relative key and its map key; removeJob must be called with the same string.
    String nextIdString = String.valueOf(getSequenceGenerator().getNextId());
    newValue.setRelativeKey(Key.newInstance(Job.class, nextIdString));
    super.putPropertyValueToMap(PROPERTY_JOB_MAP, newValue, nextIdString);
    // Returns true on every call.
    return true;
  }
  
  public Job removeJob(String idAsString)
  {
    // The removed value is cast to Job, which matches what addJob stores.
    return (Job)super.removePropertyValueFromMap(PROPERTY_JOB_MAP, idAsString);
  }
  
// Other Methods //////////////////////////////////////////////////////////////////////////////////
  public String getRepositoryItemTypeId()
  {
    return "SCHEDULE";
  }
}
