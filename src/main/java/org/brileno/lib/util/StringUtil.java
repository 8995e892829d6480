/*
 * A string counts as empty only if it is null or has length zero. Whitespace does not count as
 * empty.
 */
package org.brileno.lib.util;

public class StringUtil
{
  /**
   * 根据传入参数, 校验该字符串是否为空.
   */
  public static boolean IsEmpty(String str)
  {
    return (str == null) || ("".equalsIgnoreCase(str));
  }
}
