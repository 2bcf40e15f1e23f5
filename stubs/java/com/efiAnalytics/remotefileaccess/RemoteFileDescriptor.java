package com.efiAnalytics.remotefileaccess;

/**
 * Stand-in bean of the outside remote file access library: one file of a directory.
 */
public class RemoteFileDescriptor {
	private String name;
	private long lastModified;
	private long size;
	private GenericDirectoryIdentifier directory;

	public void setName(String name) {
		this.name = name;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setDirectory(GenericDirectoryIdentifier directory) {
		this.directory = directory;
	}
}
