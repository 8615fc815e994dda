/*
 * Models an APK as the native libraries it contains. unzip empties the target directory, walks
 * every zip entry and hands each one to the registered entry consumers. The only consumer writes
 * .so entries to disk and groups them by CPU ABI. The lookup, iteration, ABI-width and toString
 * methods all read that grouping, so they see nothing until unzip has run.
 */
package com.bytedance.hotifx.patch.apk;

import com.bytedance.hotfix.common.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 基于apk文件结构抽象apk的结构，目前收集其中的so文件。
 */
public class Apk {

    /**
     * Bit flags: 32-bit is 1, 64-bit is 2, both together are 3, and 0 means no ABI was recognised.
     */
    public static final int ABI_BITS_32 = 0x01;
    public static final int ABI_BITS_64 = 0x01 << 1;
    public static final int ABI_BITS_32_64 = ABI_BITS_32 | ABI_BITS_64;
    public static final int ABI_BITS_UNKNOWN = 0x00;
    /**
     * apk文件名标准后缀
     */
    private static final String STANDARD_SUFFIX = ".apk";
    /**
     * 原apk全路径
     */
    private File apkFile;
    /**
     * apk名，包含后缀
     */
    private String apkFileName;
    /**
     * apk文件md5
     */
    private String apkFileMD5;
    /**
     * 解压缩输出路径
     */
    private File outputDir;
    /**
     * apk文件条目收集列表
     */
    private List<ApkEntryConsumer> entryConsumerList = new ArrayList<>();
    /**
     * so文件收集Consumer
     */
    private SoEntryConsumer soEntryConsumer = new SoEntryConsumer();
    /**
     * 判定原始apk属于32位还是64位
     */
    private int abiBits = ABI_BITS_UNKNOWN;
    /**
     * apk文件名，不包含后缀
     */
    private String apkName;

    public Apk(File apkFile) {
        checkFile(apkFile);
        this.apkFile = apkFile;
        this.apkFileName = apkFile.getName();
        // checkFile has already ensured the name ends with .apk, so for app-release.apk this gives
        // app-release.
        this.apkName = apkFileName.substring(0, apkFileName.lastIndexOf(STANDARD_SUFFIX));
        entryConsumerList.add(soEntryConsumer);
    }

    /**
     * 解压apk
     *
     * @param unzipPath 解压的目标路径
     */
    public File unzip(String unzipPath) {
        outputDir = new File(unzipPath);
        FileUtils.deleteFile(outputDir);//先删除，再创建
        FileUtils.mkdirs(outputDir);
        // try-with-resources closes the zip on both paths. A failure while opening or reading the
        // zip is printed and then turned into the IllegalStateException below, so the caller gets
        // an exception rather than a directory.
        try (ZipFile zipApkFile = new ZipFile(this.apkFile.getAbsolutePath())) {
            for (Enumeration<? extends ZipEntry> entries = zipApkFile.entries();
                 entries.hasMoreElements(); ) {
                ZipEntry apkEntry = entries.nextElement();
                consumeApkEntry(zipApkFile, apkEntry, outputDir);
            }
            return outputDir;
        } catch (IOException e) {
            e.printStackTrace();
        }
        throw new IllegalStateException(
                "unzip apk file failed: " + this.apkFile.getAbsolutePath());
    }

    /**
     * 按顺序将ZipEntry交给可消费它的Consumer。
     */
    private void consumeApkEntry(ZipFile zipApkFile, ZipEntry apkEntry, File outputDir) {
        // Each entry is offered to every consumer in list order, and every consumer that accepts
        // it processes it, so several consumers may handle the same entry.
        for (ApkEntryConsumer consumer : entryConsumerList) {
            if (!consumer.canConsume(apkEntry)) {
                continue;
            }
            consumer.consume(zipApkFile, apkEntry, outputDir);
        }
    }

    private void checkFile(File apkFile) {
        // Both checks run before any field is set, so a missing file or a name without the .apk
        // suffix fails construction with IllegalArgumentException.
        if (!apkFile.exists()) {
            throw new IllegalArgumentException(
                    "apk file is not exists: " + apkFile.getAbsolutePath());
        }
        if (!apkFile.getName().endsWith(STANDARD_SUFFIX)) {
            throw new IllegalArgumentException(
                    "it is a not apk file: " + apkFile.getAbsolutePath());
        }
    }

    /**
     * Searches each ABI group in map order and returns the first .so the predicate accepts, or
     * null if none matches or nothing was unzipped.
     */
    public SoFile findSoFile(Predicate<SoFile> predicate) {
        SoFile soFile;
        for (SoFileList soFileList : soEntryConsumer.result().values()) {
            soFile = soFileList.findSoFile(predicate);
            if (soFile != null) {
                return soFile;
            }
        }
        return null;
    }

    /**
     * Visits every collected .so, grouped by ABI in map order.
     */
    public void forAllSoFile(Consumer<SoFile> consumer) {
        for (SoFileList soFileList : getSoFileCollection()) {
            for (SoFile soFile : soFileList.get()) {
                consumer.accept(soFile);
            }
        }
    }

    /**
     * Returns whichever ABI group the map yields first, or null when no .so was collected.
     */
    public SoFileList getSingleAbiSoList() {
        Collection<SoFileList> soFileListCollection = getSoFileCollection();
        if (soFileListCollection.size() > 0) {
            Iterator<SoFileList> iterator = soFileListCollection.iterator();
            if (iterator.hasNext()) {
                return iterator.next();
            }
        }
        return null;
    }

    private Collection<SoFileList> getSoFileCollection() {
        return soEntryConsumer.result().values();
    }

    public String getApkName() {
        return this.apkName;
    }

    /**
     * 获取原apk的abi，这里简单用32/64位区分。
     * 32位包含： armeabi,armeabi-v7a,x86
     * 64位包含：  arm64-v8a,x86_64
     * <p>
     * apk的abi在so被解析后不会再变动
     */
    private int getApkAbiBits() {
        // Only a known result is cached; while no .so has been collected the value stays 0 and is
        // recomputed on the next call.
        if (abiBits == ABI_BITS_UNKNOWN) {
            abiBits = parseAbiBits();
        }
        return abiBits;
    }

    public String getApkBitsDesc() {
        int abiBits = getApkAbiBits();
        if (abiBits == ABI_BITS_32) {
            return "32";
        } else if (abiBits == ABI_BITS_64) {
            return "64";
        } else if (abiBits == ABI_BITS_32_64) {
            return "32/64";
        }
        return "UNKNOWN";
    }

    /**
     * ORs in a flag for each width found among the ABI keys. For example, armeabi-v7a plus
     * arm64-v8a gives 1 | 2 = 3, reported as 32/64, while ABI names outside both lists add
     * nothing.
     */
    private int parseAbiBits() {
        if (this.soEntryConsumer.result().isEmpty()) {
            return ABI_BITS_UNKNOWN;
        }

        int abiBits = ABI_BITS_UNKNOWN;
        Set<String> abiSets = this.soEntryConsumer.result().keySet();
        if (contains32Bits(abiSets)) {
            abiBits |= ABI_BITS_32;
        }
        if (contains64Bits(abiSets)) {
            abiBits |= ABI_BITS_64;
        }

        return abiBits;
    }

    private boolean contains32Bits(Set<String> abiSet) {
        return abiSet.contains("armeabi")
                || abiSet.contains("armeabi-v7a")
                || abiSet.contains("x86");
    }

    private boolean contains64Bits(Set<String> abiSet) {
        return abiSet.contains("arm64-v8a")
                || abiSet.contains("x86_64");
    }

    /**
     * apk文件条目消费规则，用于apk解压缩时收集不同资源
     */
    private interface ApkEntryConsumer<R> {

        /**
         * 是否可消费此条目
         */
        boolean canConsume(ZipEntry entry);

        /**
         * 消费条目，如解析或保存
         */
        void consume(ZipFile zipFile, ZipEntry zipEntry, File outputDir);

        /**
         * 返回解析或保存结果
         */
        R result();
    }

    /**
     * Collects .so entries into a map from CPU ABI to SoFileList, creating each list the first
     * time its ABI appears.
     */
    private static class SoEntryConsumer implements ApkEntryConsumer<Map<String, SoFileList>> {

        private Map<String, SoFileList> soCollection = new HashMap<>();

        @Override
        public boolean canConsume(ZipEntry entry) {
            return entry.getName().endsWith(".so");
        }

        @Override
        public void consume(ZipFile zipFile, ZipEntry entry, File outputDir) {
            SoFile soFile = SoFileList.parse(entry.getName());
            // The CRC comes from the zip entry's metadata, so it is available without reading the
            // extracted file.
            soFile.crc = entry.getCrc();
            try {
                // The entry keeps its zip path under outputDir, e.g. lib/arm64-v8a/libfoo.so, and
                // the written file is kept so that SoFile can parse its ELF data later.
                soFile.outputFile = FileUtils.write(
                        zipFile.getInputStream(entry),
                        new File(outputDir, entry.getName()));

                // The library is only added to its ABI group after the write succeeds; when the
                // write fails, the unzip fails.
                SoFileList soFileList = soCollection.computeIfAbsent(soFile.cpuAbi, SoFileList::new);
                soFileList.addSoFile(soFile);
            } catch (IOException e) {
                e.printStackTrace();
                throw new IllegalStateException("unzip so file failed: " + entry.getName());
            }
        }

        @Override
        public Map<String, SoFileList> result() {
            return soCollection;
        }

    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("----------apk ").append(apkName).append(" structure----------\n");
        Collection<SoFileList> soFileListCollection = getSoFileCollection();
        if (soFileListCollection.size() > 0) {
            stringBuilder.append("so:\n");
            for (SoFileList soFileList : soFileListCollection) {
                // ABI groups with no files are skipped; each remaining group prints its ABI and
                // then one indented relative path per library.
                if (soFileList.size() == 0) {
                    continue;
                }
                stringBuilder.append("\t\\_").append(soFileList.cpuAbi).append(":\n");
                for (SoFile soFile : soFileList.get()) {
                    stringBuilder.append("\t\t\\_").append(soFile.relativePath).append("\n");
                }
            }
        }
        return stringBuilder.toString();
    }
}
