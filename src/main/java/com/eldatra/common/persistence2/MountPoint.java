package com.eldatra.common.persistence2;

/**
 * A named root folder of the file system persistence, such as "$Data" on "/srv/data". Keys name
 * the mount point at their root; FileSystemPersistenceManager maps the name to the path.
 */
public class MountPoint
{
   /** The name keys use, such as "$Data". */
   private final String m_name;

   /** The real path of the root folder. */
   private final String m_path;

   /**
    * Callers go through getInstance rather than this constructor.
    */
   private MountPoint(String name, String path)
   {
      m_name = name;
      m_path = path;
   }

   /**
    * Returns the mount point of the given name on the given root folder.
    */
   public static MountPoint getInstance(String name, String path)
   {
      // Each call builds a new instance. Nothing here caches mount points, and the name and path
      // are stored unchecked.
      return new MountPoint(name, path);
   }

   public String getName()
   {
      return m_name;
   }

   public String getPath()
   {
      return m_path;
   }
}
