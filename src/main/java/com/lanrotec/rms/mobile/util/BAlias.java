package com.lanrotec.rms.mobile.util;

import android.webkit.JavascriptInterface;

import com.lanrotec.rms.mobile.plt.DmApplication;
import com.lanrotec.rms.mobile.plt.DmDbHelper;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 别名绑定/解绑设置
 * 
 */
public class BAlias extends StandardFeature {
	@JavascriptInterface
	public String bindAlias(IWebview pWebview, JSONArray array)
			throws org.json.JSONException {
		PushManager pushManager = PushManager.getInstance();
		HplusActivity localActivity = DmApplication.getInstance().getHplusActivity();
		String userId = array.getString(0);
		// 设置用户tag
		Tag tag_user = new Tag();
		tag_user.setName(userId);
		pushManager.setTag(localActivity, new Tag[] {tag_user});
		// 绑定用户别名
		boolean flag = pushManager.bindAlias(localActivity, userId);

		if (flag)
			LogUtil.i("userid=" + userId + "绑定成功!");
		else
			LogUtil.i("userid=" + userId + "绑定失败!");

		return JSUtil.wrapJsVar(flag);
	}
	
	@JavascriptInterface
	public String unbindAlias(IWebview pWebview, JSONArray array){
		boolean flag = false;
		String jsonStr = DmDbHelper.getInstance().selectSql("select id from user");
		String userId = null;
		try {
			userId = new JSONArray(jsonStr).getJSONObject(0).getString("id");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		if(userId != null){
			flag = PushManager.getInstance().unBindAlias(DmApplication
					.getInstance().getHplusActivity(), userId, true);
			LogUtil.i("userId="+ userId+"," + "解绑成功!");
		}
	
		return  JSUtil.wrapJsVar(flag);
	}
}
