/*
 * Unchecked exception for argument, validation and signing failures in the signer.
 */
package com.bytedance.hotfix.signer;

public class PatchSignerException extends RuntimeException {

  public PatchSignerException(String msg) {
    super(msg);
  }
}
