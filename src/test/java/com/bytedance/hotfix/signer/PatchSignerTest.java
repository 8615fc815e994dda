/*
 * Tests the patch signer end to end and its argument parsing, running the JDK's keytool and
 * jarsigner as child processes. The main test builds a patch zip holding an unsigned inner jar and
 * native files, signs it through PatchSigner.main, and checks that both the outer file and the
 * renamed inner jar verify. Other tests check that an unreadable input fails at unzipping without
 * leaving output, that bad arguments are refused with specific messages, and that --help prints
 * usage.
 */
package com.bytedance.hotfix.signer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PatchSignerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Runs a command with stderr merged into stdout, reads all output before waiting so the child
   * cannot block on a full pipe, and fails with the command line and its output on a non-zero
   * exit.
   */
  static String run(String... command) throws Exception {
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes());
    assertEquals(String.join(" ", command) + "\n" + output, 0, process.waitFor());
    return output;
  }

  /** The signer uses SHA1withRSA, which this JDK's jarsigner treats as unsigned unless allowed. */
  public static void assertVerified(File jar, File dir) throws Exception {
    File security = new File(dir, "sha1.security");
    // Replaces the disabled jar algorithm list with only MD2 and MD5, leaving SHA1 allowed for
    // this one jarsigner run.
    java.nio.file.Files.write(security.toPath(), "jdk.jar.disabledAlgorithms=MD2, MD5\n".getBytes());
    String output = run("jarsigner", "-J-Djava.security.properties=" + security, "-verify", jar.getPath());
    // The exit code alone does not show a signature, so the printed verdict is checked.
    assertTrue(output, output.contains("jar verified."));
  }

  @Test
  public void signsPatchAndJavaPatchInside() throws Exception {
    // The folder name contains a space, so the keystore path given to keytool and the signer
    // contains one too.
    File keystore = new File(tmp.newFolder("key store"), "test.jks");
    run("keytool", "-genkeypair", "-keystore", keystore.getPath(), "-storepass", "storepass",
        "-keypass", "storepass", "-alias", "key", "-keyalg", "RSA", "-dname", "CN=test", "-validity", "365");
    File javaPatch = tmp.newFile("patch-unsigned.jar");
    try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(javaPatch))) {
      zos.putNextEntry(new ZipEntry("classes.dex"));
      zos.write(new byte[] {1, 2, 3});
    }
    File input = tmp.newFile("app-unsigned.patch");
    // The input patch holds the unsigned Java patch jar, so-info.txt, an explicit lib/ directory
    // entry and one native library.
    try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(input))) {
      zos.putNextEntry(new ZipEntry("patch-unsigned.jar"));
      zos.write(java.nio.file.Files.readAllBytes(javaPatch.toPath()));
      zos.putNextEntry(new ZipEntry("so-info.txt"));
      zos.write("libfoo.so".getBytes());
      zos.putNextEntry(new ZipEntry("lib/"));
      zos.putNextEntry(new ZipEntry("lib/arm64-v8a/libfoo.so"));
      zos.write(new byte[] {4, 5});
    }
    File output = new File(tmp.newFolder("out dir"), "app.patch");

    PatchSigner.main(new String[] {"--input=" + input, "--output=" + output, "--storeFile=" + keystore,
        "--storePassword=storepass", "--keyPassword=storepass", "--keyAlias=key"});

    assertVerified(output, tmp.getRoot());
    try (ZipFile zip = new ZipFile(output)) {
      assertTrue(zip.getEntry("patch.jar") != null);
      assertTrue(zip.getEntry("lib/arm64-v8a/libfoo.so") != null);
      // The signer stores the inner jar as patch.jar and drops the unsigned name.
      assertEquals(null, zip.getEntry("patch-unsigned.jar"));
      assertTrue(zip.getEntry("META-INF/MANIFEST.MF") != null);
      File inner = new File(tmp.getRoot(), "inner.jar");
      java.nio.file.Files.copy(zip.getInputStream(zip.getEntry("patch.jar")), inner.toPath());
      assertVerified(inner, tmp.getRoot());
    }
    // The signer's scratch folder next to the output must be gone after a successful run.
    assertTrue(!new File(output.getParentFile(), "sign-workspace").exists());
  }

  @Test
  public void corruptInputFailsAtUnzip() throws Exception {
    File input = tmp.newFile("broken.patch");
    java.nio.file.Files.write(input.toPath(), "not a zip".getBytes());
    // The keystore is an empty file; the test only expects the unzip error.
    File keystore = tmp.newFile("test.jks");
    File output = new File(tmp.newFolder("out"), "app.patch");
    try {
      new PatchSigner.Builder().inputFile(input).outputFile(output).storeFile(keystore)
          .storePassword("storepass").keyPassword("storepass").keyAlias("key").build().sign();
      fail("signed a corrupt patch");
    } catch (IllegalStateException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("unzip file"));
    }
    assertTrue(!output.exists());
  }

  @Test
  public void parserRefusesBadArguments() {
    // Each bad argument list pairs by index with a fragment of the expected message: no arguments,
    // an option without =value, an unknown option, and an empty value.
    String[][] bad = {{}, {"--input"}, {"--colour=red"}, {"--input="}};
    String[] messages = {"necessary args need", "unavailable arg --input", "unknown option --colour",
        "the value of arg --input is empty"};
    for (int i = 0; i < bad.length; i++) {
      try {
        new SignerCommandParser().parse(bad[i]);
        fail("accepted " + String.join(" ", bad[i]));
      } catch (PatchSignerException e) {
        assertTrue(e.getMessage(), e.getMessage().contains(messages[i]));
      }
    }
  }

  @Test
  public void helpPrintsUsageAndSignsNothing() {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // System.out is swapped for a buffer to capture the usage text and restored in finally even if
    // main throws.
    System.setOut(new PrintStream(buffer));
    try {
      PatchSigner.main(new String[] {"--help"});
    } finally {
      System.setOut(out);
    }
    assertTrue(buffer.toString().startsWith("Usage: patch-signer"));
  }
}
