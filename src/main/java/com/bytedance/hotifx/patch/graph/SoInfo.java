/*
 * Holds one library's name, a replaced flag, and an md5 key per CPU ABI. Putting the same ABI
 * again replaces its key, and getMd5KeyMap returns the live map rather than a copy.
 */
package com.bytedance.hotifx.patch.graph;

import java.util.HashMap;
import java.util.Map;

/**
 * abstract so file.
 */
public class SoInfo {
  public String name;
  /**
   * marks that whether this file was replaced.
   */
  public boolean isDiff;

  /**
   * Map<cpu-abi, md5-key>
   */
  private Map<String, String> md5KeyMap = new HashMap<>();

  public void putMd5Key(String abi, String key) {
    md5KeyMap.put(abi, key);
  }

  public Map<String, String> getMd5KeyMap() {
    return md5KeyMap;
  }

}
