/*
 * Serves file operations for the page: listing a folder as a delimited string, and launching the
 * system pickers for images and videos. loadSdcardFiles filters, sorts and formats entries with
 * stringCompare and getSizeStr. selectPic stores its mode in the static chooseType and picks a
 * request code from it.
 */
package com.lanrotec.rms.mobile.util;

import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;

import com.lanrotec.rms.mobile.rmsa.HplusActivity;

import io.dcloud.common.DHInterface.StandardFeature;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 文件操作类
 */
public class FilePlugin extends StandardFeature {

	public final static int IMAGE_CODE = 2;
	public final static int VIDEO_CODE = 3;
	public final static int IMAGES_CODE = 4;
	public final static int IMAGE_CODE_RE = 5;

	private static final DecimalFormat df = new DecimalFormat("0.00");
	/**
	 * Files larger than this (10,485,760 bytes) are left out of listings.
	 */
	private static final int SIZE_MAX = 10 * 1024 * 1024;// 10m
	private static final int SIZE_M = 1024 * 1024;
	private static final int SIZE_K = 1024;

	/**
	 * Static, so the last selectPic mode is shared by every instance and kept between calls.
	 */
	private static String chooseType = "";

	/**
	 * 加载指定文件夹下的文件列表 返回:
	 * 是否文件夹:文件绝对路径:文件名称:文件大小格式化之后的值|是否文件夹:文件绝对路径:文件名称
	 */
	public String loadSdcardFiles(HplusActivity activity, String params) {
		String path = params;
		if ("".equals(path)) {// 如果为空默认为SDCard根目录
			path = Environment.getExternalStorageDirectory().getPath();
		}

		File root = new File(path);
		File[] fs = root.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (pathname.isHidden() || pathname.length() > SIZE_MAX) {
					return false;
				} else {
					return true;
				}
			}
		});

		// listFiles returns null when the path is not a readable directory; the page then gets "",
		// the same as for an empty folder.
		if (fs == null) {// 不是可读的文件夹
			return "";
		}
		// Arrays.asList is backed by fs, so sorting the list also reorders fs, which the loop
		// below walks.
		List<File> list = Arrays.asList(fs);
		Collections.sort(list, new Comparator<File>() {

			@Override
			public int compare(File lhs, File rhs) {
				// Folders come before files; two folders or two files are ordered by name.
				if (lhs.isDirectory() && rhs.isFile()) {
					return -1;
				} else if (lhs.isFile() && rhs.isDirectory()) {
					return 1;
				} else {
					return stringCompare(lhs.getName(), rhs.getName());
				}
			}

		});

		StringBuffer sb = new StringBuffer();
		if (fs.length > 0) {
			for (File f : fs) {
				// Every entry, folders included, gets all four fields, e.g.
				// false:/sdcard/a.txt:a.txt:1.50K.
				sb.append(f.isDirectory() + ":" + f.getAbsolutePath() + ":" + f.getName() + ":"
						+ getSizeStr(f.length()) + "|");
			}
		}

		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);// 最后一个|去掉
		}

		return sb.toString();
	}

	/**
	 * 打开图片选择器
	 */
	public void displayFiles(HplusActivity activity, String params) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// startActivity asks for no result, so the chosen image is not returned to this code.
		activity.startActivity(intent);
	}

	/**
	 * 选择图片
	 */
	public void selectPic(HplusActivity activity, String params) {
		LogUtil.i("filepluginparams==" + params);
		chooseType = params;
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		// This replaces ACTION_PICK with ACTION_GET_CONTENT but keeps the image URI and type set
		// above.
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// "PIC" uses IMAGE_CODE_RE (5) and any other value uses IMAGE_CODE (2), so the returned
		// result shows which mode was requested.
		if (params.equals("PIC")) {
			activity.startActivityForResult(intent, IMAGE_CODE_RE);
		} else {
			activity.startActivityForResult(intent, IMAGE_CODE);
		}
	}

	/**
	 * 选择视频
	 */
	public void selectVid(HplusActivity activity, String params) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("video/*");
		activity.startActivityForResult(intent, VIDEO_CODE);
	}

	public void onActivityResult(HplusActivity activity, int requestCode, int resultCode, Intent data) {
	}

	/**
	 * 文件大小格式化，1M以上以M为单位，否则以K为单位
	 */
	private String getSizeStr(long size) {
		// 1572864 bytes gives 1.50M; 1536 bytes gives 1.50K; 0 gives 0.00K.
		if (size >= SIZE_M) {
			return df.format(size / (double) SIZE_M) + "M";
		} else {
			return df.format(size / (double) SIZE_K) + "K";
		}
	}

	/**
	 * 按字符比较文件名，小写字母视同大写字母；任一为空串时视为相等
	 */
	private int stringCompare(String str1, String str2) {
		int result = 0;
		// A null name sorts before a non-null one, and two nulls compare as 0.
		if (str1 != null || str2 != null) {
			if (str1 == null && str2 != null) {
				result = -1;
			} else if (str2 == null && str1 != null) {
				result = 1;
			} else if (str1.length() != 0 && str2.length() != 0) {
				char[] cs1 = str1.toCharArray();
				char[] cs2 = str2.toCharArray();
				int length = Math.min(cs1.length, cs2.length);
				for (int index = 0; index < length; index++) {
					int ch1 = cs1[index];
					int ch2 = cs2[index];
					// Only ASCII a-z is folded, so 'b' (98) becomes 66 ('B'). Other characters
					// compare by raw code, so '_' (95) sorts after every letter (65 to 90).
					if (ch1 > 96 && ch1 < 123) {// a-z 转为 A-Z
						ch1 -= 32;
					}
					if (ch2 > 96 && ch2 < 123) {
						ch2 -= 32;
					}
					if (ch1 > ch2) {
						return 1;
					}
					if (ch1 < ch2) {
						return -1;
					}
				}
				// When one name is a prefix of the other, the shorter sorts first, so "ab" comes
				// before "abc".
				if (cs1.length > cs2.length) {
					return 1;
				}
				if (cs1.length < cs2.length) {
					result = -1;
				}
				return result;
			}
		}
		return result;
	}
}
