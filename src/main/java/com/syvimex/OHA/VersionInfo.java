/*
 * Plain holder of a version string, an enabled flag, an old version and a path.
 */
package com.syvimex.OHA;

public class VersionInfo {
	public String version = "NA";
	public boolean enabled = false;
	public String oldVersion = "old" ;
	public String path =null;
}
