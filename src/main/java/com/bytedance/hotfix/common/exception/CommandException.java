/*
 * Checked exception carrying only a message; signing catches it around command runs.
 */
package com.bytedance.hotfix.common.exception;

public class CommandException extends Exception {

  public CommandException(String message) {
    super(message);
  }
}
