/*
 * Reply to checkAppversion: the newest version string, a can_use flag and a message.
 */
package com.syvetor.gaper.model;

public class AppVersion {
	public String new_version;
	public int can_use;
	public String version_message;
}
