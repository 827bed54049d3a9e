/*
 * Exposed to page scripts as a synchronous call. compressImageSync takes an image path from the
 * first array element and, when either side is larger than 80, scales the decoded image to 80 by
 * 80 pixels. It writes the result as temp.png under the app's temp folder on external storage and
 * returns that path wrapped for JavaScript.
 */
package com.lanrotec.rms.mobile.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.webkit.JavascriptInterface;

import com.lanrotec.rms.mobile.plt.DmApplication;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class PicPlugin extends StandardFeature {
	
	/**
	 * The path ends with a separator so "temp.png" can be appended directly. Every call writes to
	 * the same file, replacing the previous result.
	 */
	String tempFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android/data"+File.separator+DmApplication.getInstance().getPackageName()+File.separator+"temp"+File.separator;
	@JavascriptInterface
	public String compressImageSync(IWebview iWebview,JSONArray array ) throws IOException{
		try {
			String imgPath=array.getString(0);
			LogUtil.i("imgPath==="+imgPath);
			int index=imgPath.indexOf("///");
			imgPath=imgPath.substring(Math.max(index, 0));
			LogUtil.i("exists=="+new File(imgPath).exists());
			File file = new File(tempFilePath);
			if(!file.exists()){
				file.mkdirs();
			}
			
			OutputStream out= new FileOutputStream(file.getAbsolutePath()+File.separator+"temp.png");
			BitmapFactory.Options option=new BitmapFactory.Options();
			int targetwidth=80;
			int targetHeight=80;
			Bitmap bitmap=BitmapFactory.decodeFile(imgPath, option);
			if(bitmap.getWidth()>targetwidth||bitmap.getHeight()>targetHeight){
				Matrix matrix = new Matrix();
				// Both scale factors are computed from the 80 target. For example, a 160x120 image
				// scales by 0.5 and about 0.667 and ends up 80x80, whatever its aspect ratio.
				matrix.postScale((float) (1.0 * targetwidth / bitmap.getWidth()), (float)(1.0 * targetwidth/ bitmap.getHeight()));
				bitmap= Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),bitmap.getHeight(), matrix, true);
			}
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			LogUtil.i("bitmap hight==="+bitmap.getHeight());
			out.flush();
			out.close();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This line is also reached after a JSONException, so the path is returned even when
		// nothing was written.
		return JSUtil.wrapJsVar(tempFilePath+"temp.png");
	}
}
