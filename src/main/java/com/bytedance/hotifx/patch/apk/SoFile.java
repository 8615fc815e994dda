/*
 * Describes one native library taken from an APK: its name, ABI, relative path, CRC, digest,
 * extracted file and a diff flag. Dependencies are read lazily from the extracted file, and copy
 * derives a new instance that points at another file.
 */
package com.bytedance.hotifx.patch.apk;

import com.bytedance.hotfix.common.utils.FileUtils;
import com.bytedance.hotfix.common.utils.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.fornwall.jelf.ElfFile;

/**
 * 对so文件进行抽象，包含so文件基本信息：名称、CPU架构、相对路径、依赖等。
 */
public class SoFile {

  /**
   * so文件crc值
   */
  public long crc;

  /**
   * so文件名，完整so名称，如：lib__HACK.so
   */
  public String name;

  /**
   * so 不同ABI分类，如：armeabi-v7a
   */
  public String cpuAbi;

  /**
   * so相对路径，如：lib/armeabi-v7a/lib__HACK.so
   */
  public String relativePath;

  /**
   * md5计算结果
   */
  public String md5Key;

  /**
   * so 输出到磁盘的文件
   */
  public File outputFile;

  /**
   * 是否有差异
   */
  public boolean isDiff = false;

  /**
   * 所有依赖
   */
  private List<String> dependencies;


  /**
   * Parses the ELF dynamic section of outputFile once and caches the needed-library names, so
   * outputFile must already be written; a read failure becomes an IllegalStateException.
   */
  public List<String> getDependencies() {
    if (dependencies != null) {
      return dependencies;
    }
    try {
      ElfFile elfFile = ElfFile.from(outputFile);
      dependencies = elfFile.getDynamicSection().getNeededLibraries();
      return dependencies;
    } catch (IOException e) {
      e.printStackTrace();
      throw new IllegalStateException("parse " + name + " failed " + e.getMessage());
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof SoFile)) {
      return false;
    }
    SoFile other = (SoFile) obj;
    // Identity is name, relative path and ABI only; crc, md5Key, outputFile and isDiff are
    // ignored.
    return TextUtils.equals(name, other.name)
        && TextUtils.equals(relativePath, other.relativePath)
        && TextUtils.equals(cpuAbi, other.cpuAbi);
  }

  public SoFile copy(File outputFile, boolean isDiff, String md5Key) {
    // Keeps the identity fields and crc; the assert only runs when assertions are enabled.
    assert FileUtils.isExist(outputFile);
    SoFile newSo = new SoFile();
    newSo.cpuAbi = this.cpuAbi;
    newSo.name = this.name;
    newSo.crc = this.crc;
    newSo.relativePath = this.relativePath;
    newSo.outputFile = outputFile;
    newSo.isDiff = isDiff;
    newSo.md5Key = md5Key;
    return newSo;
  }

}
