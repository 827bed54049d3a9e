/*
 * Generates QR code PNGs for page scripts. create reads the text, file name and size from JSON. If
 * the PNG is not already in the app's QRCode folder, it encodes the text, trims the margin with
 * deleteWhite, paints the modules into a bitmap and saves it, returning the saved path or an empty
 * string on failure. fileExist reports as a string whether a PNG exists under the external storage
 * root, and getAppName caches the app name used in the folder path.
 */
package com.lanrotec.rms.mobile.util;

import android.graphics.Bitmap;
import android.os.Environment;

import com.lanrotec.rms.mobile.plt.DmApp;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 二维码生成插件。
 */
public class TwoDimensionCode {
	
	/**
	 * Filled on the first getAppName call and shared by all instances.
	 */
	private static String appName = null; //webapp部署名称

	/**
	 * 生成指定的二维码，并保存到指定位置
	 * @param activity
	 * @param json {"text":内容,"fileName":文件名,"width":图片大小}
	 * @return 二维码图片的路径，失败时返回空串
	 */
	public String create(HplusActivity activity, String json) {
		try {
			JSONObject jo = new JSONObject(json);
			String text = jo.getString("text");
			String fileName = jo.getString("fileName");
			String file = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"+getAppName(activity)+"/QRCode/";
			String saveFile = file+fileName+".png";
			File f = new File(saveFile);
			// An existing file is returned unchanged, so a different text or width with the same
			// fileName still gets the old image.
			if(!f.exists()){
				int width = jo.getInt("width");
				// Height is read from the same "width" key, so the code is always square.
				int height = jo.getInt("width");
				// Asks for 30% more size before trimming: a width of 200 gives extra 60 and a
				// 260x260 encode.
				int extra = (width*30)/100;
				// This check comes after the JSON reads, so empty text returns "" without creating
				// a file.
				if (text == null || "".equals(text) || text.length() < 1) return "";
				// 生成二维矩阵,编码时指定大小
				Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
				hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
				BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width+extra, height+extra, hints);
				matrix = deleteWhite(matrix);
				int width2 = matrix.getWidth();
				int height2 = matrix.getHeight();
				int[] pixels = new int[width2*height2];
				for (int y = 0; y < height2; y++) {
					for (int x = 0; x < width2; x++) {
						if (matrix.get(x, y)){
							// Set modules become opaque black and all others opaque white, in
							// ARGB.
							pixels[y*width2+x] = 0xff000000;
						}else{
							pixels[y*width2+x] = 0xffffffff;
						}
					}
				}
				Bitmap bitmap = Bitmap.createBitmap(width2, height2, Bitmap.Config.ARGB_8888);
				bitmap.setPixels(pixels, 0, width2, 0, 0, width2, height2);
				File fp = new File(file);
				if(!fp.exists()){fp.mkdirs();}
				f.createNewFile();
				FileOutputStream out = new FileOutputStream(saveFile);
				// PNG is lossless, so the quality value 50 does not reduce the image.
				bitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
				out.close();
			}
			return saveFile;
		} catch (WriterException e) {
			e.printStackTrace();
			return "";
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "";
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * 判断文件路径是否存在。
	 * @param activity
	 * @param filename: 文件的路径.
	 * @return 返回true,如果此件存在，否则返回false
	 */
	public String fileExist(HplusActivity activity, String filename){
		String result = "true";
		try {
			// The caller passes a path relative to the external storage root, without ".png". The
			// answer is "true" or "false" as a string, or "e:" plus the message on an error.
			File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+ filename+".png");
			if( f.exists()){
				result = "true";
			}else{
				result = "false";
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = "e:"+e.getMessage();
		}
		return result;
	}

	/**
	 * 去除Matrix上下左右白色边框
	 * 
	 * @param matrix
	 * @return
	 */
	private  BitMatrix deleteWhite(BitMatrix matrix){
        // ex adds 20 to each side and the copied bits are shifted by 10, which leaves a 10-module
        // white border on every side. For example, a 200x200 code rectangle becomes a 220x220
        // matrix with the code in rows and columns 10 to 209.
        int ex=20;
        // 获取非白区域的外接矩形 {left, top, width, height}
        int[] rec = matrix.getEnclosingRectangle();
        // 宽
        int resWidth = rec[2] + ex;
        // 高
        int resHeight = rec[3] + ex;
        BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
        // clear() sets every bit to white before the code bits are copied in.
        resMatrix.clear();
        for (int i = 0; i < rec[2]; i++) {
            for (int j = 0; j < rec[3]; j++) {
                if (matrix.get(i + rec[0], j + rec[1])){
                	resMatrix.set(i + 10, j + 10);
                }
            }
        }
        return resMatrix;
	}
	
	private String getAppName(HplusActivity activity){
		if(appName == null){
			//获取应用名称
			DmApp app = new DmApp(activity);
			appName = app.getString(activity, "appName");
		}
		return appName;
	}
	
}
