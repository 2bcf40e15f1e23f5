package com.efiAnalytics.remotefileaccess;

import com.efiAnalytics.remotefileaccess.http.HttpDirectoryInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in bean of the outside remote file access library: a directory's files and figures.
 */
public class DirectoryFiles {
	private HttpDirectoryInfo directoryInformation;
	private List<RemoteFileDescriptor> files = new ArrayList<>();

	public void setDirectoryInformation(HttpDirectoryInfo directoryInformation) {
		this.directoryInformation = directoryInformation;
	}

	public List<RemoteFileDescriptor> getFiles() {
		return files;
	}

	public void setFiles(List<RemoteFileDescriptor> files) {
		this.files = files;
	}
}
