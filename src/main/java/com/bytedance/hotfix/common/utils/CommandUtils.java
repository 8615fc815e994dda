package com.bytedance.hotfix.common.utils;

import com.bytedance.hotfix.common.exception.CommandException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class CommandUtils {

  /**
   * Runs the command, split on whitespace, in workingDir (the current directory when null),
   * and returns its output. A non-zero exit fails with the command's output as message.
   */
  public static String executeCommand(String command, File workingDir)
      throws IOException, CommandException {
    Process process = new ProcessBuilder(command.trim().split("\\s+"))
        .directory(workingDir)
        .redirectErrorStream(true)
        .start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int exitCode;
    try {
      exitCode = process.waitFor();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException("interrupted: " + command, e);
    }
    if (exitCode != 0) {
      throw new CommandException("command failed (" + exitCode + "): " + command + "\n" + output);
    }
    return output;
  }
}
