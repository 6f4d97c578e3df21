package com.eldatra.common.util.javax;

import com.eldatra.common.error.FetchRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers for files and folders.
 */
public class Files {

   private Files() {
   }

   // Reading ////////////////////////////////////////////////////////////////////////////////////

   public static String contentsAsString(String path) throws IOException {
      return contentsAsString(new File(path));
   }

   /** Reads the file with the platform's default encoding. */
   public static String contentsAsString(File file) throws IOException {
      return contentsAsString(file, null);
   }

   /** Reads the file with the given encoding, or the platform's default when it is null. */
   public static String contentsAsString(File file, String encoding) throws IOException {
      byte[] bytes = contentsAsByteArray(file);
      // An unknown encoding name makes new String throw UnsupportedEncodingException, which is an
      // IOException.
      return (encoding == null) ? new String(bytes) : new String(bytes, encoding);
   }

   public static byte[] contentsAsByteArray(String path) throws IOException {
      return contentsAsByteArray(new File(path));
   }

   public static byte[] contentsAsByteArray(File file) throws IOException {
      // Closed in finally so the file handle is released even when reading fails, since Streams
      // never closes the stream it reads.
      InputStream in = new FileInputStream(file);
      try {
         return Streams.inputStreamAsByteArray(in);
      }
      finally {
         in.close();
      }
   }

   /** Tells whether the file starts with a UTF-16 byte order mark (FE FF or FF FE). */
   public static boolean byteOrderMarkIsUTF16(File file) {
      try {
         InputStream in = new FileInputStream(file);
         try {
            // read() gives -1 at end of file, so a file shorter than two bytes never matches.
            int first = in.read();
            int second = in.read();
            return (first == 0xFE && second == 0xFF) || (first == 0xFF && second == 0xFE);
         }
         finally {
            in.close();
         }
      }
      catch (IOException e) {
         // Any IOException, including a missing file, comes back unchecked.
         throw new FetchRuntimeException(e);
      }
   }

   // Writing ////////////////////////////////////////////////////////////////////////////////////

   /** Writes the text with the platform's default encoding, replacing the file's contents. */
   public static void replaceContents(File file, String contents) {
      write(file, contents.getBytes(), false);
   }

   public static void replaceContents(String path, String contents) {
      replaceContents(new File(path), contents);
   }

   public static void replaceContents(File file, byte[] contents) {
      write(file, contents, false);
   }

   /** Appends the text with the platform's default encoding, creating the file if needed. */
   public static void append(File file, String contents) {
      write(file, contents.getBytes(), true);
   }

   public static void append(File file, byte[] contents) {
      write(file, contents, true);
   }

   private static void write(File file, byte[] contents, boolean append) {
      try {
         // With append false an existing file is truncated first; with true the bytes go after its
         // end, and a missing file is created either way.
         OutputStream out = new FileOutputStream(file, append);
         try {
            out.write(contents);
         }
         finally {
            out.close();
         }
      }
      catch (IOException e) {
         throw new FetchRuntimeException("Cannot write file '" + file + "'", e);
      }
   }

   // Listing ////////////////////////////////////////////////////////////////////////////////////

   /** Returns the files (not folders) in the folder; an empty array if it cannot be listed. */
   public static File[] listFilesOnly(File folder) {
      return list(folder, false);
   }

   /** Returns the folders in the folder; an empty array if it cannot be listed. */
   public static File[] listFoldersOnly(File folder) {
      return list(folder, true);
   }

   private static File[] list(File folder, boolean folders) {
      List result = new ArrayList();
      // listFiles gives null when the folder is missing, not a directory or cannot be read, which
      // yields an empty array here.
      File[] children = folder.listFiles();
      if (children != null) {
         for (int i = 0; i < children.length; i++) {
            // With folders false, anything that is not a directory counts, including an entry
            // deleted since the listing.
            if (children[i].isDirectory() == folders) {
               result.add(children[i]);
            }
         }
      }
      return (File[])result.toArray(new File[result.size()]);
   }

   /** Returns every file (not folder) below the folder, at any depth. */
   public static File[] listFilesRecursive(File folder) {
      // Every sub-folder is descended into; only the file filter narrows the result.
      FileFilter everyFolder = new FileFilter() {
         public boolean accept(File file) {
            return true;
         }
      };
      FileFilter filesOnly = new FileFilter() {
         public boolean accept(File file) {
            return file.isFile();
         }
      };
      return listFilesRecursive(folder, everyFolder, filesOnly);
   }

   /**
    * Returns every entry below the folder that fileFilter accepts (files or folders), descending
    * into the sub-folders that folderFilter accepts.
    */
   public static File[] listFilesRecursive(File folder, FileFilter folderFilter, FileFilter fileFilter) {
      List result = new ArrayList();
      addFilesRecursive(folder, folderFilter, fileFilter, result);
      return (File[])result.toArray(new File[result.size()]);
   }

   private static void addFilesRecursive(File folder, FileFilter folderFilter, FileFilter fileFilter, List result) {
      File[] children = folder.listFiles();
      // A missing or unreadable folder adds nothing rather than failing.
      if (children == null) {
         return;
      }
      for (int i = 0; i < children.length; i++) {
         // The file filter sees folders too. A folder can be both returned and descended into, and
         // it then comes before its contents.
         if (fileFilter.accept(children[i])) {
            result.add(children[i]);
         }
         // The folder filter is asked about directories only.
         if (children[i].isDirectory() && folderFilter.accept(children[i])) {
            addFilesRecursive(children[i], folderFilter, fileFilter, result);
         }
      }
   }

   // Names //////////////////////////////////////////////////////////////////////////////////////

   /** Returns the text after the last "." of the file's name, or "" if it has none. */
   public static String getExtension(File file) {
      String name = file.getName();
      int dot = name.lastIndexOf('.');
      // "report.tar.gz" gives "gz", ".profile" gives "profile" and "README" gives "".
      return (dot == -1) ? "" : name.substring(dot + 1);
   }

   /** Removes the text from the last "." of the last path part on, e.g. "a/b.plan" gives "a/b". */
   public static String removeFileExtension(String name) {
      int dot = name.lastIndexOf('.');
      // Both separators count, so a dot in a folder name is never taken as an extension: "a.b/c"
      // and "a.b\c" stay as they are.
      int separator = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
      return (dot > separator) ? name.substring(0, dot) : name;
   }

   // Trees //////////////////////////////////////////////////////////////////////////////////////

   /**
    * Copies the folder with its sub-folders to a new place; files already at the destination are
    * kept. Its callers pass recursive and no overwrite, the only form there is.
    */
   public static void copyFolder(String sourcePath, String destinationPath, boolean recursive, boolean overwrite)
      throws IOException {
      File source = new File(sourcePath);
      if (!source.isDirectory()) {
         throw new FileNotFoundException("Not a folder: '" + sourcePath + "'");
      }
      File destination = new File(destinationPath);
      // An existing folder is reused, and mkdirs also creates any missing parents.
      if (!destination.isDirectory() && !destination.mkdirs()) {
         throw new IOException("Cannot create folder '" + destinationPath + "'");
      }
      File[] children = source.listFiles();
      for (int i = 0; i < children.length; i++) {
         File target = new File(destination, children[i].getName());
         if (children[i].isDirectory()) {
            copyFolder(children[i].getPath(), target.getPath(), recursive, overwrite);
         }
         else if (!target.exists()) {
            // The whole file is read before the target is created, so a failed read leaves no
            // empty target behind.
            byte[] contents = contentsAsByteArray(children[i]);
            OutputStream out = new FileOutputStream(target);
            try {
               out.write(contents);
            }
            finally {
               out.close();
            }
         }
      }
   }

   /**
    * Deletes the files and sub-folders in the folder; the folder itself stays. Its callers pass
    * true for both flags, the only form there is.
    */
   public static void deleteFiles(String folderPath, boolean deleteFilesFromSubFolders, boolean deleteFoldersAlso) {
      File[] children = new File(folderPath).listFiles();
      // A missing folder, or one that cannot be listed, leaves nothing to do.
      if (children == null) {
         return;
      }
      for (int i = 0; i < children.length; i++) {
         if (children[i].isDirectory()) {
            // Emptied first because File.delete removes a directory only when it is empty.
            deleteFiles(children[i].getPath(), true, true);
         }
         // An entry that cannot be deleted stays in place without an error.
         children[i].delete();
      }
   }

   /**
    * Returns a zip archive of the folder's contents with its sub-folders, each folder with an entry
    * of its own, entries named relative to the folder. Its caller passes true for both flags, the
    * only form there is.
    */
   public static byte[] zipFolder(String folderPath, boolean recursive, boolean includeEmptyFolders)
      throws IOException {
      File folder = new File(folderPath);
      if (!folder.isDirectory()) {
         throw new FileNotFoundException("Not a folder: '" + folderPath + "'");
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ZipOutputStream zip = new ZipOutputStream(bytes);
      // The empty prefix makes entry names relative to the folder, such as "sub/a.txt", without
      // the folder's own name.
      zipFolder(folder, "", zip);
      // Closing writes the zip's central directory; the bytes form a complete archive only after
      // this.
      zip.close();
      return bytes.toByteArray();
   }

   private static void zipFolder(File folder, String prefix, ZipOutputStream zip) throws IOException {
      File[] children = folder.listFiles();
      for (int i = 0; i < children.length; i++) {
         String name = prefix + children[i].getName();
         if (children[i].isDirectory()) {
            // A trailing "/" marks a directory entry, so empty folders are kept in the archive.
            zip.putNextEntry(new ZipEntry(name + "/"));
            zip.closeEntry();
            zipFolder(children[i], name + "/", zip);
         }
         else {
            zip.putNextEntry(new ZipEntry(name));
            // Each file is read whole into memory before it is written to the entry.
            zip.write(contentsAsByteArray(children[i]));
            zip.closeEntry();
         }
      }
   }

   /** Writes the entries of a zip archive below the folder, creating folders as needed. */
   public static void unzipToFolder(byte[] zipBytes, String folderPath) throws IOException {
      File folder = new File(folderPath);
      ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipBytes));
      try {
         for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            File target = new File(folder, entry.getName());
            // Canonical paths resolve ".." and symbolic links, so an entry name such as "../x"
            // that leads outside the folder is refused before anything is written.
            String folderCanonical = folder.getCanonicalPath();
            String targetCanonical = target.getCanonicalPath();
            // The separator is appended so that a sibling such as "/out2" does not pass as lying
            // inside "/out".
            if (!targetCanonical.equals(folderCanonical)
               && !targetCanonical.startsWith(folderCanonical + File.separator)) {
               throw new IOException("Zip entry lies outside the folder: '" + entry.getName() + "'");
            }
            if (entry.isDirectory()) {
               target.mkdirs();
            }
            else {
               // An archive need not hold entries for a file's folders, so the parents are created
               // first.
               target.getParentFile().mkdirs();
               OutputStream out = new FileOutputStream(target);
               try {
                  // Only the current entry is read, because ZipInputStream reports end of stream
                  // at the end of each entry.
                  out.write(Streams.inputStreamAsByteArray(zip));
               }
               finally {
                  out.close();
               }
            }
         }
      }
      finally {
         zip.close();
      }
   }
}
