/*
 * Plain holder for parsed command-line values; build passes them to a PatchSigner.Builder
 * unchecked, and validation happens later in Builder.build.
 */
package com.bytedance.hotfix.signer;

import java.io.File;

public class SignerCommand {

  public boolean printHelp = false;
  public boolean printVersion = false;

  public File storeFile;
  public File outputFile;
  public String storePassword;
  public String keyPassword;
  public File inputFile;
  public String keyAlias;

  public PatchSigner.Builder build() {
    return new PatchSigner.Builder()
        .inputFile(inputFile)
        .outputFile(outputFile)
        .storeFile(storeFile)
        .storePassword(storePassword)
        .keyPassword(keyPassword)
        .keyAlias(keyAlias);
  }
}
