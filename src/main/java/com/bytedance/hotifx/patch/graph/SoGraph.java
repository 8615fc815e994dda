/*
 * Builds a dependency graph of shared libraries from SoFile entries and walks it in topological
 * order. The constructor runs transform, which creates one So node per distinct name in allSos, so
 * a library first seen as a dependency and later as an input shares one node. sort then derives
 * edges and in-degrees from allSos and hands each node to the consumer. Dependents come out before
 * the libraries they depend on.
 */
package com.bytedance.hotifx.patch.graph;

import com.bytedance.hotfix.common.utils.TextUtils;
import com.bytedance.hotifx.patch.apk.SoFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;

/**
 * 负责对有向图进行拓扑排序.
 */
public class SoGraph {

  /**
   * Map<so_name -> So>.
   */
  private Map<String, So> inputs = new HashMap<>();

  /**
   * Every node by name, both inputs and their dependencies; sort reads only this map.
   */
  private Map<String, So> allSos = new HashMap<>();

  public SoGraph(List<SoFile> inputSoFiles) {
    //构造有向图(假设已经排除了循环)
    transform(inputSoFiles);
  }

  /**
   * 将List<SoFile>转换为Map<String, So>.
   */
  private void transform(List<SoFile> inputSoFiles) {
    // A repeated input name replaces its entry in inputs, but createSo merges its dependencies
    // into the existing node.
    for (SoFile soFile : inputSoFiles) {
      inputs.put(soFile.name, createSo(soFile));
    }
  }

  /**
   * Dependencies are created or reused first, so a dependency node is the same object that later
   * receives its own dependencies.
   */
  private So createSo(SoFile soFile) {
    List<So> dependencies = new ArrayList<>();
    for (String soName : soFile.getDependencies()) {
      // Step1: create dependency so.
      So previous = allSos.get(soName);
      if (previous == null) {
        previous = new So(soName);
        allSos.put(previous.name, previous);
      }
      dependencies.add(previous);
    }
    // Step2: create `so` and add its dependencies.
    So so = allSos.get(soFile.name);
    // The node may already exist because an earlier input listed it as a dependency.
    if (so == null) {
      so = new So(soFile.name);
    }
    so.addDependencies(dependencies);
    allSos.put(soFile.name, so);
    return so;
  }


  /**
   * Topological sort.
   *
   * @param consumer then consume each so.
   */
  public void sort(Consumer<So> consumer) {
    // Each row is {dependency, dependent}, so an edge points from a library to one that uses it.
    List<So[]> adjacencyLists = new ArrayList<>();
    Map<So, Integer> inDegreeMap = new HashMap<>();
    // Step1: collect adjacency lists.
    allSos.forEach((k, node) -> {
      // Every node starts at zero, so nodes with no edges still reach the queue.
      inDegreeMap.put(node, 0);
      node.dependencies.forEach(dependencySo -> {
        So[] row = {dependencySo, node};
        adjacencyLists.add(row);
      });
    });
    // Step2: collect all vertex in-degree.
    adjacencyLists.forEach(row -> {
      // The in-degree of a dependency counts how many nodes depend on it. For A needing B and B
      // needing C, the degrees are A=0, B=1 and C=1.
      Integer inDegree = inDegreeMap.computeIfAbsent(row[0], k -> 0);
      inDegreeMap.put(row[0], inDegree + 1);
    });
    Queue<So> noDepQueue = new LinkedList<>();
    // Step3: find vertex with zero in-degree.
    inDegreeMap.forEach((node, inDegree) -> {
      if (inDegree == 0) {
        noDepQueue.offer(node);
      }
    });
    // Continuing the example, A is consumed first, which drops B to 0. B is consumed next, which
    // drops C to 0, so the order is A, B, C. A node whose count never reaches zero, such as one on
    // a cycle, is never consumed.
    while (!noDepQueue.isEmpty()) {
      So pick = noDepQueue.poll();
      consumer.accept(pick);
      // consume the edge 'ij'
      for (So[] row : adjacencyLists) {
        // Every edge is scanned for each picked node.
        if (row[1].equals(pick)) {
          Integer inDegree = inDegreeMap.get(row[0]);
          inDegreeMap.put(row[0], --inDegree);
          if (inDegree == 0) {
            noDepQueue.offer(row[0]);
          }
        }
      }
    }
  }

  /**
   * abstract so file.
   */
  public static class So {
    /**
     * Equality and hashing use only the name, so the dependency set holds at most one node per
     * name.
     */
    public String name;
    private Set<So> dependencies = new HashSet<>();

    public So(String name) {
      this.name = name;
    }

    public void addDependencies(List<So> dependencies) {
      this.dependencies.addAll(dependencies);
    }

    @Override
    public int hashCode() {
      return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null) {
        return false;
      }
      if (!(obj instanceof So)) {
        return false;
      }
      return TextUtils.equals(name, ((So) obj).name);
    }

    @Override
    public String toString() {
      // Produces "name[dep1, dep2]", with dependencies in hash-set order.
      StringBuilder sb = new StringBuilder();
      sb.append(name).append("[");
      Iterator<So> iterator = dependencies.iterator();
      while (iterator.hasNext()) {
        So dependency = iterator.next();
        if (iterator.hasNext()) {
          sb.append(dependency.name).append(", ");
        } else {
          sb.append(dependency.name);
        }
      }
      sb.append("]");
      return sb.toString();
    }
  }
}
