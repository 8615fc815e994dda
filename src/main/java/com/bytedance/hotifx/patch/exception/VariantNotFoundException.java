/*
 * Checked exception that only hands a caller-supplied message to its Exception superclass.
 */
package com.bytedance.hotifx.patch.exception;

public class VariantNotFoundException extends Exception {
  public VariantNotFoundException(String msg) {
    super(msg);
  }
}
