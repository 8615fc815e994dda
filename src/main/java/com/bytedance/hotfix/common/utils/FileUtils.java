/*
 * Static file helpers for the signing tool: existence checks, deletion, directory creation,
 * stream-to-file writes, copies, and zip packing and unpacking. Directory work and copies go
 * through Apache Commons IO. I/O failures in the delete, mkdir, write, copy and unzip helpers
 * print the stack trace and become IllegalStateException naming the path, while zip lets
 * IOException through. zip walks a directory tree and names each entry by its path relative to the
 * root with forward slashes. unzip recreates entries under a target directory and skips any entry
 * whose canonical path leaves it.
 */
package com.bytedance.hotfix.common.utils;

import android.support.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * use {@link org.apache.commons.io.FileUtils} to implement
 */
public class FileUtils {

  /**
   * Size of the output buffer in write and of the copy buffer in writeZipEntry; write reads in
   * quarter-size chunks, 4096 >> 2 = 1024 bytes.
   */
  private static final int BUFFER_SIZE_4_KB = 4 * 1024;

  public static boolean isExist(File file) {
    return file != null && file.exists();
  }

  /**
   * Requires a non-null file, checked only when assertions are enabled. For anything that is not a
   * file, listFiles returns null for a missing or unreadable path, and that counts as empty, just
   * like a directory with no children.
   */
  public static boolean isEmpty(File file) {
    assert file != null;
    if (file.isFile()) {
      return !isExist(file);
    }
    File[] children = file.listFiles();
    return children == null || children.length == 0;
  }

  /**
   * Null or missing paths do nothing. Directories are removed recursively, and a failure becomes
   * IllegalStateException; plain files go through File.delete, whose boolean result is discarded.
   */
  public static void deleteFile(File file) {
    if (!isExist(file)) {
      return;
    }
    if (file.isDirectory()) {
      try {
        org.apache.commons.io.FileUtils.deleteDirectory(file);
      } catch (IOException e) {
        e.printStackTrace();
        throw new IllegalStateException(String.format("delete file %s failed\n", file.getAbsolutePath()));
      }
    } else {
      file.delete();
    }
  }

  /**
   * The filter picks what survives: each direct child it rejects is deleted and each one it
   * accepts is kept. Non-directories and directories that cannot be listed are left alone.
   */
  public static void deleteChildren(File file, FileFilter filter) {
    if (!isExist(file) || !file.isDirectory()) {
      return;
    }
    File[] children = file.listFiles();
    if (children == null) {
      return;
    }
    for (File child : children) {
      if (!filter.accept(child)) {
        deleteFile(child);
      }
    }
  }

  /**
   * forceMkdir also creates missing parent directories.
   */
  public static void mkdirs(File file) {
    try {
      org.apache.commons.io.FileUtils.forceMkdir(file);
    } catch (IOException e) {
      e.printStackTrace();
      throw new IllegalStateException(String.format("make directory %s failed\n"
          , file.getAbsolutePath()));
    }
  }

  /**
   * An existing path, whether file or directory, is left untouched; otherwise parent directories
   * are created first, then an empty file.
   */
  public static void ensureFileExist(File file) {
    if (file.exists()) {
      return;
    }
    File parentFile = file.getParentFile();
    if (parentFile != null && !parentFile.exists()) {
      mkdirs(parentFile);
    }
    try {
      file.createNewFile();
    } catch (IOException e) {
      e.printStackTrace();
      throw new IllegalStateException(String.format("create file %s failed\n"
          , file.getAbsolutePath()));
    }
  }

  /**
   * Unlike ensureFileExist, a path with no parent is rejected rather than skipped; for example,
   * new File("a.txt") has a null parent and throws here.
   */
  public static void ensureParentFileExist(File file) {
    File parentFile = file.getParentFile();
    if (parentFile == null) {
      throw new IllegalArgumentException("it's parent file is null. " + file.getAbsolutePath());
    }
    if (parentFile != null && !parentFile.exists()) {
      mkdirs(parentFile);
    }
  }

  /**
   * Creates the file first, then copies the whole stream into it, replacing earlier content. The
   * try block also closes the given input stream, so the caller hands ownership over.
   */
  public static File write(InputStream inputStream, File outputFile) {
    ensureFileExist(outputFile);
    try (BufferedInputStream bis = new BufferedInputStream(inputStream);
         FileOutputStream fos = new FileOutputStream(outputFile);
         BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER_SIZE_4_KB)) {
      byte[] buffer = new byte[BUFFER_SIZE_4_KB >> 2];
      int len;
      while ((len = bis.read(buffer)) != -1) {
        bos.write(buffer, 0, len);
      }
      bos.flush();
    } catch (IOException e) {
      e.printStackTrace();
      throw new IllegalStateException(String.format("write file %s failed"
          , outputFile.getAbsolutePath()));
    }
    return outputFile;
  }

  /**
   * Resolved through this class's resource lookup, so a leading slash means the classpath root;
   * write closes the stream.
   */
  public static void copyResourceFile(String resourcePath, File destFile) {
    InputStream inputStream = FileUtils.class.getResourceAsStream(resourcePath);
    write(inputStream, destFile);
  }

  /**
   * The destination's parent is created first so copyFile has a folder to write into.
   */
  public static void copy(File srcFile, File destFile) {
    ensureParentFileExist(destFile);
    try {
      org.apache.commons.io.FileUtils.copyFile(srcFile, destFile);
    } catch (IOException e) {
      e.printStackTrace();
      throw new IllegalStateException(String.format("copy file %s failed"
          , srcFile.getAbsolutePath()));
    }
  }

  public static void copyDirectory(File srcDir, File destDir) {
    try {
      org.apache.commons.io.FileUtils.copyDirectory(srcDir, destDir);
    } catch (IOException e) {
      e.printStackTrace();
      throw new IllegalStateException(String.format("copy directory %s failed"
          , srcDir.getAbsolutePath()));
    }
  }

  /**
   * A missing input does nothing and a plain file is rejected. The directory itself is the root,
   * so entry names exclude its own name. The stream is closed at the end, which finishes the
   * archive, so callers cannot add entries afterwards.
   */
  public static void zip(File input, ZipOutputStream zipOutputStream) throws IOException {
    if (!isExist(input)) {
      return;
    }
    if (!input.isDirectory()) {
      throw new IllegalArgumentException("can not zip the file which is not directory. "
          + input.getAbsolutePath());
    }
    zip(input, input, zipOutputStream);
    zipOutputStream.close();
  }

  private static void zip(File input, File rootDir, ZipOutputStream zipOutputStream) throws IOException {
    if (input.isDirectory()) {
      File[] children = input.listFiles();
      // Empty directories produce no entry and do not appear in the archive.
      if (children == null || children.length == 0) {
        return;
      }
      for (File child : children) {
        zip(child, rootDir, zipOutputStream);
      }
    } else if (input.isFile()) {
      writeZipEntry(input, zipOutputStream, relativePath(input, rootDir));
    }
  }

  /**
   * Strips the ancestor path plus one separator character; for example, /w/patch/a/b.dex under
   * /w/patch gives a/b.dex.
   */
  private static String relativePath(File src, File ancestorFile) {
    if (src == null || ancestorFile == null) {
      return null;
    }
    String srcFilePath = src.getAbsolutePath();
    String ancestorFilePath = ancestorFile.getAbsolutePath();
    if (!srcFilePath.contains(ancestorFile.getAbsolutePath())) {
      throw new IllegalArgumentException(String.format("%s is not %s ancestor file"
          , ancestorFilePath, srcFilePath));
    }
    return srcFilePath.substring(ancestorFilePath.length() + 1);
  }

  private static void writeZipEntry(File inputFile, ZipOutputStream zipOutputStream, String entryName) throws IOException {
    // Backslash separators become forward slashes, so a\b.dex built on Windows is stored as
    // a/b.dex.
    String realName = entryName.replaceAll("\\\\", "/");
    try (FileInputStream fis = new FileInputStream(inputFile)) {
      ZipEntry entry = new ZipEntry(realName);
      zipOutputStream.putNextEntry(entry);

      byte[] buffer = new byte[BUFFER_SIZE_4_KB];
      int len = 0;
      while ((len = fis.read(buffer)) != -1) {
        zipOutputStream.write(buffer, 0, len);
      }

      zipOutputStream.closeEntry();
      zipOutputStream.flush();
    }
  }

  /**
   * Directory entries create folders, and file entries go through write, which creates any missing
   * parent folders; so archives without directory entries still unpack fully.
   */
  public static void unzip(File file, File unzipDir) {
    try (ZipFile zipFile = new ZipFile(file)) {
      Enumeration<? extends ZipEntry> entries = zipFile.entries();
      // The trailing separator makes the prefix check match only paths inside the folder, so
      // /out2/x does not pass for /out.
      String unzipDirPath = unzipDir.getCanonicalPath() + File.separator;
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        File outputFile = new File(unzipDir, entry.getName());
        // skip entries whose path would escape the target directory
        if (!outputFile.getCanonicalPath().startsWith(unzipDirPath)) {
          continue;
        }
        if (entry.isDirectory()) {
          mkdirs(outputFile);
          continue;
        }
        // write closes this entry stream once it is copied.
        InputStream inputStream = zipFile.getInputStream(entry);
        write(inputStream, outputFile);
      }
    } catch (IOException e) {
      e.printStackTrace();
      throw new IllegalStateException(String.format("unzip file %s failed. %s"
          , file.getAbsolutePath(), e.getMessage()));
    }
  }

  /**
   * Cuts at the last dot, so patch.v2.zip gives patch.v2; a name without a dot is returned whole.
   */
  @NonNull
  public static String getFileNameNoExtension(@NonNull File file) {
    String fileName = file.getName();
    if (fileName.contains(".")) {
      return fileName.substring(0, fileName.lastIndexOf("."));
    }
    return fileName;
  }
}
