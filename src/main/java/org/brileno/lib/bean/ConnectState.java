/*
 * Connection lifecycle states.
 */
package org.brileno.lib.bean;

public enum ConnectState {
	Init, Ready, Connecting, Connected, Disconnected, Reconnecting
}
