// Stand-in for the Easemob chat SDK's FileMessageBody: a payload carried as a file. The in-process
// chat service "uploads" a file by giving it its file:// address as the remote url.
package com.easemob.chat;

import com.easemob.EMCallBack;

import java.io.File;

public abstract class FileMessageBody extends MessageBody {
	String localUrl;
	String remoteUrl;
	String fileName;
	EMCallBack downloadCallback;

	FileMessageBody(File file) {
		if (file != null) {
			localUrl = file.getAbsolutePath();
			fileName = file.getName();
		}
	}

	public void setDownloadCallback(EMCallBack callback) {
		downloadCallback = callback;
	}

	public String getFileName() {
		return fileName;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}

	/** Makes the file available to receivers: its address becomes the remote url. */
	void upload() {
		if (remoteUrl == null && localUrl != null)
			remoteUrl = new File(localUrl).toURI().toString();
	}

	/** Fetches the remote file to the local side; false if it is gone. */
	boolean download() {
		if (remoteUrl != null && remoteUrl.startsWith("file:")) {
			File f = new File(java.net.URI.create(remoteUrl));
			if (f.exists()) {
				localUrl = f.getAbsolutePath();
				return true;
			}
		}
		return localUrl != null && new File(localUrl).exists();
	}

	FileMessageBody fill(FileMessageBody from) {
		localUrl = from.localUrl;
		remoteUrl = from.remoteUrl;
		fileName = from.fileName;
		return this;
	}
}
