package com.eldatra.common.util.misc;

import java.io.Serializable;

/**
 * Hands out ids 1, 2, 3, ... It is persisted with its owner, so the ids stay unique across runs.
 */
public class SequenceGenerator implements Serializable {

   private long m_nextId = 1;

   /**
    * synchronized so two threads never get the same id; ids start at 1, so 0 is never handed out.
    */
   public synchronized long getNextId() {
      return m_nextId++;
   }
}
