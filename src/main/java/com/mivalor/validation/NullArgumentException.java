/*
 * Argument error whose message names the argument, so "url" gives "url must not be null."
 */
package com.mivalor.validation;

public final class NullArgumentException extends IllegalArgumentException
{
  public NullArgumentException(String name) {
    super(name + " must not be null.");
  }
}
