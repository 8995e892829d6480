/*
 * Two failure kinds: network unavailable, or any other cause.
 */
package org.brileno.lib.constant;

public enum ErrorCodeConstant
{
  /**
   * 网络不可用.
   */
  NETWORK_DISABLE, 
  /**
   * 其他原因.
   */
  OTHER
}
