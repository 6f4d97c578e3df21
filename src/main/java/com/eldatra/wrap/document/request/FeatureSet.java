package com.eldatra.wrap.document.request;

import java.util.HashMap;
import java.util.Map;

/**
 * Named request pieces that describe a request beyond its URL and form.
 */
public class FeatureSet {

   private Map m_features = new HashMap();

   /** Null when the feature was never set. */
   public RequestPiece getFeatureValue(String featureName) {
      return (RequestPiece) m_features.get(featureName);
   }

   public void setFeatureValue(String featureName, RequestPiece featureValue) {
      // A later value under the same name replaces the earlier one. A null name or value is stored
      // as well.
      m_features.put(featureName, featureValue);
   }
}
