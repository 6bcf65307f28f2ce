// Stand-in for the Easemob chat SDK's VoiceRecorder. A device: no sound is recorded here. It makes
// the voice file that a recording would fill and measures the recording's length.
package com.easemob.util;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

public class VoiceRecorder {
	private final Handler handler;
	private boolean recording;
	private long startTime;
	private File file;

	/** handler receives the amplitude frame (what = 0..13) while recording. */
	public VoiceRecorder(Handler handler) {
		this.handler = handler;
	}

	public String startRecording(String base, String chatId, Context context) {
		discardRecording();
		file = new File(PathUtil.getInstance().getVoicePath(), chatId + System.currentTimeMillis() + ".amr");
		try {
			file.createNewFile();
		} catch (IOException e) {
			file = null;
			return null;
		}
		recording = true;
		startTime = System.currentTimeMillis();
		handler.sendEmptyMessage(0);
		return file.getAbsolutePath();
	}

	/** Length in whole seconds, -1011 when nothing could be recorded. */
	public int stopRecoding() {
		if (!recording || file == null || !file.exists())
			return -1011;
		recording = false;
		return (int) ((System.currentTimeMillis() - startTime) / 1000);
	}

	public void discardRecording() {
		if (recording && file != null)
			file.delete();
		recording = false;
	}

	public boolean isRecording() {
		return recording;
	}

	public String getVoiceFilePath() {
		return file == null ? null : file.getAbsolutePath();
	}

	public String getVoiceFileName(String chatId) {
		return file == null ? null : file.getName();
	}
}
