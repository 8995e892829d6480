/*
 * Checked exception type with no state or message of its own.
 */
package org.brileno.lib.exception;

public class DeviceNotBindException extends Exception
{
  private static final long serialVersionUID = -985607838119182291L;
}
