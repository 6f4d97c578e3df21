package com.eldatra.common.persistence2;

import com.eldatra.common.data.hierarchy.HierarchicalId;
import com.eldatra.common.data.mvc.Key;
import com.eldatra.common.error.FetchRuntimeException;
import com.eldatra.common.persistence2.export.ExportResult;
import com.eldatra.common.util.javax.Files;
import com.eldatra.common.util.javax.reflection.ReflectionUtils;
import com.eldatra.other.dom.NodePrinter;
import com.eldatra.other.dom.Nodes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Keeps persistent objects in files under named mount points.
 * <p>
 * The path of a key is the path of its mount point (or of its owner's key) plus its relative key;
 * a key with neither is a path as is. An object is stored:
 * <ul>
 * <li>by its class, when the class has a static newInstance(Key, FileInfo, byte[]): the
 * persistence hands it the file entry and the file's bytes (null for a folder). Such objects are
 * saved only if they have getPersistentDataNonXml(): its bytes are the file (null: a folder).</li>
 * <li>otherwise as XML of its properties (its "m_" fields): in the folder of its path, in the file
 * named after its class ("feed.xml" for a Feed); or, when the last part of the path starts with
 * "_" (such as a repository's "_schedule"), in that file itself.</li>
 * </ul>
 * In the XML, owned objects are written inside their owner; objects stored by themselves are
 * written as their keys and loaded on first use.
 */
public class FileSystemPersistenceManager
{
   /**
    * There is one manager per class loader, and all mount points and cached entries are shared
    * through it.
    */
   private static final FileSystemPersistenceManager s_current = new FileSystemPersistenceManager();

   /** The mount points by name. */
   private final Map m_mountPoints = new LinkedHashMap();

   /** The cached file entries by real path. */
   private final Map m_fileInfoCache = new HashMap();

   private FileSystemPersistenceManager()
   {
   }

   public static FileSystemPersistenceManager getCurrent()
   {
      return s_current;
   }

   // =====================================================================
   //                         Mount points and paths
   // =====================================================================

   public synchronized void addMountPoint(MountPoint mountPoint)
   {
      // A mount point whose name is already taken replaces the earlier one.
      m_mountPoints.put(mountPoint.getName(), mountPoint);
   }

   public synchronized void removeMountPoint(String name)
   {
      m_mountPoints.remove(name);
   }

   public synchronized MountPoint getMountPoint(String name)
   {
      return (MountPoint) m_mountPoints.get(name);
   }

   /**
    * Returns the real path of the file or folder of the absolute key.
    */
   public String getKeyAsRealFilePath(Key absoluteKey)
   {
      String relativePath = absoluteKey.toStringRelativeOnly();
      if (absoluteKey.getOwnerKey() != null)
      {
         // The owner's real path comes first. For example, mount point "repo" at /data/repo, owner
         // "agents/a1" and key "_schedule" give /data/repo/agents/a1/_schedule.
         return joinPath(getKeyAsRealFilePath(absoluteKey.getOwnerKey()), relativePath);
      }
      String mountPointName = absoluteKey.getMountPointName();
      if (mountPointName == null)
      {
         // A key with neither an owner nor a mount point is its relative string used as a path, as
         // given.
         return relativePath;
      }
      MountPoint mountPoint = getMountPoint(mountPointName);
      if (mountPoint == null)
      {
         throw new FetchRuntimeException("Unknown mount point: '" + mountPointName + "'.");
      }
      return joinPath(mountPoint.getPath(), relativePath);
   }

   /**
    * Builds the absolute key of an object from the real path of its folder: rooted at the mount
    * point whose folder holds the path (compared without case), else the path itself.
    */
   public static Key TEMPbuildKeyFromDirectoryPath(Class objectClass, String directoryPath)
   {
      // Backslashes become slashes, so Windows paths compare with the canonical roots below.
      String path = directoryPath.replace('\\', '/');
      MountPoint found = null;
      String foundRoot = null;
      for (Iterator i = getCurrent().getMountPoints().iterator(); i.hasNext();)
      {
         MountPoint mountPoint = (MountPoint) i.next();
         String root;
         try
         {
            // Only the mount point path is made canonical. The given path is compared as it
            // stands.
            root = new File(mountPoint.getPath()).getCanonicalPath().replace('\\', '/');
         }
         catch (IOException e)
         {
            throw new FetchRuntimeException(e);
         }
         // The "/" after the root keeps /data/repo2 from matching the root /data/repo.
         boolean holds = path.equalsIgnoreCase(root)
            || path.toLowerCase().startsWith(root.toLowerCase() + "/");
         // The longest root wins. With roots /data and /data/repo, the path /data/repo/a belongs
         // to the second.
         if (holds && (foundRoot == null || root.length() > foundRoot.length()))
         {
            found = mountPoint;
            foundRoot = root;
         }
      }
      if (found == null)
      {
         // The key keeps directoryPath as given, backslashes included.
         return Key.newInstance(objectClass, directoryPath);
      }
      // For example, root /data/repo and path /data/repo/agents/a1 give "agents/a1". A path equal
      // to the root gives "".
      String relativePath = path.substring(foundRoot.length());
      if (relativePath.startsWith("/"))
      {
         relativePath = relativePath.substring(1);
      }
      return Key.newInstance(objectClass, found.getName(), null, relativePath);
   }

   private synchronized List getMountPoints()
   {
      // The copy lets callers iterate outside the lock.
      return new ArrayList(m_mountPoints.values());
   }

   private static String joinPath(String base, String relativePath)
   {
      // An empty relative path gives the base itself, with no trailing slash.
      return (relativePath.length() == 0) ? base : base + "/" + relativePath;
   }

   /**
    * Turns a Key's path-like string into a real path: a first part that names a mount point is
    * replaced by the mount point's path.
    */
   private String pathLikeToRealPath(String pathLike)
   {
      // Only the first part can name a mount point. With "repo" at /data/repo, "repo/agents/a1"
      // gives /data/repo/agents/a1.
      int slash = pathLike.indexOf('/');
      String first = (slash < 0) ? pathLike : pathLike.substring(0, slash);
      MountPoint mountPoint = getMountPoint(first);
      if (mountPoint == null)
      {
         return pathLike;
      }
      return mountPoint.getPath() + pathLike.substring(first.length());
   }

   // =====================================================================
   //                         File entries
   // =====================================================================

   /**
    * Returns the entry of the file or folder of the absolute key, or null if there is none.
    */
   public FileInfo getFileInfo(Key absoluteKey)
   {
      return getFileInfo(getKeyAsRealFilePath(absoluteKey));
   }

   /**
    * Returns the cached entry of the real path, or null if nothing is there.
    */
   synchronized FileInfo getFileInfo(String realPath)
   {
      // The path is normalized through File, so that equal paths written differently share one
      // cache key.
      String path = new File(realPath).getPath();
      FileInfo fileInfo = (FileInfo) m_fileInfoCache.get(path);
      if (fileInfo == null)
      {
         File file = new File(path);
         // Missing paths are not cached, so a file created later is found on the next call.
         if (!file.exists())
         {
            return null;
         }
         fileInfo = new FileInfo(file);
         m_fileInfoCache.put(path, fileInfo);
      }
      return fileInfo;
   }

   synchronized void clearFileInfoCache()
   {
      m_fileInfoCache.clear();
   }

   /**
    * Forgets the entries of the path and below it, and the entry of its folder, whose list of
    * children may have changed.
    */
   synchronized void clearFileInfoCache(String pathLike)
   {
      File file = new File(pathLikeToRealPath(pathLike));
      String path = file.getPath();
      for (Iterator i = m_fileInfoCache.keySet().iterator(); i.hasNext();)
      {
         String cachedPath = (String) i.next();
         // The separator suffix keeps a sibling such as ".../a1x" from matching ".../a1".
         if (cachedPath.equals(path) || cachedPath.startsWith(path + File.separator))
         {
            i.remove();
         }
      }
      if (file.getParentFile() != null)
      {
         // The folder is dropped too, because its cached child names may be stale.
         m_fileInfoCache.remove(file.getParentFile().getPath());
      }
   }

   // =====================================================================
   //                         Load, save, delete
   // =====================================================================

   /**
    * Loads the object of the absolute key (the owner is loaded first if not given) and caches
    * it; returns null if its file or folder does not exist.
    */
   PersistentObject loadObject(Key absoluteKey, PersistentObject owner)
   {
      if (owner == null && absoluteKey.getOwnerKey() != null)
      {
         // When the owner key loads nothing, this object is not loaded either.
         owner = Persistence.load(absoluteKey.getOwnerKey());
         if (owner == null)
         {
            return null;
         }
      }
      boolean rooted = absoluteKey.getOwnerKey() != null || absoluteKey.getMountPointName() != null;
      FileInfo fileInfo = getFileInfo(getKeyAsRealFilePath(absoluteKey));
      // A rooted key without a file gives null. A plain path with no file still builds an object
      // below, with a null FileInfo.
      if (fileInfo == null && rooted)
      {
         return null;
      }
      Class objectClass = absoluteKey.getObjectClass();
      Method factory = getNewInstanceMethod(objectClass);
      PersistentObject object;
      if (factory != null || fileInfo == null)
      {
         // Folders and missing files pass null bytes.
         byte[] data = (fileInfo != null && !fileInfo.isFolder()) ? readFile(fileInfo.getFile()) : null;
         object = (factory != null)
            ? (PersistentObject) invoke(factory, null, new Object[] { absoluteKey, fileInfo, data })
            : (PersistentObject) newObject(objectClass, false);
         attach(object, owner, absoluteKey);
      }
      else
      {
         // The object is built through the (short, short) constructor if the class has one.
         object = (PersistentObject) newObject(objectClass, true);
         // The object is attached and cached before its properties are read. The catch below
         // unloads it again, so a half-read object does not stay cached.
         attach(object, owner, absoluteKey);
         try
         {
            File dataFile = getDataFile(absoluteKey, fileInfo.getFile());
            // A folder without the data file gives an object with none of its properties set. It
            // is still initialized.
            if (dataFile.isFile())
            {
               readProperties(object, Nodes.parse(dataFile).getDocumentElement(), fileInfo);
            }
            object.initializeLoad();
         }
         catch (RuntimeException e)
         {
            Persistence.unload(absoluteKey, false);
            throw e;
         }
      }
      // For a plain path with no file, postLoad gets null.
      object.postLoad(fileInfo);
      return object;
   }

   private static void attach(PersistentObject object, PersistentObject owner, Key absoluteKey)
   {
      object.setOwner(owner);
      object.setRelativeKey(absoluteKey.getRelativeKey());
      Persistence.cache(absoluteKey, object);
   }

   /**
    * Writes the object under its absolute key and caches it.
    */
   void saveObject(PersistentObject object)
   {
      Key absoluteKey = object.getAbsoluteKey();
      if (absoluteKey == null)
      {
         throw new FetchRuntimeException("Cannot save an object that has no key: " + object.getClass().getName());
      }
      File file = new File(getKeyAsRealFilePath(absoluteKey));
      Method nonXml = getNonXmlMethod(object.getClass());
      // A class with both getPersistentDataNonXml and newInstance is saved through its bytes.
      if (nonXml != null)
      {
         byte[] data = (byte[]) invoke(nonXml, object, new Object[0]);
         if (data == null)
         {
            // Null bytes stand for a folder.
            file.mkdirs();
         }
         else
         {
            writeFile(file, data);
         }
      }
      else if (getNewInstanceMethod(object.getClass()) != null)
      {
         throw new FetchRuntimeException("Cannot save " + absoluteKey.toDisplayString()
            + ": its class builds it from its files.");
      }
      else
      {
         Document document = Nodes.newDocument();
         document.appendChild(writeObject(document, getXmlName(object.getClass()), object));
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         NodePrinter.print(bytes, document, "UTF-8", false, true);
         // The XML goes to the "_" file itself or to the class-named file in the folder. See
         // getDataFile.
         writeFile(getDataFile(absoluteKey, file), bytes.toByteArray());
      }
      Persistence.cache(absoluteKey, object);
      // The entries of the path are dropped after writing, because it may now exist or hold new
      // children.
      clearFileInfoCache(absoluteKey.toPathLikeString());
      // Ancestors are dropped because mkdirs may have created them.
      forgetFolderEntries(file.getParentFile());
   }

   /**
    * Forgets the cached entries of the folder and its ancestors, whose children may have been
    * created.
    */
   private synchronized void forgetFolderEntries(File folder)
   {
      for (File f = folder; f != null; f = f.getParentFile())
      {
         m_fileInfoCache.remove(f.getPath());
      }
   }

   /**
    * Deletes the file or folder of the object and unloads it.
    */
   void deleteObject(PersistentObject object)
   {
      Key absoluteKey = object.getAbsoluteKey();
      // The whole tree under the path is deleted before the object is unloaded.
      deleteTree(new File(getKeyAsRealFilePath(absoluteKey)));
      Persistence.unload(absoluteKey, true);
   }

   /**
    * Returns the file that holds the XML of the object of the key, whose path is the given file.
    */
   private static File getDataFile(Key absoluteKey, File file)
   {
      // For example, ".../a1/_schedule" is its own data file. A Feed at ".../feeds/f1" uses
      // ".../feeds/f1/feed.xml".
      if (file.getName().startsWith("_"))
      {
         return file;
      }
      return new File(file, getXmlName(absoluteKey.getObjectClass()) + ".xml");
   }

   /**
    * Returns the class's simple name with a lower-case first letter, such as "feed".
    */
   private static String getXmlName(Class objectClass)
   {
      // A nested class keeps its "$". For example, pkg.Outer$Inner gives "outer$Inner".
      String name = objectClass.getName().substring(objectClass.getName().lastIndexOf('.') + 1);
      return Character.toLowerCase(name.charAt(0)) + name.substring(1);
   }

   // =====================================================================
   //                         XML of properties
   // =====================================================================

   /**
    * Writes the object as an element holding one element a property.
    */
   private Element writeObject(Document document, String elementName, PersistentObject object)
   {
      Element element = document.createElement(elementName);
      element.setAttribute("class", object.getClass().getName());
      for (Iterator i = getPropertyNames(object.getClass()).iterator(); i.hasNext();)
      {
         String propertyName = (String) i.next();
         // A reference that has not been loaded is written as its key, without loading it.
         Object reference = object.getPersistentState().getReference(propertyName);
         if (reference != null)
         {
            element.appendChild(writeReference(document, propertyName, reference));
         }
         else
         {
            element.appendChild(writeValue(document, propertyName, object.readStoredValue(propertyName), object));
         }
      }
      return element;
   }

   /**
    * Returns the names of the properties stored for the class: its "m_" fields (not static, not
    * transient) below PersistentObject, without the prefix.
    */
   private static List getPropertyNames(Class objectClass)
   {
      List names = new ArrayList();
      // objectClass must extend PersistentObject, or the loop runs past Object and throws.
      for (Class cls = objectClass; cls != PersistentObject.class; cls = cls.getSuperclass())
      {
         Field[] fields = cls.getDeclaredFields();
         List classNames = new ArrayList();
         for (int i = 0; i < fields.length; i++)
         {
            int modifiers = fields[i].getModifiers();
            if (fields[i].getName().startsWith("m_") && !Modifier.isStatic(modifiers)
               && !Modifier.isTransient(modifiers))
            {
               // For example, m_title is stored as "title".
               classNames.add(fields[i].getName().substring(2));
            }
         }
         // Superclass fields are prepended, so base-class properties come first. Within one class,
         // reflection gives no fixed field order.
         names.addAll(0, classNames);
      }
      return names;
   }

   /**
    * Writes a reference not loaded yet: a Key, or a List of Keys.
    */
   private Element writeReference(Document document, String elementName, Object reference)
   {
      if (reference instanceof Key)
      {
         Key key = (Key) reference;
         // A rooted key is stored as a reference. Any other key is a part, relative to the holder.
         boolean rooted = key.getOwnerKey() != null || key.getMountPointName() != null;
         return writeKey(document, elementName, key, rooted ? "reference" : "part");
      }
      // Any reference that is not a Key must be a List of Keys, or a ClassCastException follows.
      Element element = document.createElement(elementName);
      element.setAttribute("type", "collection");
      element.setAttribute("class", ArrayList.class.getName());
      for (Iterator i = ((List) reference).iterator(); i.hasNext();)
      {
         element.appendChild(writeReference(document, "item", i.next()));
      }
      return element;
   }

   /**
    * Writes a key: its class, mount point and relative part as attributes, its owner key as a
    * child element "owner".
    */
   private Element writeKey(Document document, String elementName, Key key, String type)
   {
      Element element = document.createElement(elementName);
      if (type != null)
      {
         element.setAttribute("type", type);
      }
      element.setAttribute("class", key.getObjectClass().getName());
      // An owned key takes its mount point from the nested owner element, so only an unowned key
      // gets the attribute.
      if (key.getOwnerKey() == null && key.getMountPointName() != null)
      {
         element.setAttribute("mountPoint", key.getMountPointName());
      }
      element.setAttribute("key", key.toStringRelativeOnly());
      if (key.getOwnerKey() != null)
      {
         element.appendChild(writeKey(document, "owner", key.getOwnerKey(), null));
      }
      return element;
   }

   private Key readKey(Element element)
   {
      Key ownerKey = null;
      Element ownerElement = (Element) Nodes.getChildNode(element, "owner");
      if (ownerElement != null)
      {
         ownerKey = readKey(ownerElement);
      }
      // getAttribute gives "" for a missing attribute, so the check keeps the absence as null.
      String mountPointName = element.hasAttribute("mountPoint") ? element.getAttribute("mountPoint") : null;
      return Key.newInstance(classForName(element.getAttribute("class")), mountPointName, ownerKey,
         element.getAttribute("key"));
   }

   /**
    * Writes a value with its type: null, string, value (a boxed primitive), enum, id (a
    * HierarchicalId), collection, map (String keys, in attribute mapKey), object (an owned
    * PersistentObject, inline), part (an owned PersistentObject kept in its own file below the
    * holder), reference (any other PersistentObject, as its absolute key) or bean (any other
    * object, by its fields).
    */
   private Element writeValue(Document document, String elementName, Object value, PersistentObject holder)
   {
      if (value instanceof PersistentObject)
      {
         // Persistent objects are written as parts, references or inline objects depending on
         // ownership. See writePersistentObject.
         return writePersistentObject(document, elementName, (PersistentObject) value, holder);
      }
      Element element = document.createElement(elementName);
      if (value == null)
      {
         element.setAttribute("type", "null");
      }
      else if (value instanceof String)
      {
         element.setAttribute("type", "string");
         element.appendChild(document.createTextNode((String) value));
      }
      else if (value instanceof Number || value instanceof Boolean)
      {
         element.setAttribute("type", "value");
         element.setAttribute("class", value.getClass().getName());
         // The text is read back through valueOf(String) of the same class. For example, Integer
         // 42 is written as "42".
         element.appendChild(document.createTextNode(value.toString()));
      }
      else if (value instanceof Enum)
      {
         element.setAttribute("type", "enum");
         // getDeclaringClass names the enum even for a constant with a body, whose own class is
         // anonymous.
         element.setAttribute("class", ((Enum) value).getDeclaringClass().getName());
         element.appendChild(document.createTextNode(((Enum) value).name()));
      }
      else if (value instanceof HierarchicalId)
      {
         element.setAttribute("type", "id");
         element.appendChild(document.createTextNode(value.toString()));
      }
      else if (value instanceof Collection)
      {
         element.setAttribute("type", "collection");
         // The class is kept only if it has a public constructor without parameters. Otherwise a
         // Set becomes a HashSet and any other collection an ArrayList.
         Class defaultClass = (value instanceof Set) ? HashSet.class : ArrayList.class;
         element.setAttribute("class", getInstantiableClassName(value, defaultClass));
         for (Iterator i = ((Collection) value).iterator(); i.hasNext();)
         {
            element.appendChild(writeValue(document, "item", i.next(), holder));
         }
      }
      else if (value instanceof Map)
      {
         element.setAttribute("type", "map");
         element.setAttribute("class", getInstantiableClassName(value, HashMap.class));
         for (Iterator i = ((Map) value).entrySet().iterator(); i.hasNext();)
         {
            Map.Entry entry = (Map.Entry) i.next();
            // Keys must be Strings because they are stored in an attribute.
            if (!(entry.getKey() instanceof String))
            {
               throw new FetchRuntimeException("Cannot store map property '" + elementName
                  + "': its keys are not Strings.");
            }
            Element entryElement = writeValue(document, "entry", entry.getValue(), holder);
            // A null value is written as type "null" with its mapKey.
            entryElement.setAttribute("mapKey", (String) entry.getKey());
            element.appendChild(entryElement);
         }
      }
      else
      {
         element.setAttribute("type", "bean");
         element.setAttribute("class", value.getClass().getName());
         // Private fields are included. Each field becomes an element named after it.
         for (Iterator i = getBeanFields(value.getClass()).iterator(); i.hasNext();)
         {
            Field field = (Field) i.next();
            element.appendChild(writeValue(document, field.getName(), getFieldValue(field, value), holder));
         }
      }
      return element;
   }

   private Element writePersistentObject(Document document, String elementName, PersistentObject value,
      PersistentObject holder)
   {
      // A value without an owner is taken to belong to the holder.
      boolean ownedByHolder = value.getOwner() == null || value.getOwner() == holder;
      if (ownedByHolder && getNonXmlMethod(value.getClass()) != null)
      {
         // The owner is set before saving, so the part's key lies below the holder. Writing the
         // holder therefore saves the part's own file.
         value.setOwner(holder);
         value.saveOrUpdate();
         return writeKey(document, elementName, value.getRelativeKey(), "part");
      }
      Key relativeKey = value.getRelativeKey();
      // An object is written as a reference when it belongs to another object, when its class
      // builds it from files, or when its key has a mount point.
      if (!ownedByHolder || getNewInstanceMethod(value.getClass()) != null
         || (relativeKey != null && relativeKey.getMountPointName() != null))
      {
         return writeKey(document, elementName, value.getAbsoluteKey(), "reference");
      }
      Element element = writeObject(document, elementName, value);
      element.setAttribute("type", "object");
      if (relativeKey != null)
      {
         // The relative key is kept, so reading restores it.
         element.setAttribute("key", relativeKey.toStringRelativeOnly());
      }
      return element;
   }

   /**
    * Sets the properties of the object from the child elements of the element. References to
    * objects stored by themselves are registered, to be loaded on first use.
    */
   private void readProperties(PersistentObject object, Element element, FileInfo fileInfo)
   {
      for (Iterator i = Nodes.getChildElementsAsList(element).iterator(); i.hasNext();)
      {
         Element child = (Element) i.next();
         String propertyName = child.getTagName();
         Object reference = readLazyReference(child);
         if (reference instanceof Key)
         {
            // Lazy references are registered without setting the property now.
            object.putPersistenceObjectReferenceMap(propertyName, (Key) reference);
         }
         else if (reference != null)
         {
            object.putPersistenceObjectReferenceMap(propertyName, (List) reference);
         }
         else
         {
            setProperty(object, propertyName, readValue(child, object, fileInfo));
         }
      }
   }

   /**
    * Returns the Key (or List of Keys) of an element to be loaded on first use: a part, or a
    * reference with a mount point or owner; null if the element is something else.
    */
   private Object readLazyReference(Element element)
   {
      String type = element.getAttribute("type");
      if (type.equals("part"))
      {
         return readKey(element);
      }
      if (type.equals("reference"))
      {
         Key key = readKey(element);
         // A reference with neither a mount point nor an owner is not lazy. readValue loads it at
         // once.
         return (key.getOwnerKey() != null || key.getMountPointName() != null) ? key : null;
      }
      if (type.equals("collection"))
      {
         List items = Nodes.getChildElementsAsList(element);
         List keys = new ArrayList();
         for (Iterator i = items.iterator(); i.hasNext();)
         {
            Object key = readLazyReference((Element) i.next());
            if (!(key instanceof Key))
            {
               // If any item is not a lazy key, the whole collection is read at once.
               return null;
            }
            keys.add(key);
         }
         // An empty collection is read as an empty value, not registered.
         return items.isEmpty() ? null : keys;
      }
      return null;
   }

   /**
    * Sets a property through its setXxxPERSISTENCE method if the class has one, else directly.
    */
   private static void setProperty(PersistentObject object, String propertyName, Object value)
   {
      // For example, "title" gives setTitlePERSISTENCE.
      String setterName = "set" + Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1)
         + "PERSISTENCE";
      Method[] methods = object.getClass().getMethods();
      for (int i = 0; i < methods.length; i++)
      {
         Class[] parameterTypes = methods[i].getParameterTypes();
         if (methods[i].getName().equals(setterName) && parameterTypes.length == 1
            && (value == null || parameterTypes[0].isInstance(value)))
         {
            invoke(methods[i], object, new Object[] { value });
            return;
         }
      }
      object.writeStoredValue(propertyName, value);
   }

   private Object readValue(Element element, PersistentObject holder, FileInfo fileInfo)
   {
      String type = element.getAttribute("type");
      // The text content is read for every type but used only by the simple ones.
      String text = element.getTextContent();
      if (type.equals("null"))
      {
         return null;
      }
      if (type.equals("string"))
      {
         return text;
      }
      if (type.equals("value"))
      {
         Class valueClass = classForName(element.getAttribute("class"));
         // The class must have a static valueOf(String), as Integer and Boolean do.
         Method valueOf = ReflectionUtils.getMethod(valueClass, "valueOf", new Class[] { String.class }, true);
         return invoke(valueOf, null, new Object[] { text });
      }
      if (type.equals("enum"))
      {
         // The text must name a constant exactly, or Enum.valueOf throws IllegalArgumentException.
         return Enum.valueOf(classForName(element.getAttribute("class")), text);
      }
      if (type.equals("id"))
      {
         return HierarchicalId.newInstance(text);
      }
      if (type.equals("part"))
      {
         // A part's key is relative to its holder.
         return Persistence.load(holder, readKey(element));
      }
      if (type.equals("reference"))
      {
         return Persistence.load(readKey(element));
      }
      if (type.equals("object"))
      {
         PersistentObject object = (PersistentObject) newObject(classForName(element.getAttribute("class")), true);
         object.setOwner(holder);
         if (element.hasAttribute("key"))
         {
            object.setRelativeKey(Key.newInstance(object.getClass(), element.getAttribute("key")));
         }
         readProperties(object, element, fileInfo);
         // Same order as loadObject: properties first, then initializeLoad, then postLoad.
         object.initializeLoad();
         object.postLoad(fileInfo);
         return object;
      }
      // This handles collections, maps and beans, built through the no-parameter constructor of
      // the named class.
      Object value = newObject(classForName(element.getAttribute("class")), false);
      for (Iterator i = Nodes.getChildElementsAsList(element).iterator(); i.hasNext();)
      {
         Element child = (Element) i.next();
         if (type.equals("collection"))
         {
            ((Collection) value).add(readValue(child, holder, fileInfo));
         }
         else if (type.equals("map"))
         {
            ((Map) value).put(child.getAttribute("mapKey"), readValue(child, holder, fileInfo));
         }
         else
         {
            // A field missing from the class throws.
            Field field = getBeanField(value.getClass(), child.getTagName());
            setFieldValue(field, value, readValue(child, holder, fileInfo));
         }
      }
      return value;
   }

   // =====================================================================
   //                         Export
   // =====================================================================

   /**
    * Writes the files of the objects of the keys as a zip archive to the stream, which is then
    * closed. Entry names are the objects' paths below their mount points. An object stored by
    * its class as a folder (such as an agent) gives the whole folder; an object stored as XML
    * gives its XML file, its "_" files and the files of its parts; a Folder gives its folder
    * entry; a file gives the file.
    */
   public ExportResult exportObjects(List absoluteKeys, OutputStream outputStream)
   {
      ZipOutputStream zip = new ZipOutputStream(outputStream);
      // Entry names are shared across all keys, so a file that several objects reach is added only
      // once.
      Set entryNames = new HashSet();
      try
      {
         for (Iterator i = absoluteKeys.iterator(); i.hasNext();)
         {
            Key key = (Key) i.next();
            File file = new File(getKeyAsRealFilePath(key));
            if (!file.exists())
            {
               // One missing object stops the whole export.
               throw new FetchRuntimeException("Cannot export " + key.toDisplayString() + ": it does not exist.");
            }
            String entryName = getEntryName(key);
            Class objectClass = key.getObjectClass();
            // Files, and objects that their class builds from files without
            // getPersistentDataNonXml, are exported whole.
            if (file.isFile() || (getNewInstanceMethod(objectClass) != null && getNonXmlMethod(objectClass) == null))
            {
               addToZip(zip, entryNames, entryName, file);
               continue;
            }
            addFolderEntry(zip, entryNames, entryName);
            // An object saved through getPersistentDataNonXml as a folder gives only its folder
            // entry.
            if (getNonXmlMethod(objectClass) == null)
            {
               exportXmlObjectFiles(zip, entryNames, entryName, getDataFile(key, file), file);
            }
         }
         zip.close();
      }
      catch (IOException e)
      {
         throw new FetchRuntimeException("Cannot export the objects.", e);
      }
      // The count includes folder entries.
      return new ExportResult(absoluteKeys, entryNames.size());
   }

   /**
    * Adds the XML file of an object stored in a folder, the folder's "_" files and the files of
    * the parts the XML names.
    */
   private void exportXmlObjectFiles(ZipOutputStream zip, Set entryNames, String entryName, File dataFile,
      File folder) throws IOException
   {
      // An empty entry name, a mount point root, puts the files at the top of the archive.
      String prefix = (entryName.length() == 0) ? "" : entryName + "/";
      if (dataFile.isFile())
      {
         addToZip(zip, entryNames, prefix + dataFile.getName(), dataFile);
         // Every element at any depth is searched for part keys.
         NodeList elements = Nodes.parse(dataFile).getElementsByTagName("*");
         for (int i = 0; i < elements.getLength(); i++)
         {
            Element element = (Element) elements.item(i);
            String partPath = element.getAttribute("key");
            File partFile = new File(folder, partPath);
            // Parts with an empty key, or with no file on disk, are skipped.
            if (element.getAttribute("type").equals("part") && partPath.length() > 0 && partFile.exists())
            {
               addToZip(zip, entryNames, prefix + partPath, partFile);
            }
         }
      }
      String[] names = folder.list();
      for (int i = 0; i < names.length; i++)
      {
         if (names[i].startsWith("_"))
         {
            // A "_" folder is added with everything it holds.
            addToZip(zip, entryNames, prefix + names[i], new File(folder, names[i]));
         }
      }
   }

   /**
    * Returns the path of the key below its mount point.
    */
   private static String getEntryName(Key key)
   {
      String path = key.toPathLikeString();
      String mountPointName = key.getMountPointName();
      if (mountPointName != null && path.startsWith(mountPointName))
      {
         // For example, "repo/agents/a1" with mount point "repo" gives "agents/a1".
         path = path.substring(mountPointName.length());
      }
      // All leading slashes are removed.
      while (path.startsWith("/"))
      {
         path = path.substring(1);
      }
      return path;
   }

   /**
    * Adds the file, or the folder with all it holds.
    */
   private static void addToZip(ZipOutputStream zip, Set entryNames, String entryName, File file)
      throws IOException
   {
      if (file.isDirectory())
      {
         addFolderEntry(zip, entryNames, entryName);
         String[] names = file.list();
         // The sorting keeps archive order the same from run to run.
         Arrays.sort(names);
         for (int i = 0; i < names.length; i++)
         {
            addToZip(zip, entryNames, entryName + "/" + names[i], new File(file, names[i]));
         }
      }
      else if (entryNames.add(entryName))
      {
         zip.putNextEntry(new ZipEntry(entryName));
         zip.write(readFile(file));
         zip.closeEntry();
      }
   }

   private static void addFolderEntry(ZipOutputStream zip, Set entryNames, String entryName)
      throws IOException
   {
      // The trailing "/" marks a zip folder entry. An empty name gives no entry.
      if (entryName.length() > 0 && entryNames.add(entryName + "/"))
      {
         zip.putNextEntry(new ZipEntry(entryName + "/"));
         zip.closeEntry();
      }
   }

   // =====================================================================
   //                         Reflection
   // =====================================================================

   /**
    * Returns the class's static newInstance(Key, FileInfo, byte[]), or null.
    */
   private static Method getNewInstanceMethod(Class objectClass)
   {
      Method method = ReflectionUtils.getMethod(objectClass, "newInstance", new Class[] { Key.class, FileInfo.class, byte[].class }, true);
      // A newInstance that is not static is ignored.
      return (method != null && Modifier.isStatic(method.getModifiers())) ? method : null;
   }

   private static Method getNonXmlMethod(Class objectClass)
   {
      return ReflectionUtils.getMethod(objectClass, "getPersistentDataNonXml", new Class[0], true);
   }

   private static Object invoke(Method method, Object target, Object[] arguments)
   {
      try
      {
         return method.invoke(target, arguments);
      }
      catch (InvocationTargetException e)
      {
         // The method's own runtime exception reaches callers unwrapped. Checked causes are
         // wrapped.
         if (e.getCause() instanceof RuntimeException)
         {
            throw (RuntimeException) e.getCause();
         }
         throw new FetchRuntimeException(e.getCause());
      }
      catch (IllegalAccessException e)
      {
         throw new FetchRuntimeException(e);
      }
   }

   /**
    * Builds an instance through the (short, short) constructor if asked and there is one, else
    * through the constructor without parameters.
    */
   private static Object newObject(Class cls, boolean forLoad)
   {
      try
      {
         Constructor constructor = null;
         if (forLoad)
         {
            try
            {
               constructor = cls.getDeclaredConstructor(new Class[] { Short.TYPE, Short.TYPE });
            }
            catch (NoSuchMethodException e)
            {
               // use the constructor without parameters
            }
         }
         if (constructor == null)
         {
            constructor = cls.getDeclaredConstructor(new Class[0]);
         }
         // This lets private constructors be used.
         constructor.setAccessible(true);
         return (constructor.getParameterTypes().length == 2)
            ? constructor.newInstance(new Object[] { Short.valueOf((short) 0), Short.valueOf((short) 0) })
            : constructor.newInstance(new Object[0]);
      }
      catch (InvocationTargetException e)
      {
         if (e.getCause() instanceof RuntimeException)
         {
            throw (RuntimeException) e.getCause();
         }
         throw new FetchRuntimeException(e.getCause());
      }
      catch (Exception e)
      {
         throw new FetchRuntimeException("Cannot build an instance of " + cls.getName(), e);
      }
   }

   private static Class classForName(String name)
   {
      try
      {
         // Class.forName uses this class's loader, whereas ObjectFactory uses the loader of the
         // described class.
         return Class.forName(name);
      }
      catch (ClassNotFoundException e)
      {
         throw new FetchRuntimeException(e);
      }
   }

   /**
    * Returns the class name of the value if the class can be built without parameters, else the
    * name of the default class.
    */
   private static String getInstantiableClassName(Object value, Class defaultClass)
   {
      try
      {
         // Only a public constructor counts here.
         value.getClass().getConstructor(new Class[0]);
         return value.getClass().getName();
      }
      catch (NoSuchMethodException e)
      {
         return defaultClass.getName();
      }
   }

   /**
    * Returns the fields (not static, not transient) of the class and its superclasses.
    */
   private static List getBeanFields(Class cls)
   {
      List fields = new ArrayList();
      // Subclass fields come first, so getBeanField finds a subclass field before a superclass
      // field of the same name.
      for (Class c = cls; c != Object.class; c = c.getSuperclass())
      {
         Field[] declared = c.getDeclaredFields();
         for (int i = 0; i < declared.length; i++)
         {
            int modifiers = declared[i].getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers))
            {
               declared[i].setAccessible(true);
               fields.add(declared[i]);
            }
         }
      }
      return fields;
   }

   private static Field getBeanField(Class cls, String name)
   {
      for (Iterator i = getBeanFields(cls).iterator(); i.hasNext();)
      {
         Field field = (Field) i.next();
         if (field.getName().equals(name))
         {
            return field;
         }
      }
      throw new FetchRuntimeException("No field '" + name + "' in " + cls.getName());
   }

   private static Object getFieldValue(Field field, Object target)
   {
      try
      {
         return field.get(target);
      }
      catch (IllegalAccessException e)
      {
         throw new FetchRuntimeException(e);
      }
   }

   private static void setFieldValue(Field field, Object target, Object value)
   {
      try
      {
         field.set(target, value);
      }
      catch (IllegalAccessException e)
      {
         throw new FetchRuntimeException(e);
      }
   }

   // =====================================================================
   //                         Files and XML
   // =====================================================================

   private static byte[] readFile(File file)
   {
      try
      {
         return Files.contentsAsByteArray(file);
      }
      catch (IOException e)
      {
         throw new FetchRuntimeException("Cannot read " + file, e);
      }
   }

   private static void writeFile(File file, byte[] data)
   {
      // Missing parent folders are created first.
      file.getParentFile().mkdirs();
      Files.replaceContents(file, data);
   }

   private static void deleteTree(File file)
   {
      Files.deleteFiles(file.getPath(), true, true);
      file.delete();
   }
}
