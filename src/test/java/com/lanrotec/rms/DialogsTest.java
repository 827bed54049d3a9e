package com.lanrotec.rms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.lanrotec.rms.mobile.plt.DmDialog;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;
import com.lanrotec.rms.mobile.rmsa.plugin.HXPlugin;
import com.lanrotec.rms.mobile.util.CustomProgressDialog;
import com.lanrotec.rms.mobile.util.DatePickerPlugin;

import io.dcloud.common.DHInterface.IWebview;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 20 to 22: DmDialog, the waiting dialog, date and time pickers. */
public class DialogsTest extends AppTestBase {

	private HplusActivity activity;

	private DmDialog dialogs() {
		activity = start();
		// The DmDialog object the page calls, taken from the page's JavaScript interfaces.
		return (DmDialog) shadowOf(activity.getTopWebView().obtainWebview()).getJavascriptInterface("DmDialog");
	}

	/** Types into the latest input dialog key by key at the cursor and presses a button. */
	private String type(String text, int button) {
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(dialog).getView();
		// Clears any default text, such as the "1" of the number dialog, so only the typed keys
		// remain.
		input.setText("");
		for (char key : text.toCharArray())
			input.getText().insert(input.getSelectionStart(), String.valueOf(key));
		// Read before the click, because the click closes the dialog.
		String shown = input.getText().toString();
		dialog.getButton(button).performClick();
		idle();
		return shown;
	}

	@Test
	public void toastAndProgressDialog() {
		DmDialog dialogs = dialogs();
		dialogs.toast("已保存");
		idle();
		assertEquals("已保存", ShadowToast.getTextOfLatestToast());
		dialogs.progressStart("加载中");
		idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof CustomProgressDialog);
		assertTrue(progress.isShowing());
		dialogs.progressStop();
		assertFalse(progress.isShowing());
	}

	@Test
	public void inputDialogsFilterTheirEntryAndAnswerQuotedStrings() throws Exception {
		DmDialog dialogs = dialogs();
		IWebview page = activity.getTopWebView();
		dialogs.textInputDialog("名称", "", "", "onName", "onCancel");
		// Quotes, slashes and backslashes are dropped, so the text can sit inside the quoted
		// script argument.
		assertEquals("周报终稿", type("周'报\"终/稿\\", DialogInterface.BUTTON_POSITIVE));
		assertEquals("javascript:onName(\"周报终稿\");", lastScript(page, "onName"));
		dialogs.decimalInputDialog("金额", "", "", "onAmount", "onCancel");
		// The decimal field keeps two decimals: 3.14159 becomes 3.14.
		assertEquals("3.14", type("3.14159", DialogInterface.BUTTON_POSITIVE));
		assertEquals("javascript:onAmount(\"3.14\");", lastScript(page, "onAmount"));
		dialogs.numberInputDialog("数量", "1", "请输入", "onCount", "onCancel");
		// The number field takes digits only, so the quote is dropped.
		assertEquals("42", type("4'2", DialogInterface.BUTTON_POSITIVE));
		assertEquals("javascript:onCount(\"42\");", lastScript(page, "onCount"));
		dialogs.passwordInputDialog("密码", "", "", "onPwd", "onPwdCancel");
		type("secret", DialogInterface.BUTTON_NEGATIVE);
		// Cancelling the password dialog calls its cancel function with no arguments.
		assertEquals("javascript:onPwdCancel();", lastScript(page, "onPwdCancel"));
		dialogs.phoneInputDialog("电话", "", "", "onPhone", "onPhoneCancel");
		type("139", DialogInterface.BUTTON_NEGATIVE);
		// The phone dialog's negative button calls no cancel function.
		assertEquals(null, lastScript(page, "onPhoneCancel"));
	}

	@Test
	public void alertAndConfirmAnswerTheButtonPressed() {
		DmDialog dialogs = dialogs();
		IWebview page = activity.getTopWebView();
		dialogs.alert("提示", "已提交", "知道了", "onAlert");
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The alert callback has no arguments and no trailing semicolon.
		assertEquals("javascript:onAlert()", lastScript(page, "onAlert"));
		dialogs.confirm("确认", "删除吗", "删除,取消", "onTwo");
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Buttons answer by position: positive 1, negative 2, neutral 3.
		assertEquals("javascript:onTwo(2)", lastScript(page, "onTwo"));
		dialogs.confirm("确认", "保存吗", "保存,不保存,取消", "onThree");
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals("javascript:onThree(3)", lastScript(page, "onThree"));
		// The three-button dialog is still the latest, and its positive button answers 1.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("javascript:onThree(1)", lastScript(page, "onThree"));
	}

	@Test
	public void waitingDialogShowsAndStops() {
		HplusActivity act = start();
		new HXPlugin().showWaitingDialog(act, "请稍候");
		idle();
		Dialog waiting = ShadowDialog.getLatestDialog();
		assertTrue(waiting instanceof CustomProgressDialog);
		assertTrue(waiting.isShowing());
		// Stopping dismisses at once, with no idle needed.
		new HXPlugin().stopWaitingDialog(act, "");
		assertFalse(waiting.isShowing());
		act.finish();
		// After the first activity finishes, a new one can still show the waiting dialog.
		HplusActivity again = start();
		new HXPlugin().showWaitingDialog(again, "请稍候");
		idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void pickersAnswerFormattedDateAndTime() {
		HplusActivity act = start();
		IWebview page = act.getTopWebView();
		new DatePickerPlugin().showDateDialog(act, "{\"time\":\"2024-03-05\",\"title\":\"开始日期\"}");
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Dates answer single-quoted as yyyy-MM-dd, and every picker answers through
		// eminSuccessFunc.
		assertEquals("javascript:eminSuccessFunc('2024-03-05')", lastScript(page, "eminSuccessFunc"));
		new DatePickerPlugin().showTimeDialog(act, "{\"time\":\"8:05\"}");
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The time 8:05 comes back padded as 08:05.
		assertEquals("javascript:eminSuccessFunc('08:05')", lastScript(page, "eminSuccessFunc"));
		new DatePickerPlugin().showDateTime(act, "{\"time\":\"2024-12-25 18:30\"}");
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("javascript:eminSuccessFunc('2024-12-25 18:30')", lastScript(page, "eminSuccessFunc"));
	}
}
