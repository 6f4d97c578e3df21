package com.eldatra.common.data.mvc;

import com.eldatra.common.data.object.PropertyEvent;
import com.eldatra.common.data.object.PropertyListener;
import com.eldatra.common.error.FetchRuntimeException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An observable bag of named properties, the model of the MVC framework.
 * <p>
 * A property is bound to the subclass's own instance field of the same name with the "m_"
 * prefix: property "agent" is field m_agent. A name that already starts with "m_" is the field
 * name itself. Properties with no such field are kept in a map of this model. Every change is
 * told to the listeners with a PropertyEvent named after the property.
 */
public class Model
{
   /** Class to (field name to Field, or null when the class has no such field). */
   private static final Map s_fieldCache = new HashMap();

   /** The values of the properties that have no field. */
   private final Map m_propertyMap = new HashMap();

   /** The PropertyListeners, in the order of registration. */
   private final List m_listeners = new ArrayList();

   /**
    * Builds the model and runs initialize().
    */
   public Model()
   {
      this(true);
   }

   /**
    * Builds the model, running initialize() only if asked; for subclasses that initialize later.
    */
   protected Model(boolean initialize)
   {
      // initialize() runs inside this constructor, before the subclass's own field initializers,
      // which then overwrite any field that initialize() set and that also has an initializer.
      if (initialize)
      {
         initialize();
      }
   }

   /**
    * Hook run at construction, where subclasses set the initial values of their fields.
    */
   public void initialize()
   {
   }

   // =====================================================================
   //                         Listeners
   // =====================================================================

   /**
    * Registers a listener for the property changes of this model (once).
    */
   public void addPropertyListener(PropertyListener listener)
   {
      synchronized (m_listeners)
      {
         // Duplicates are found with equals, so a listener is told once per event however often it
         // registers.
         if (!m_listeners.contains(listener))
         {
            m_listeners.add(listener);
         }
      }
   }

   /**
    * Unregisters a listener.
    */
   public void removePropertyListener(PropertyListener listener)
   {
      synchronized (m_listeners)
      {
         m_listeners.remove(listener);
      }
   }

   /**
    * Tells every listener that the named property changed.
    */
   protected void firePropertyEvent(String propertyName)
   {
      List listeners;
      synchronized (m_listeners)
      {
         // Listeners are called on a copy and outside the lock, so a listener may add or remove
         // listeners while being told.
         listeners = new ArrayList(m_listeners);
      }
      PropertyEvent evt = new PropertyEvent(this, propertyName);
      for (int i = 0; i < listeners.size(); i++)
      {
         ((PropertyListener) listeners.get(i)).modelChange(evt);
      }
   }

   // =====================================================================
   //                         Single values
   // =====================================================================

   /**
    * Returns the value of the named property (null if it was never set).
    */
   public Object getPropertyValue(String propertyName)
   {
      return readPropertyValue(propertyName);
   }

   /**
    * Sets the named property and tells the listeners. Returns true if the value changed.
    */
   public boolean setPropertyValue(String propertyName, Object newValue)
   {
      Object oldValue = getPropertyValue(propertyName);
      // Equal values, by identity or equals, change nothing and fire no event; null to null counts
      // as equal.
      if (oldValue == newValue || (oldValue != null && oldValue.equals(newValue)))
      {
         return false;
      }
      writePropertyValue(propertyName, newValue);
      firePropertyEvent(propertyName);
      return true;
   }

   /**
    * Reads the property from its field, or from the map if it has no field; tells no one.
    */
   protected Object readPropertyValue(String propertyName)
   {
      Field field = getField(propertyName);
      if (field == null)
      {
         synchronized (m_propertyMap)
         {
            return m_propertyMap.get(propertyName);
         }
      }
      try
      {
         // A primitive field comes back boxed.
         return field.get(this);
      }
      catch (IllegalAccessException e)
      {
         throw new FetchRuntimeException(e);
      }
   }

   /**
    * Writes the property to its field, or to the map if it has no field; tells no one.
    */
   protected void writePropertyValue(String propertyName, Object newValue)
   {
      Field field = getField(propertyName);
      if (field == null)
      {
         synchronized (m_propertyMap)
         {
            m_propertyMap.put(propertyName, newValue);
         }
         return;
      }
      try
      {
         // Throws IllegalArgumentException, rewrapped below, when the value does not fit the
         // field's type, such as null into an int field.
         field.set(this, newValue);
      }
      catch (IllegalArgumentException e)
      {
         throw new FetchRuntimeException("Cannot set property \"" + propertyName + "\" of "
            + getClass().getName() + " to " + newValue, e);
      }
      catch (IllegalAccessException e)
      {
         throw new FetchRuntimeException(e);
      }
   }

   /**
    * Returns the instance field bound to the property, or null.
    */
   private Field getField(String propertyName)
   {
      // "agent" and "m_agent" both name the field m_agent.
      String fieldName = propertyName.startsWith("m_") ? propertyName : "m_" + propertyName;
      synchronized (s_fieldCache)
      {
         // The cache is shared by all instances and keyed by runtime class, so each subclass gets
         // its own field map.
         Map fields = (Map) s_fieldCache.get(getClass());
         if (fields == null)
         {
            fields = new HashMap();
            s_fieldCache.put(getClass(), fields);
         }
         // containsKey rather than get, because null is cached for names without a field; the
         // reflective search runs once per class and name.
         if (fields.containsKey(fieldName))
         {
            return (Field) fields.get(fieldName);
         }
         Field found = null;
         // Stops at Model, so Model's own fields are never bound: "propertyMap" goes to the map. A
         // subclass field hides a superclass field of the same name.
         for (Class cls = getClass(); found == null && cls != Model.class; cls = cls.getSuperclass())
         {
            try
            {
               Field field = cls.getDeclaredField(fieldName);
               // A static field of that name is passed over and the search goes on in the
               // superclass.
               if (!Modifier.isStatic(field.getModifiers()))
               {
                  // Lets private fields of subclasses be read and written.
                  field.setAccessible(true);
                  found = field;
               }
            }
            catch (NoSuchFieldException e)
            {
               // look in the superclass
            }
         }
         fields.put(fieldName, found);
         return found;
      }
   }

   // =====================================================================
   //                         Lists
   // =====================================================================

   /**
    * Returns the list property, creating an empty one if it is null.
    */
   private List getList(String propertyName)
   {
      List list = (List) getPropertyValue(propertyName);
      if (list == null)
      {
         list = new ArrayList();
         // The new empty list is stored without an event; only the change that follows fires one.
         writePropertyValue(propertyName, list);
      }
      return list;
   }

   /**
    * Appends a value to the list property.
    */
   public boolean addPropertyValueToList(String propertyName, Object value)
   {
      // The list is changed in place, so setPropertyValue's equality check does not apply and an
      // event is always fired.
      getList(propertyName).add(value);
      firePropertyEvent(propertyName);
      return true;
   }

   /**
    * Inserts a value into the list property at the index.
    */
   public boolean addPropertyValueToList(String propertyName, Object value, int index)
   {
      getList(propertyName).add(index, value);
      firePropertyEvent(propertyName);
      return true;
   }

   /**
    * Removes and returns the element at the index of the list property.
    */
   public Object removePropertyValueFromList(String propertyName, int index)
   {
      // A bad index throws from the list before any event. An Integer argument picks the Object
      // overload below, not this one.
      Object removed = getList(propertyName).remove(index);
      firePropertyEvent(propertyName);
      return removed;
   }

   /**
    * Removes a value from the list property. Returns true if it was there.
    */
   public boolean removePropertyValueFromList(String propertyName, Object value)
   {
      boolean changed = getList(propertyName).remove(value);
      if (changed)
      {
         firePropertyEvent(propertyName);
      }
      return changed;
   }

   /**
    * Replaces the element at the index of the list property and returns the old one.
    */
   public Object replacePropertyValueInList(String propertyName, Object value, int index)
   {
      Object old = getList(propertyName).set(index, value);
      firePropertyEvent(propertyName);
      return old;
   }

   /**
    * Empties the list property. Returns true if it held anything.
    */
   public boolean clearPropertyValueList(String propertyName)
   {
      // A List is a Collection, so the collection code does the work; an absent list is created
      // empty and false returned.
      return clearPropertyValueCollection(propertyName);
   }

   // =====================================================================
   //                         Collections
   // =====================================================================

   /**
    * Returns the collection property, creating an empty list if it is null.
    */
   private Collection getCollection(String propertyName)
   {
      Collection collection = (Collection) getPropertyValue(propertyName);
      if (collection == null)
      {
         // An ArrayList is created, so add always succeeds and keeps duplicates unless a Set was
         // stored.
         collection = new ArrayList();
         writePropertyValue(propertyName, collection);
      }
      return collection;
   }

   /**
    * Adds a value to the collection property. Returns true if the collection changed.
    */
   public boolean addPropertyValueToCollection(String propertyName, Object value)
   {
      boolean changed = getCollection(propertyName).add(value);
      if (changed)
      {
         firePropertyEvent(propertyName);
      }
      return changed;
   }

   /**
    * Removes a value from the collection property. Returns true if the collection changed.
    */
   public boolean removePropertyValueFromCollection(String propertyName, Object value)
   {
      boolean changed = getCollection(propertyName).remove(value);
      if (changed)
      {
         firePropertyEvent(propertyName);
      }
      return changed;
   }

   /**
    * Empties the collection property. Returns true if it held anything.
    */
   public boolean clearPropertyValueCollection(String propertyName)
   {
      Collection collection = getCollection(propertyName);
      if (collection.isEmpty())
      {
         return false;
      }
      collection.clear();
      firePropertyEvent(propertyName);
      return true;
   }

   // =====================================================================
   //                         Maps
   // =====================================================================

   /**
    * Returns the map property, creating an empty one if it is null.
    */
   private Map getMap(String propertyName)
   {
      Map map = (Map) getPropertyValue(propertyName);
      if (map == null)
      {
         map = new HashMap();
         writePropertyValue(propertyName, map);
      }
      return map;
   }

   /**
    * Puts a value under the key into the map property and returns the previous value.
    */
   public Object putPropertyValueToMap(String propertyName, Object value, Object key)
   {
      // Note the (value, key) order, the reverse of Map.put. The event fires even when the same
      // value was already there.
      Object previous = getMap(propertyName).put(key, value);
      firePropertyEvent(propertyName);
      return previous;
   }

   /**
    * Removes the key from the map property and returns its value.
    */
   public Object removePropertyValueFromMap(String propertyName, Object key)
   {
      Map map = getMap(propertyName);
      // Checked before removing, since remove returns null both for a missing key and for a key
      // mapped to null.
      boolean present = map.containsKey(key);
      Object removed = map.remove(key);
      if (present)
      {
         firePropertyEvent(propertyName);
      }
      return removed;
   }

   /**
    * Empties the map property. Returns true if it held anything.
    */
   public boolean clearPropertyValueMap(String propertyName)
   {
      Map map = getMap(propertyName);
      if (map.isEmpty())
      {
         return false;
      }
      map.clear();
      firePropertyEvent(propertyName);
      return true;
   }
}
