/*
 * Holds the input side of a Feed: a list of Input objects, an SQL statement and a
 * TransformationPipeline, all kept as persistent properties of an object owned by the feed.
 * initialize gives an instance an empty input list. initializeNew sets an empty statement and
 * builds a pipeline on the feed's repository. The input list can be edited item by item or rebuilt
 * from the inputs declared by the feed's agent.
 */
package com.eldatra.feed.data;

import com.eldatra.common.persistence2.PersistentObject;
import com.eldatra.repository.data.Repository;
import com.eldatra.wrap.agent.Agent;
import com.eldatra.wrap.agent.AgentInput;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InputPhase extends PersistentObject {

  public static final String PROPERTY_INPUT_LIST = "inputList";
  public static final String PROPERTY_SQL_STATEMENT = "sqlStatement";
  public static final String PROPERTY_TRANSFORMATION_PIPELINE = "transformationPipeline";

  private List m_inputList;
  private String m_sqlStatement;
  private TransformationPipeline m_transformationPipeline;

  public InputPhase(Feed owner) {
    super(owner);
  }//end constructor

  public InputPhase(short ownerId, short id) {
    super(ownerId, id);
  }//end constructor

  //PERSISTENCE method is supposed to be used only by persistence
  public boolean setTransformationPipelinePERSISTENCE(TransformationPipeline newValue) {
    return super.setPropertyValue(PROPERTY_TRANSFORMATION_PIPELINE, newValue);
  }//end setTransformationPipelinePERSISTENCE

  public void initialize() {
    m_inputList = new ArrayList();
  }//end initialize

  /**
   * Needs the owning Feed and its repository to be set already, because the new pipeline is
   * created on that repository.
   */
  public void initializeNew() {
    m_sqlStatement = "";

    Repository repository = getFeed().getRepository();
    m_transformationPipeline = new TransformationPipeline(repository);
  }//end initializeNew

  public Feed getFeed() {
    return (Feed)super.getOwner();
  }//end getFeed

  public List getInputList() {
    // Returns the stored list property. The methods below edit it through PersistentObject's
    // list-property calls, by position where an index is given.
    return (List)super.getPropertyValue(PROPERTY_INPUT_LIST);
  }//end getInputList

  public boolean addInput(Input newValue) {
    return super.addPropertyValueToList(PROPERTY_INPUT_LIST, newValue);
  }//end addInput

  public boolean addInput(int index, Input newValue) {
    return super.addPropertyValueToList(PROPERTY_INPUT_LIST, newValue, index);
  }//end addInput

  public Object removeInput(int index) {
    return super.removePropertyValueFromList(PROPERTY_INPUT_LIST, index);
  }//end removeInput

  public Object replaceInput(int index, Input newValue) {
    return super.replacePropertyValueInList(PROPERTY_INPUT_LIST, newValue, index);
  }//end replaceInput

  public boolean clearInputList() {
    return super.clearPropertyValueList(PROPERTY_INPUT_LIST);
  }//end clearInputList

  public boolean canGenerateInputListBasedOnAgent() {
    // Having an agent on the feed is the only condition. For a feed without one,
    // generateInputListBasedOnAgent leaves the list unchanged.
    Agent agent = getFeed().getAgent();
    return (agent != null);
  }//end canGenerateInputListBasedOnAgent

  public void generateInputListBasedOnAgent() {
    if ( canGenerateInputListBasedOnAgent() ) {
      getFeed().toStringWithoutSlashes();
      Agent agent = getFeed().getAgent();
      // The old list is cleared first, then one Input is added per agent input in the agent's
      // order, each with source Input and the agent's default as its value. For example, agent
      // inputs a and b with defaults "1" and "" give inputs a="1" and b="".
      clearInputList();
      List agentInputs = agent.getAgentInputList();
      Iterator iter = agentInputs.iterator();
      while ( iter.hasNext() ) {
        AgentInput agentInput = (AgentInput)iter.next();
        String name = agentInput.getName();
        String defaultValue = agentInput.getDefaultValue();
        Input input = new Input(name, Input.SOURCE_INPUT, defaultValue);
        addInput(input);
      }//end while
    }//end if
  }//end generateInputListBasedOnAgent

  public String getSqlStatement() {
    return (String)super.getPropertyValue(PROPERTY_SQL_STATEMENT);
  }//end getSqlStatement

  public boolean setSqlStatement(String newValue) {
    return super.setPropertyValue(PROPERTY_SQL_STATEMENT, newValue);
  }//end setSqlStatement

  public TransformationPipeline getTransformationPipeline() {
    return (TransformationPipeline)super.getPropertyValue(PROPERTY_TRANSFORMATION_PIPELINE);
  }//end getTransformationPipeline

}//end class InputPhase
