package com.efiAnalytics.remotefileaccess;

/**
 * Stand-in bean of the outside remote file access library: names a directory.
 */
public class GenericDirectoryIdentifier {
	private String directoryId;

	public void setDirectoryId(String directoryId) {
		this.directoryId = directoryId;
	}
}
