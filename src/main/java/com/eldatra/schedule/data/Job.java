package com.eldatra.schedule.data;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.feed.data.Feed;
import com.eldatra.repository.data.RepositoryItem;
import com.eldatra.repository.data.RepositoryItemType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

/**
 * A job represents a scheduled starting of an executable.  
 * Schedulable item types are returned by getExecutableTypes().
 */
public class Job
  extends RepositoryItem
{
  public static final String PROPERTY_CRON_EXPRESSION = "cronExpression";
  public static final String PROPERTY_EXECUTABLE_TYPE = "executableType";
  public static final String PROPERTY_EXECUTABLE_ID = "executableId";
  public static final String PROPERTY_INPUT_SET_NAME = "inputSetName";
  public static final String PROPERTY_CUSTOM_INPUT_SET = "customInputSet";
  
  /**
   * The fixed set of item types a job may run, looked up by type id once at class load.
   */
  private static final List s_executableTypes = new ArrayList(3);
  static 
  {
    s_executableTypes.add(RepositoryItemType.getType("WEBAGENT"));
    s_executableTypes.add(RepositoryItemType.getType("FEED"));
    s_executableTypes.add(RepositoryItemType.getType("THESEUSPLAN"));
  }

// Instance Variables /////////////////////////////////////////////////////////////////////////////
  private String m_cronExpression;
  private RepositoryItemType m_executableType;
  private HierarchicalId m_executableId;
  private String m_inputSetName;
  
// Constructors ///////////////////////////////////////////////////////////////////////////////////

  public Job(short ownerId, short itemId)
  {
    super(ownerId, itemId);
  }

  /** 
   * Used by the framework
   */
  public Job()
  {  
  }
  
  /**
   * Initializes objects owned by this object.
   */
  public void initializeNew()
  {
    // The getters below read stored property values, not these fields.
    m_cronExpression = null;
    m_executableType = null;
    m_executableId = null;
    m_inputSetName = null;
  }

// Accessor Methods ///////////////////////////////////////////////////////////////////////////////
  
  public Schedule getSchedule()
  {
    return (Schedule)getOwner();
  }
  
  public boolean setSchedule(Schedule schedule)
  {
    return super.setOwner(schedule);
  }
  
  public String getRepositoryItemTypeId()
  {
    return "JOB";
  }

  public String getCronExpression()
  {
    return (String)super.getPropertyValue(PROPERTY_CRON_EXPRESSION);    
  }
  public boolean setCronExpression(String newValue)
  {
    return super.setPropertyValue(PROPERTY_CRON_EXPRESSION, newValue);
  }

  public HierarchicalId getExecutableId()
  {
    return (HierarchicalId)super.getPropertyValue(PROPERTY_EXECUTABLE_ID);    
  }
  
  public boolean setExecutableId(HierarchicalId newValue)
  {
    return super.setPropertyValue(PROPERTY_EXECUTABLE_ID, newValue);
  }

  public RepositoryItemType getExecutableType()
  {
    return (RepositoryItemType)super.getPropertyValue(PROPERTY_EXECUTABLE_TYPE);    
  }
  
  public boolean setExecutableType(RepositoryItemType newValue)
  {
    return super.setPropertyValue(PROPERTY_EXECUTABLE_TYPE, newValue);
  }

  public String getInputSetName()
  {
    return (String)super.getPropertyValue(PROPERTY_INPUT_SET_NAME);    
  }
  
  public boolean setInputSetName(String newValue)
  {
    return super.setPropertyValue(PROPERTY_INPUT_SET_NAME, newValue);
  }
  
// Other Methods //////////////////////////////////////////////////////////////////////////////////
  /**
   * Checks object equivalence by checking execute type and id but not persistence ids.
   */
  public boolean executableEquals(RepositoryItem item) 
  {
    // item must not be null. Both the type and the id must be set on this job; if either is unset,
    // nothing ever matches.
    RepositoryItemType executableType = getExecutableType();
    if (executableType != null && executableType.equals(item.getRepositoryItemType())) 
    {
      HierarchicalId executableId = getExecutableId();
      if (executableId != null && executableId.equals(item.getExecutableId())) 
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns a list of the item types which can be a job target executable.
   */
  public static List getExecutableTypes()
  {
    // Returns the shared static list itself, so changing it changes the allowed types for every
    // caller.
    return s_executableTypes;
  }

  /**
   * Returns the list of jobs in the same repository as feed with an executable ID and type equal
   * to the id and type of feed.  The returned jobs are live object references taken from the
   * schedule's job map.
   */
  public static List getJobsForFeed(Feed feed)
  {
    Schedule schedule = feed.getRepository().getSchedule();
    // The predicate captures feed, so feed must not be reassigned inside this method.
    Predicate predicate = new Predicate() 
    {
      public boolean evaluate(Object object) 
      {
        Job job = (Job)object;
        return job.executableEquals(feed);
      }
    };
    List jobs = new ArrayList();
    CollectionUtils.select(schedule.getJobMap().values(), predicate, jobs);
    // Sorting relies on Job being Comparable through its superclass; otherwise it throws
    // ClassCastException.
    Collections.sort(jobs);
    return jobs;
  }
}
