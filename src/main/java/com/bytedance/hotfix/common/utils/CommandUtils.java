package com.bytedance.hotfix.common.utils;

import com.bytedance.hotfix.common.exception.CommandException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class CommandUtils {

  /**
   * Runs the command, one argument per element, in workingDir (the current directory when null),
   * and returns its output. A non-zero exit fails with the command's output as message.
   */
  public static String executeCommand(List<String> command, File workingDir)
      throws IOException, CommandException {
    Process process = new ProcessBuilder(command)
        .directory(workingDir)
        .redirectErrorStream(true)
        .start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int exitCode;
    try {
      exitCode = process.waitFor();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException("interrupted: " + String.join(" ", command), e);
    }
    if (exitCode != 0) {
      throw new CommandException(
          "command failed (" + exitCode + "): " + String.join(" ", command) + "\n" + output);
    }
    return output;
  }
}
