package com.lanrotec.rms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.lanrotec.rms.mobile.rmsa.HplusActivity;
import com.lanrotec.rms.mobile.util.FilePlugin;
import com.lanrotec.rms.mobile.util.MediaPlugin;

import java.io.File;
import java.io.RandomAccessFile;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 4, 39, 47: pickers and capture apps, playing chat files, the SD card file list. */
public class FilesMediaTest extends AppTestBase {

	private static File file(File dir, String name, long size) throws Exception {
		File f = new File(dir, name);
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		// setLength gives the file its exact size without writing content.
		raf.setLength(size);
		raf.close();
		return f;
	}

	@Test
	public void sdcardFilesListFoldersFirstThenNamesWithSizes() throws Exception {
		HplusActivity activity = start();
		File dir = new File(Environment.getExternalStorageDirectory(), "files");
		new File(dir, "zeta").mkdirs();
		file(dir, "b.txt", 2048);
		file(dir, "A.txt", 10);
		// 1536 KiB is listed as 1.50M.
		file(dir, "Ab", 1536 * 1024);
		file(dir, ".hidden", 1);
		file(dir, "big.bin", 10 * 1024 * 1024 + 1);
		String[] entries = new FilePlugin().loadSdcardFiles(activity, dir.getAbsolutePath()).split("\\|");
		// Six entries exist, but the hidden file and the file just over 10 MiB are left out,
		// leaving 4.
		assertEquals(4, entries.length);
		// Folders come first. The folder entry's last field is cut off before comparing.
		assertEquals("true:" + dir + "/zeta:zeta", entries[0].substring(0, entries[0].lastIndexOf(':')));
		// 10 bytes is listed as 0.01K, since 10/1024 rounds to two decimals.
		assertEquals("false:" + dir + "/A.txt:A.txt:0.01K", entries[1]);
		assertEquals("false:" + dir + "/Ab:Ab:1.50M", entries[2]);
		// 2048 bytes is listed as 2.00K.
		assertEquals("false:" + dir + "/b.txt:b.txt:2.00K", entries[3]);
		// A missing folder answers an empty string.
		assertEquals("", new FilePlugin().loadSdcardFiles(activity, dir + "/none"));
	}

	@Test
	public void pickersAndCaptureAppsAreStartedForResults() {
		HplusActivity activity = start();
		new FilePlugin().selectVid(activity, "");
		ShadowActivity.IntentForResult video = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("video/*", video.intent.getType());
		assertEquals(FilePlugin.VIDEO_CODE, video.requestCode);
		new FilePlugin().selectPic(activity, "FILE");
		assertEquals(FilePlugin.IMAGE_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		String json = "{\"targetType\":\"person\",\"targetId\":42,\"fromId\":\"7\"}";
		new MediaPlugin().takePhoto(activity, json);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		new MediaPlugin().takeVideo(activity, json);
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		new MediaPlugin().takeAudio(activity, json);
		ShadowActivity.IntentForResult audio = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, audio.intent.getAction());
		// Audio recording uses request code 6.
		assertEquals(6, audio.requestCode);
		new MediaPlugin().takeAudio(activity, "{\"targetType\":\"person\"}");
		// Without a targetId, takeAudio starts nothing.
		assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
		new FilePlugin().displayFiles(activity, "");
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void playDownloadsAMissingFileThenOpensIt() throws Exception {
		startServer().enqueue(new MockResponse().setBody("IMG"));
		HplusActivity activity = start();
		new MediaPlugin().playImage(activity, "http://127.0.0.1:18080/rms/dialog/p9.png");
		// The local copy mirrors the URL path after /rms under Android/data/com.lanrotec.rms.
		File local = new File(Environment.getExternalStorageDirectory(), "Android/data/com.lanrotec.rms/dialog/p9.png");
		// 3 is the length of "IMG".
		await("downloaded image", () -> local.length() == 3);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.fromFile(local), view.getData());
		// The MIME type follows the .png extension.
		assertEquals("image/png", view.getType());
		new MediaPlugin().playFile(activity, "http://127.0.0.1:18080/rms/dialog/p9.png");
		// The file is already there, so playFile opens it without a second request.
		assertEquals(1, server.getRequestCount());
		assertEquals(Uri.fromFile(local), shadowOf(activity).getNextStartedActivity().getData());
	}
}
