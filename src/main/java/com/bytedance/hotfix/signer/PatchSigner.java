/*
 * Signs a patch archive with jarsigner in two stages. The input is unpacked into a scratch folder
 * beside the output file. If that folder holds an unsigned inner jar, the jar is signed into a new
 * file next to it and the unsigned copy is removed. The folder is then zipped into a package, and
 * that package is signed into the output file. The scratch folder is deleted after success and
 * when signing or packaging fails, and such failures are thrown as PatchSignerException; instances
 * come only from Builder, and main connects the argument parser to it.
 */
package com.bytedance.hotfix.signer;

import com.bytedance.hotfix.common.exception.CommandException;
import com.bytedance.hotfix.common.utils.CommandUtils;
import com.bytedance.hotfix.common.utils.FileUtils;
import com.bytedance.hotfix.common.utils.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipOutputStream;

public class PatchSigner {

  /**
   * Inner jar looked for at the top of the unpacked input; when present, it is signed into
   * SIGNED_JAVA_PATCH_NAME.
   */
  private static final String UNSIGNED_JAVA_PATCH_NAME = "patch-unsigned.jar";

  private static final String SIGNED_JAVA_PATCH_NAME = "patch.jar";

  private static final String UNSIGNED_PATCH_PACKAGE_NAME = "unsigned.patch";

  /**
   * Scratch folder created beside the output file and wiped before and after each sign run.
   */
  private static final String WORKSPACE_DIR_NAME = "sign-workspace";

  private File storeFile;
  private File outputFile;
  private String storePassword;
  private String keyPassword;
  private File inputFile;
  private String keyAlias;

  /**
   * Set by sign from outputFile and inputFile, so they hold meaningful paths only once sign has
   * started.
   */
  private File unzipDir;
  private File workspaceDir;

  private PatchSigner() {

  }

  public void sign() {
    // Must be set first, because getUnzipDir builds its path under workspaceDir.
    workspaceDir = new File(outputFile.getParent(), WORKSPACE_DIR_NAME);
    unzipDir = getUnzipDir(inputFile);
    // Removes leftovers from an earlier run so stale files are not packed into the new package.
    FileUtils.deleteFile(workspaceDir);
    FileUtils.unzip(inputFile, unzipDir);
    File unsignedJavaPatchFile = getUnsignedJavaPatchFile();
    if (FileUtils.isExist(unsignedJavaPatchFile)) {
      File signedJavaPatchFile = getSignedJavaPatchFile();
      try {
        signFile(unsignedJavaPatchFile, signedJavaPatchFile);
      } catch (IOException | CommandException e) {
        e.printStackTrace();
        clearWorkspace();
        throw new PatchSignerException(String.format("sign java patch %s failed. %s"
            , UNSIGNED_JAVA_PATCH_NAME, e.getMessage()));
      }
      // Removed so the repacked package carries only the signed inner jar.
      FileUtils.deleteFile(unsignedJavaPatchFile);
    }
    File unsignedPatchPackageFile = getUnsignedPatchPackageFile();
    try (FileOutputStream fos = new FileOutputStream(unsignedPatchPackageFile);
         ZipOutputStream zos = new ZipOutputStream(fos)) {
      // zip closes zos, which completes the archive on disk before jarsigner reads it on the next
      // line.
      FileUtils.zip(unzipDir, zos);
      signFile(unsignedPatchPackageFile, outputFile);
    } catch (IOException | CommandException e) {
      e.printStackTrace();
      clearWorkspace();
      throw new PatchSignerException(String.format("sign patch %s failed. %s"
          , inputFile.getName(), e.getMessage()));
    }
    clearWorkspace();
  }

  private void clearWorkspace() {
    FileUtils.deleteFile(workspaceDir);
  }

  /**
   * Runs jarsigner with a SHA1 digest and a SHA1withRSA signature, writing a signed copy to
   * outputFile; failures arrive as IOException or CommandException for sign to wrap.
   */
  private void signFile(File inputFile, File outputFile) throws IOException, CommandException {
    List<String> signCommand = Arrays.asList("jarsigner",
        "-keystore", storeFile.getPath(),
        "-signedjar", outputFile.getAbsolutePath(),
        "-digestalg", "SHA1",
        "-sigalg", "SHA1withRSA",
        "-storepass", storePassword,
        "-keypass", keyPassword,
        inputFile.getAbsolutePath(),
        keyAlias);
    CommandUtils.executeCommand(signCommand, null);
  }

  private File getUnsignedPatchPackageFile() {
    return new File(workspaceDir, UNSIGNED_PATCH_PACKAGE_NAME);
  }

  private File getUnsignedJavaPatchFile() {
    return new File(unzipDir, UNSIGNED_JAVA_PATCH_NAME);
  }

  private File getSignedJavaPatchFile() {
    return new File(unzipDir, SIGNED_JAVA_PATCH_NAME);
  }

  private File getUnzipDir(File inputFile) {
    return new File(workspaceDir, getAvailableFileName(inputFile));
  }

  /**
   * Cuts at the first dot, unlike FileUtils.getFileNameNoExtension; for example, fix.v2.patch
   * gives fix.
   */
  private String getAvailableFileName(File file) {
    String fileName = file.getName();
    int index = fileName.indexOf(".");
    if (index == -1) {
      return fileName;
    }
    return fileName.substring(0, index);
  }

  /**
   * Collects settings; build validates them and copies them into a new signer, so later builder
   * calls do not affect a signer already built.
   */
  public static class Builder {

    private File storeFile;
    private File outputFile;
    private String storePassword;
    private String keyPassword;
    private File inputFile;
    private String keyAlias;

    public Builder storeFile(File storeFile) {
      this.storeFile = storeFile;
      return this;
    }

    public Builder outputFile(File outputFile) {
      this.outputFile = outputFile;
      return this;
    }

    public Builder storePassword(String storePassword) {
      this.storePassword = storePassword;
      return this;
    }

    public Builder keyPassword(String keyPassword) {
      this.keyPassword = keyPassword;
      return this;
    }

    public Builder inputFile(File inputFile) {
      this.inputFile = inputFile;
      return this;
    }

    public Builder keyAlias(String keyAlias) {
      this.keyAlias = keyAlias;
      return this;
    }

    /**
     * Checks that the input and keystore files exist, that an output is set, and that both
     * passwords and the alias are non-empty; the first failed check throws PatchSignerException
     * with its message.
     */
    public PatchSigner build() {
      runtimeAssert(FileUtils.isExist(inputFile), "input file not exist. ");
      runtimeAssert(outputFile != null, "output path is empty.");
      runtimeAssert(FileUtils.isExist(storeFile), "store file not exist.");
      runtimeAssert(!TextUtils.isEmpty(storePassword), "store password is empty.");
      runtimeAssert(!TextUtils.isEmpty(keyPassword), "key password is empty.");
      runtimeAssert(!TextUtils.isEmpty(keyAlias), "key alias is empty.");

      PatchSigner signer = new PatchSigner();
      signer.storeFile = storeFile;
      signer.outputFile = outputFile;
      signer.storePassword = storePassword;
      signer.keyPassword = keyPassword;
      signer.inputFile = inputFile;
      signer.keyAlias = keyAlias;
      return signer;
    }

    private void runtimeAssert(boolean cond, String errorMsg) {
      if (!cond) {
        throw new PatchSignerException(errorMsg);
      }
    }
  }

  /**
   * Prints usage and returns when --help appears anywhere in the arguments; otherwise builds and
   * runs one sign, and parse or validation errors are thrown as PatchSignerException.
   */
  public static void main(String[] args) {
    SignerCommand command = new SignerCommandParser().parse(args);
    if (command.printHelp) {
      System.out.println(SignerCommandParser.USAGE);
      return;
    }
    PatchSigner.Builder builder = command.build();
    builder.build().sign();
  }
}
