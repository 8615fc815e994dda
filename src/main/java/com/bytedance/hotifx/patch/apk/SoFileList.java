/*
 * The native libraries of one CPU ABI of an APK, in the order they were added. parse turns a zip
 * entry name such as lib/arm64-v8a/libfoo.so into a SoFile with that name, ABI and relative path.
 */
package com.bytedance.hotifx.patch.apk;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class SoFileList {

    public final String cpuAbi;

    private final List<SoFile> soFiles = new ArrayList<>();

    public SoFileList(String cpuAbi) {
        this.cpuAbi = cpuAbi;
    }

    /**
     * The ABI is the directory that holds the library, so lib/x86/libfoo.so gives x86; an entry
     * with no directory gets an empty ABI.
     */
    public static SoFile parse(String zipEntryName) {
        String[] parts = zipEntryName.split("/");
        SoFile soFile = new SoFile();
        soFile.relativePath = zipEntryName;
        soFile.name = parts[parts.length - 1];
        soFile.cpuAbi = parts.length > 1 ? parts[parts.length - 2] : "";
        return soFile;
    }

    public void addSoFile(SoFile soFile) {
        soFiles.add(soFile);
    }

    public SoFile findSoFile(Predicate<SoFile> predicate) {
        for (SoFile soFile : soFiles) {
            if (predicate.test(soFile)) {
                return soFile;
            }
        }
        return null;
    }

    public List<SoFile> get() {
        return soFiles;
    }

    public int size() {
        return soFiles.size();
    }
}
