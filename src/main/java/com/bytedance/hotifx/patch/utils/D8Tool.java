/*
 * Compiles class or jar inputs into indexed dex files in the target directory with the D8
 * compiler, in debug mode and as intermediate output, with the given android jars as library.
 * Desugaring is turned on only when isDesugar is true, and only then are the extra classpath
 * entries passed to D8.
 */
package com.bytedance.hotifx.patch.utils;

import com.android.tools.r8.CompilationMode;
import com.android.tools.r8.D8;
import com.android.tools.r8.D8Command;
import com.android.tools.r8.DiagnosticsHandler;
import com.android.tools.r8.OutputMode;

import java.nio.file.Path;
import java.util.List;

public class D8Tool {

    /**
     * Adds no overrides, so every handler method is the default one from DiagnosticsHandler.
     */
    public static class D8DiagnosticsHandler implements DiagnosticsHandler {
    }

    public static void makeDex(List<Path> sourceFiles, Path destDirPath, List<Path> androidJar, List<Path> classPaths,boolean isDesugar) {
        try {
            long startTime = System.currentTimeMillis();
            D8DiagnosticsHandler diagnosticsHandler = new D8DiagnosticsHandler();
            D8Command.Builder builder = D8Command.builder(diagnosticsHandler)
                    .addProgramFiles(sourceFiles)
                    .setMode(CompilationMode.DEBUG)
                    .setOutput(destDirPath, OutputMode.DexIndexed)
                    .addLibraryFiles(androidJar)
                    .setIntermediate(true)
                    .setDisableDesugaring(false);
            if (isDesugar) {
                builder.setDisableDesugaring(false);
                builder.addClasspathFiles(classPaths);
            } else {
                builder.setDisableDesugaring(true);
            }
            D8.run(builder.build());

            System.out.println(String.format("dex cost time ：%s ms", System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            // Any failure, D8's included, is printed and then rethrown as an unchecked
            // RuntimeException that wraps the cause.
            e.printStackTrace();
            throw new RuntimeException("dex error！", e);
        }
    }

}
