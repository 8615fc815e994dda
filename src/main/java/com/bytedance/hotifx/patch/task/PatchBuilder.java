/*
 * Builds a hot-fix patch package for one build variant by comparing an old APK with a new one.
 * When the native-library step is on, each changed .so becomes either a binary diff or a full copy
 * in the patch directory, and a per-library info file is written. Each diff is checked by applying
 * it back to the old file with an external patch tool. buildPackage then adds any unsigned Java
 * patch, zips the patch directory and signs the zip with the variant's signing config when local
 * signing is on. buildSo must run before buildPackage, because it sets hasChangedSo, which the
 * final success message reads.
 */
package com.bytedance.hotifx.patch.task;

import com.android.build.gradle.api.ApplicationVariant;
import com.android.builder.model.SigningConfig;
import com.bytedance.hotfix.common.exception.CommandException;
import com.bytedance.hotfix.common.utils.CommandUtils;
import com.bytedance.hotfix.common.utils.FileUtils;
import com.bytedance.hotfix.common.utils.TextUtils;
import com.bytedance.hotfix.signer.PatchSigner;
import com.bytedance.hotifx.PatchConfig;
import com.bytedance.hotifx.patch.Configuration;
import com.bytedance.hotifx.patch.Logger;
import com.bytedance.hotifx.patch.apk.Apk;
import com.bytedance.hotifx.patch.apk.SoFile;
import com.bytedance.hotifx.patch.apk.SoFileList;
import com.bytedance.hotifx.patch.graph.SoGraph;
import com.bytedance.hotifx.patch.graph.SoInfo;
import com.bytedance.hotifx.patch.utils.MessageDigestUtils;
import com.bytedance.hotifx.patch.utils.OsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

public class PatchBuilder {

    private ApplicationVariant variant;
    private Apk oldApk;
    private Apk newApk;
    private Configuration configuration;
    private boolean enableJavaFeature = true;
    private boolean enableSoFeature = true;
    /**
     * Set only by buildSo once the filtered single-ABI library list is non-empty;
     * onPatchBuildSuccess reads it to choose its native-library line.
     */
    private boolean hasChangedSo = false;
    private PatchConfig mPatchConfig;

    private PatchBuilder(ApplicationVariant variant, Configuration configuration, PatchConfig patchConfig) {
        this.variant = variant;
        this.configuration = configuration;
        mPatchConfig = patchConfig;
    }

    private void setOldApk(Apk oldApk) {
        this.oldApk = oldApk;
    }

    private void setNewApk(Apk newApk) {
        this.newApk = newApk;
    }

    private void setEnableJavaFeature(boolean enableJavaFeature) {
        this.enableJavaFeature = enableJavaFeature;
    }

    private void setEnableSoFeature(boolean enableSoFeature) {
        this.enableSoFeature = enableSoFeature;
    }


    /**
     * The native step is skipped when enableSoFeature is false, but buildPackage always runs and
     * throws if there is neither a Java patch nor anything in the patch directory.
     */
    public void run() {
        if (enableSoFeature)
            buildSo();

        buildPackage();
    }

    private String getPatchNamePrefix() {
        // A one-element array lets the lambda assign the result. With several outputs, the last
        // one visited wins; with no outputs, the initial value is returned.
        String[] name = {""};
        variant.getOutputs().forEach(it -> {
            File outputFile = it.getOutputFile();
            name[0] = FileUtils.getFileNameNoExtension(outputFile);
        });
        return name[0];
    }


    /**
     * Runs only the native-library step, with no zipping or signing.
     */
    public void testRun() {
        buildSo();
    }

    private void buildSo() {
        List<SoFile> changedSoFileList = new ArrayList<>();
        // Each non-excluded library in the new APK is diffed or copied. Any exception thrown there
        // aborts the whole build.
        newApk.forAllSoFile(newSoFile -> {
            if (configuration.isSoExclude(newSoFile.name)) {
                return;
            }
            buildForEachSoFile(newSoFile, changedSoFileList);
        });
        // With nothing changed, no info file is written and hasChangedSo stays false.
        if (changedSoFileList.size() == 0) {
            return;
        }
        // Throws if the ABI variants of one library disagree on diff versus full copy.
        checkChangedSoFileList(changedSoFileList);
        // The graph is built from the old APK's single-ABI list. If that list is empty or fully
        // excluded, the changed files stay in the patch directory but no info file is written.
        SoFileList singleAbiSos = oldApk.getSingleAbiSoList();
        if (singleAbiSos == null || singleAbiSos.size() == 0) {
            return;
        }
        List<SoFile> singleAbiSoFileList = singleAbiSos.get().stream()
                .filter(soFile -> !configuration.isSoExclude(soFile.name)).collect(Collectors.toList());
        if (singleAbiSoFileList.size() == 0) {
            return;
        }
        hasChangedSo = true;
        SoGraph soGraph = new SoGraph(singleAbiSoFileList);
        List<SoInfo> sortedSoInfoList = new ArrayList<>();
        // sort invokes the callback once per library. Entries are appended in callback order, so
        // the info file follows the graph's visiting order.
        soGraph.sort((so) -> collectChangedSoInfoList(so.name, changedSoFileList, sortedSoInfoList));
        saveSortedSoInfo(sortedSoInfoList);
    }

    /**
     * Merges every changed entry with this name into one SoInfo with one md5 key per ABI. For
     * example, libx.so changed in arm64-v8a and armeabi-v7a gives a single entry with two keys. A
     * name absent from the changed list adds nothing. The map is local, so only entries within one
     * call are merged.
     */
    private void collectChangedSoInfoList(String soFileName, List<SoFile> changedSoFileList,
                                          List<SoInfo> sortedSoInfoList) {
        Map<String, SoInfo> soInfoMap = new HashMap<>();
        for (SoFile changedSoFile : changedSoFileList) {
            if (!TextUtils.equals(soFileName, changedSoFile.name)) {
                continue;
            }
            SoInfo previous = soInfoMap.get(soFileName);
            if (previous == null) {
                SoInfo soInfo = new SoInfo();
                soInfo.name = changedSoFile.name;
                soInfo.isDiff = changedSoFile.isDiff;
                soInfo.putMd5Key(changedSoFile.cpuAbi, changedSoFile.md5Key);
                soInfoMap.put(soInfo.name, soInfo);
                sortedSoInfoList.add(soInfo);
            } else {
                previous.putMd5Key(changedSoFile.cpuAbi, changedSoFile.md5Key);
            }
        }
    }

    private void saveSortedSoInfo(List<SoInfo> sortedSoInfoList) {
        assert sortedSoInfoList.size() > 0;
        File infoFile = configuration.getSoInfoFile(variant);
        // Deleting and recreating the file means it holds only this run's entries.
        FileUtils.deleteFile(infoFile);
        FileUtils.ensureFileExist(infoFile);
        try (
                FileOutputStream fos = new FileOutputStream(infoFile);
                OutputStreamWriter writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
        ) {
            for (SoInfo soInfo : sortedSoInfoList) {
                StringBuilder sb = new StringBuilder();
                // Each line reads "name isDiff abi=key abi=key". For example: "libx.so true
                // arm64-v8a=k1 armeabi-v7a=k2".
                sb.append(soInfo.name).append(' ').append(soInfo.isDiff).append(' ');
                Map<String, String> md5KeyMap = soInfo.getMd5KeyMap();
                Set<String> keySet = md5KeyMap.keySet();
                Iterator<String> iterator = keySet.iterator();
                while (iterator.hasNext()) {
                    String cpuAbi = iterator.next();
                    String md5Key = md5KeyMap.get(cpuAbi);
                    // Only the last pair omits the trailing space, so no line ends with a blank
                    // before the newline.
                    if (iterator.hasNext()) {
                        sb.append(cpuAbi).append('=').append(md5Key).append(' ');
                    } else {
                        sb.append(cpuAbi).append('=').append(md5Key);
                    }
                }
                sb.append('\n');
                writer.write(sb.toString());
            }
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // A write failure is rethrown unchecked, which stops the build.
            throw new IllegalStateException(String.format("failed to write so info to %s.  %s", infoFile.getName(), e.getMessage()));
        }
    }

    /**
     * Each entry is compared with the last stored entry of the same name, so every ABI of a name
     * must share one isDiff value. For example, a diffed arm64 copy next to a fully copied armv7
     * copy throws.
     */
    private void checkChangedSoFileList(List<SoFile> changedSoFileList) {
        Map<String, SoFile> map = new HashMap<>();
        changedSoFileList.forEach(soFile -> {
            SoFile otherAbiSoFile = map.get(soFile.name);
            if (otherAbiSoFile != null) {
                if (otherAbiSoFile.isDiff != soFile.isDiff) {
                    throw new IllegalStateException(String.format(
                            "found so file in other abi, but their generation ways are not the same. %s isDiff = %s, %s isDiff = %s",
                            otherAbiSoFile.relativePath, otherAbiSoFile.isDiff, soFile.relativePath, soFile.isDiff));
                }
            }
            map.put(soFile.name, soFile);
        });
    }

    private void buildForEachSoFile(SoFile newSoFile, List<SoFile> changedSoFileList) {
        // A new library with no match in the old APK stops the build, because the patch can only
        // replace existing libraries.
        SoFile oldSoFile = oldApk.findSoFile(newSoFile::equals);
        if (oldSoFile == null) {
            throw new IllegalStateException(
                    String.format(
                            "the so file %s not exist in old apk, new so files are not supported in patch",
                            newSoFile.relativePath)
            );
        }
        DiffResult diffResult = diffSo(oldSoFile, newSoFile);
        // Only a failed diff algorithm or a disabled diff leads to a full copy. An empty or
        // unchanged md5 adds nothing, so unchanged libraries stay out of the patch.
        if (!diffResult.success) {
            if (diffResult.errorCode == DiffResult.ERROR_CODE_DIFF_ALGORITHM_FAILED
                    || diffResult.errorCode == DiffResult.ERROR_CODE_NOT_ENABLE_DIFF) {
                File outputFile = new File(configuration.getPatchDir(variant),
                        newSoFile.relativePath);
                FileUtils.copy(newSoFile.outputFile, outputFile);
                assert FileUtils.isExist(outputFile);
                // Full copies are marked isDiff false, and their key is taken from the copied file
                // itself.
                changedSoFileList.add(newSoFile.copy(outputFile, false, getSoFileKey(outputFile)));
            }
            return;
        }
        // diff 文件超过了 80% 的原始文件尺寸，直接添加新文件到补丁里
        if (diffResult.diffFile.length() > newSoFile.outputFile.length() * 0.8f) {
            File outputFile = new File(configuration.getPatchDir(variant),
                    newSoFile.relativePath);
            FileUtils.copy(newSoFile.outputFile, outputFile);
            assert FileUtils.isExist(outputFile);
            changedSoFileList.add(newSoFile.copy(outputFile, false, getSoFileKey(outputFile)));
            return;
        }
        // 差量文件合并到原始文件，生成新的文件
        File patchToolFile = createPatchTool();
        assert FileUtils.isExist(patchToolFile);
        boolean patchSuccess = true;
        File compositeFile = new File(configuration.getCompositeDir(variant), oldSoFile.relativePath);
        // A composite left over from an earlier run is removed, so only this run's output counts.
        FileUtils.deleteFile(compositeFile);
        FileUtils.ensureParentFileExist(compositeFile);
        List<String> patchCommand = Arrays.asList(patchToolFile.getAbsolutePath(),
                oldSoFile.outputFile.getAbsolutePath(),
                diffResult.diffFile.getAbsolutePath(),
                compositeFile.getAbsolutePath());
        // Unlike a diff-tool failure, a failure here does not abort; the library falls back to a
        // full copy.
        try {
            CommandUtils.executeCommand(patchCommand, null);
        } catch (IOException | CommandException e) {
            e.printStackTrace();
            patchSuccess = false;
        }

        if (!patchSuccess) {
            File outputFile = new File(configuration.getPatchDir(variant),
                    newSoFile.relativePath);
            FileUtils.copy(newSoFile.outputFile, outputFile);
            assert FileUtils.isExist(outputFile);
            changedSoFileList.add(newSoFile.copy(outputFile, false, getSoFileKey(outputFile)));
        } else {
            // The key comes from the rebuilt composite, so it describes the file that results from
            // applying the diff, not the diff itself.
            changedSoFileList.add(newSoFile.copy(diffResult.diffFile, true, getSoFileKey(compositeFile)));
        }

    }

    private String getSoFileKey(File soFile) {
        // The key is the md5 of the hex md5 string, that is, two rounds of hashing.
        String fileMd5 = MessageDigestUtils.md5Hex(soFile);
        return MessageDigestUtils.md5Hex(fileMd5);
    }

    private DiffResult diffSo(SoFile oldSoFile, SoFile newSoFile) {
        assert FileUtils.isExist(oldSoFile.outputFile) && FileUtils.isExist(newSoFile.outputFile);
        String oldMd5 = MessageDigestUtils.md5Hex(oldSoFile.outputFile);
        String newMd5 = MessageDigestUtils.md5Hex(newSoFile.outputFile);
        // Checks run in this order: an empty hash, then identical hashes (unchanged library), then
        // whether diffing is enabled. Only after all three does the external tool run.
        if (TextUtils.isEmpty(oldMd5) || TextUtils.isEmpty(newMd5)) {
            return DiffResult.error(DiffResult.ERROR_CODE_MD5_EMPTY, String.format("%s md5 is empty.", oldSoFile.name));
        }
        if (TextUtils.equals(oldMd5, newMd5)) {
            return DiffResult.error(DiffResult.ERROR_CODE_MD5_EQUALS, String.format("%s has not changed.", oldSoFile.name));
        }

        if (!mPatchConfig.isEnableDiffSo()) {
            return DiffResult.error(DiffResult.ERROR_CODE_NOT_ENABLE_DIFF, "not enable diff");
        }

        File diffToolFile = createDiffTool();
        assert FileUtils.isExist(diffToolFile);
        // The diff is written into the patch directory at the library's relative path, so the zip
        // picks it up directly.
        File diffFile = new File(configuration.getPatchDir(variant), oldSoFile.relativePath);
        FileUtils.deleteFile(diffFile);
        FileUtils.ensureParentFileExist(diffFile);
        List<String> diffCommand = Arrays.asList(diffToolFile.getAbsolutePath(),
                oldSoFile.outputFile.getAbsolutePath(),
                newSoFile.outputFile.getAbsolutePath(),
                diffFile.getAbsolutePath());
        try {
            CommandUtils.executeCommand(diffCommand, null);
        } catch (IOException | CommandException e) {
            e.printStackTrace();
            // A diff tool that cannot run aborts the whole build.
            throw new IllegalStateException(
                    String.format("exec command %s failed. %s", String.join(" ", diffCommand), e.getMessage())
            );
        }

        // The tool ran but produced no file, which the caller treats as an algorithm failure and
        // answers with a full copy.
        if (!FileUtils.isExist(diffFile)) {
            return DiffResult.error(DiffResult.ERROR_CODE_DIFF_ALGORITHM_FAILED,
                    String.format("%s execute hdiff algorithm failed.", oldSoFile.relativePath));
        }
        return DiffResult.success(diffFile);
    }

    private void buildPackage() {
        File unsignedJavaPatchFile = configuration.getUnsignedJavaPatchFile(variant);
        boolean hasPatchInfo = false;
        if (FileUtils.isExist(unsignedJavaPatchFile)) {
            // The Java patch is copied into the patch directory so the same zip carries both kinds
            // of change.
            FileUtils.copy(unsignedJavaPatchFile,
                    new File(configuration.getPatchDir(variant),
                            unsignedJavaPatchFile.getName()));
            hasPatchInfo = true;
        }
        // A non-empty patch directory covers patches that contain only native-library changes.
        if (!FileUtils.isEmpty(configuration.getPatchDir(variant))) {
            hasPatchInfo = true;
        }
        if (!hasPatchInfo) {
            throw new IllegalStateException("The Java code and so have not changed");
        }
        try {
            File unsignedPatchPackageFile = configuration.getUnsignedPatchPackageFile(variant, getPatchNamePrefix());
            ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(unsignedPatchPackageFile));
            File patchDir = configuration.getPatchDir(variant);
            FileUtils.zip(patchDir, zipOutputStream);
            // Signing reads the zip, so it runs only after FileUtils.zip has written the patch
            // directory into it.
            signPatchPackage(unsignedPatchPackageFile);
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException("build patch package failed. " + e.getMessage());
        }
    }

    private void signPatchPackage(File unsignedPatchPackageFile) {
        assert FileUtils.isExist(unsignedPatchPackageFile);
        // Without local signing, the unsigned zip is the final result.
        if (!mPatchConfig.isUseLocalSign()) {
            onPatchBuildSuccess(unsignedPatchPackageFile, false);
            return;
        }
        File signedPatchPackageFile = configuration.getSignedPatchPackageFile(variant, getPatchNamePrefix());
        SigningConfig signingConfig = variant.getSigningConfig();
        // Local signing needs the variant's signing config; its absence is an error, not a
        // fallback.
        if (signingConfig == null) {
            throw new IllegalArgumentException("you set the useLocalSign option, but there is not found signing config");
        }
        PatchSigner signer = new PatchSigner.Builder()
                .inputFile(unsignedPatchPackageFile)
                .outputFile(signedPatchPackageFile)
                .storeFile(signingConfig.getStoreFile())
                .storePassword(signingConfig.getStorePassword())
                .keyPassword(signingConfig.getKeyPassword())
                .keyAlias(signingConfig.getKeyAlias())
                .build();
        signer.sign();
        // Signing counts as successful only if the output file exists.
        if (!FileUtils.isExist(signedPatchPackageFile)) {
            throw new IllegalStateException("sign the patch package failed. ");
        }
        onPatchBuildSuccess(signedPatchPackageFile, true);
    }

    private void onPatchBuildSuccess(File patchFile, boolean hasSigned) {
        StringBuilder sb = new StringBuilder();
        sb.append("patch build success!").append("\n");
        if (!hasSigned) {
            sb.append("you set useLocalSign = false, so you need to sign it by yourself.")
                    .append("\n");
        }
        if (hasChangedSo) {
            // Reports the old APK's ABI bit description, which has to be matched when the patch is
            // published.
            sb.append("patch abi bits = ").append(oldApk.getApkBitsDesc())
                    .append(", You need to select the same option in patch publish service").append("\n");
        } else {
            sb.append("The so file has not been changed.\n");
        }
        sb.append("patch path = ").append(patchFile.getAbsolutePath()).append("\n");
        Logger.i(sb.toString());
    }

    private File createDiffTool() {
        // OsUtils must report a known OS name, because the tool resource path is built from it.
        String osName = OsUtils.getOsName();
        if (TextUtils.equals(osName, OsUtils.UNKNOWN_OS)) {
            throw new IllegalStateException("only support mac, windows and linux now!");
        }
        String path = "/tools/" + osName + "/" + getToolPlatformName(osName, "hdiffz");
        // The tool is extracted once into toolsDir and reused on later calls whenever that file
        // already exists.
        File cacheFile = new File(configuration.toolsDir, getToolPlatformName(osName, "hdiffz"));
        if (FileUtils.isExist(cacheFile)) {
            return cacheFile;
        }
        InputStream diffToolIS = PatchBuilder.class.getResourceAsStream(path);
        FileUtils.write(diffToolIS, cacheFile);
        // The extracted tool is launched as a command, so it needs execute permission.
        if (!cacheFile.setExecutable(true)) {
            throw new IllegalStateException(String.format("the tool %s can not set exec permission",
                    cacheFile.getAbsolutePath()));
        }
        return cacheFile;
    }

    private String getToolPlatformName(String osName, String toolName) {
        // Any OS name starting with "win" gets ".exe"; for example, hdiffz becomes hdiffz.exe.
        if (osName.startsWith("win")) {
            return toolName + ".exe";
        }
        return toolName;
    }

    private File createPatchTool() {
        String osName = OsUtils.getOsName();
        if (TextUtils.equals(osName, OsUtils.UNKNOWN_OS)) {
            throw new IllegalStateException("only support mac, windows and linux now!");
        }
        // Mirrors createDiffTool for the patch tool, using the same per-OS resource layout and
        // cache directory.
        String path = "/tools/" + osName + "/" + getToolPlatformName(osName, "hpatchz");
        File cacheFile = new File(configuration.toolsDir, getToolPlatformName(osName, "hpatchz"));
        if (FileUtils.isExist(cacheFile)) {
            return cacheFile;
        }
        InputStream patchToolIS = PatchBuilder.class.getResourceAsStream(path);
        FileUtils.write(patchToolIS, cacheFile);
        if (!cacheFile.setExecutable(true)) {
            throw new IllegalStateException(String.format("the tool %s can not set exec permission",
                    cacheFile.getAbsolutePath()));
        }
        return cacheFile;
    }

    /**
     * 补丁信息目录和签名文件
     */
    public List<File> getArtifactFiles() {
        // Lists the locations the build writes to. The files need not exist; the signed package,
        // for example, appears only when local signing is on.
        List<File> artifactFiles = new ArrayList<>();
        artifactFiles.add(configuration.getPatchDir(variant));
        artifactFiles.add(configuration.getCompositeDir(variant));
        artifactFiles.add(configuration.getUnsignedPatchPackageFile(variant, getPatchNamePrefix()));
        artifactFiles.add(configuration.getSignedPatchPackageFile(variant, getPatchNamePrefix()));
        return artifactFiles;
    }

    /**
     * Carries either a diff file with success true, or an error code and message. A success keeps
     * errorCode -1.
     */
    private static final class DiffResult {
        boolean success = false;
        File diffFile;

        String errorMessage = "";
        int errorCode = -1;

        static final int ERROR_CODE_MD5_EMPTY = 0;
        static final int ERROR_CODE_MD5_EQUALS = 1;
        /**
         * Codes 2 and 3 make the caller copy the whole library; codes 0 and 1 make it skip the
         * library.
         */
        static final int ERROR_CODE_DIFF_ALGORITHM_FAILED = 2;
        static final int ERROR_CODE_NOT_ENABLE_DIFF = 3;

        public static DiffResult error(int errorCode, String errorMessage) {
            assert !TextUtils.isEmpty(errorMessage);
            DiffResult result = new DiffResult();
            result.errorCode = errorCode;
            result.success = false;
            result.errorMessage = errorMessage;
            result.diffFile = null;
            return result;
        }

        public static DiffResult success(File diffFile) {
            assert FileUtils.isExist(diffFile);
            DiffResult result = new DiffResult();
            result.diffFile = diffFile;
            result.success = true;
            return result;
        }
    }

    /**
     * Both features default to on when their setters are not called.
     */
    public static class Builder {
        private Apk oldApk;
        private Apk newApk;
        private Configuration configuration;
        private ApplicationVariant variant;
        private boolean enableJavaFeature = true;
        private boolean enableSoFeature = true;
        private PatchConfig patchConfig;

        public PatchBuilder.Builder oldApk(Apk oldApk) {
            this.oldApk = oldApk;
            return this;
        }

        public PatchBuilder.Builder newApk(Apk newApk) {
            this.newApk = newApk;
            return this;
        }

        public PatchBuilder.Builder configuration(Configuration configuration) {
            this.configuration = configuration;
            return this;
        }

        public PatchBuilder.Builder variant(ApplicationVariant variant) {
            this.variant = variant;
            return this;
        }

        public PatchBuilder.Builder patchConfig(PatchConfig patchConfig) {
            this.patchConfig = patchConfig;
            return this;
        }

        public PatchBuilder.Builder setEnableJavaFeature(boolean enableJavaFeature) {
            this.enableJavaFeature = enableJavaFeature;
            return this;
        }

        public PatchBuilder.Builder setEnableSoFeature(boolean enableSoFeature) {
            this.enableSoFeature = enableSoFeature;
            return this;
        }

        /**
         * These assertions take effect only when the JVM runs with assertions enabled.
         */
        public PatchBuilder build() {
            assert oldApk != null;
            assert newApk != null;
            assert configuration != null;
            assert variant != null;
            PatchBuilder patchBuilder = new PatchBuilder(variant, configuration, patchConfig);
            patchBuilder.setOldApk(oldApk);
            patchBuilder.setNewApk(newApk);
            patchBuilder.setEnableJavaFeature(enableJavaFeature);
            patchBuilder.setEnableSoFeature(enableSoFeature);
            return patchBuilder;
        }
    }
}
