/*
 * Turns --option=value arguments into a SignerCommand, recognizing --help and six value options. A
 * malformed, empty-valued or unknown argument prints its message and throws PatchSignerException,
 * so parsing stops at the first bad argument.
 */
package com.bytedance.hotfix.signer;

import com.bytedance.hotfix.common.utils.TextUtils;

import java.io.File;
import java.util.Arrays;

public class SignerCommandParser {

  public static final String USAGE = String.join("\n", Arrays.asList(
      "Usage: patch-signer --input=<path> --output=<path> --storeFile=<path> --storePassword=<string> --keyPassword=<string> --keyAlias=<string> [--help]",
      "Options: ",
      "--help                    show help",
      "--input=<path>            the input patch file path that need to sign",
      "--output=<path>           the output path",
      "--storeFile=<path>        the store file path",
      "--storePassword=<string>  the password of store file",
      "--keyPassword=<string>    the key password",
      "--keyAlias                the key alias"
  ));

  public SignerCommand parse(String[] args) {
    SignerCommand command = new SignerCommand();
    // An empty argument list fails here instead of reaching Builder validation.
    if (args.length == 0) {
      parseError("necessary args need. add --help");
    }
    for (int i = 0; i < args.length; i++) {
      String arg = args[i].trim();
      // Matched only exactly after trimming, and it does not stop the loop, so later bad arguments
      // still throw.
      if (TextUtils.equals(arg, "--help")) {
        command.printHelp = true;
      } else {
        if (!arg.contains("=")) {
          parseError("unavailable arg " + arg);
          return null;
        }
        // split only at the first '=' so values may contain '='
        String[] optionKv = arg.split("=", 2);
        // Given the '=' check above, the limited split yields two parts; an empty value such as
        // --input= reaches parseItemArg as "" and is rejected there.
        if (optionKv.length != 2) {
          parseError("unavailable arg " + arg);
        }
        String option = optionKv[0];
        String value = optionKv[1];
        parseItemArg(option, value, command);
      }
    }
    return command;
  }

  /**
   * Option names are case-sensitive, and a repeated option overwrites the earlier value.
   */
  private void parseItemArg(String option, String value, SignerCommand command) {
    if (TextUtils.isEmpty(value)) {
      parseError(String.format("the value of arg %s is empty.", option));
    }
    if (TextUtils.equals(option, "--input")) {
      command.inputFile = new File(value);
      return;
    }

    if (TextUtils.equals(option, "--output")) {
      command.outputFile = new File(value);
      return;
    }

    if (TextUtils.equals(option, "--storeFile")) {
      command.storeFile = new File(value);
      return;
    }

    if (TextUtils.equals(option, "--storePassword")) {
      command.storePassword = value;
      return;
    }

    if (TextUtils.equals(option, "--keyPassword")) {
      command.keyPassword = value;
      return;
    }

    if (TextUtils.equals(option, "--keyAlias")) {
      command.keyAlias = value;
      return;
    }

    parseError("unknown option " + option + ", add --help");
  }

  /**
   * Echoes to stdout before throwing, so the message is shown even if a caller swallows the
   * exception.
   */
  private void parseError(String errorMsg) {
    System.out.println(errorMsg);
    throw new PatchSignerException("parse command failed. " + errorMsg);
  }
}
