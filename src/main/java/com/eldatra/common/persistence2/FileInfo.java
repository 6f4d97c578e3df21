package com.eldatra.common.persistence2;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A cached entry of the file system: a file or a folder, with the names of a folder's children
 * read once. The children are handed out through the FileSystemPersistenceManager cache.
 */
public class FileInfo
{
   /** The file or folder. */
   private final File m_file;

   /** The sorted names of the folder's children, read on first use; null for a file. */
   private String[] m_childNames;

   /**
    * Entries are created by FileSystemPersistenceManager, which keeps one entry per real path.
    */
   FileInfo(File file)
   {
      m_file = file;
   }

   /**
    * Returns the file or folder itself.
    */
   File getFile()
   {
      return m_file;
   }

   public String getName()
   {
      return m_file.getName();
   }

   public boolean isFolder()
   {
      // This reads the disk on every call, so a folder deleted since gives false.
      return m_file.isDirectory();
   }

   /**
    * Returns true if this folder holds a child of the given name.
    */
   public boolean hasChildFileNamed(String name)
   {
      return isFolder() && Arrays.asList(getChildNames()).contains(name);
   }

   /**
    * Returns the FileInfos of this folder's children in name order, or null for a file.
    */
   public Collection getChildren()
   {
      if (!isFolder())
      {
         return null;
      }
      String[] names = getChildNames();
      List children = new ArrayList(names.length);
      FileSystemPersistenceManager manager = FileSystemPersistenceManager.getCurrent();
      for (int i = 0; i < names.length; i++)
      {
         // Children come from the manager's cache, so each path keeps a single entry. A name that
         // has been listed but is gone since gives null and is skipped.
         FileInfo child = manager.getFileInfo(new File(m_file, names[i]).getPath());
         if (child != null)
         {
            children.add(child);
         }
      }
      return children;
   }

   private synchronized String[] getChildNames()
   {
      if (m_childNames == null)
      {
         // list gives null on an I/O error. This is read as an empty folder.
         String[] names = m_file.list();
         m_childNames = (names != null) ? names : new String[0];
         // The names are sorted so that child order does not depend on the platform. They are read
         // once, so files added later are missed until the entry is dropped from the cache.
         Arrays.sort(m_childNames);
      }
      return m_childNames;
   }
}
