/*
 * Builds a FeedTheseusPlan whose plan text is the stored bytes decoded with the platform's default
 * charset. The key and file info arguments are not read.
 */
package com.eldatra.feed.data;

import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.persistence2.FileInfo;
import com.eldatra.theseus.data.TheseusPlan;

public class FeedTheseusPlan extends TheseusPlan {

  public static TheseusPlan newInstance(Key absoluteKey, FileInfo fileInfo, byte[] persistentData) {
    FeedTheseusPlan plan = new FeedTheseusPlan();
    plan.setPlanText( new String(persistentData) );
    return plan;
  }//end newInstance

}//end class FeedTheseusPlan
