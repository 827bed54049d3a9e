/*
 * Turns calls from web-page script into native Android toasts, progress dialogs, typed input
 * prompts, alerts and confirms tied to one activity. Each public call except progressStop skips
 * its work if the activity is finishing, and otherwise posts it to the UI thread. Results go back
 * to the page by loading a "javascript:name(args)" URL into the activity's top web view, where
 * name is a function name passed in by the caller. getInstance keeps one shared instance,
 * replacing it when a different activity is passed.
 */
package com.lanrotec.rms.mobile.plt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.lanrotec.rms.mobile.rmsa.HplusActivity;
import com.lanrotec.rms.mobile.util.CustomProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class DmDialog {
	private HplusActivity activity = null;
	private CustomProgressDialog dialog = null;
	private static DmDialog dmDialog = null;

	public DmDialog(HplusActivity _activity) {
		activity = _activity;
		// One progress dialog per instance, made non-cancelable so only progressStop closes it.
		dialog = CustomProgressDialog.createDialog(activity);
		dialog.setCancelable(false);
	}

	@JavascriptInterface
	public static DmDialog getInstance(HplusActivity _activity) {
		// Rebuilding when the activity differs keeps the dialog and callbacks bound to the
		// activity passed in most recently.
		if (dmDialog == null || dmDialog.activity != _activity) {
			dmDialog = new DmDialog(_activity);
		}
		return dmDialog;
	}

	@JavascriptInterface
	public void toast(final String params) {
		if (!activity.isFinishing()) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, params, Toast.LENGTH_SHORT).show();
				}
			};
			activity.runOnUiThread(runnable);
		}
	}

	@JavascriptInterface
	public void progressStart(final String params) {
		if (!activity.isFinishing()) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					dialog.setMessage(params);
					dialog.show();
				}
			};
			activity.runOnUiThread(runnable);
		}
	}

	@JavascriptInterface
	public void progressStop() {
		// Calls cancel directly on the calling thread, unlike progressStart, which posts to the UI
		// thread.
		dialog.cancel();
	}

	@JavascriptInterface
	public void numberInputDialog(String title, String value, String msg, String successFunc, String errorFunc)
			throws JSONException {
		// Each typed variant only selects an InputType flag combination for inputDialog. The same
		// combination later decides which filtering and cancel behaviour apply.
		inputDialog(InputType.TYPE_CLASS_NUMBER, title, value, msg, successFunc, errorFunc);
	}

	@JavascriptInterface
	public void numberSignedInputDialog(String title, String value, String msg, String successFunc, String errorFunc)
			throws JSONException {
		inputDialog(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, title, value, msg, successFunc, errorFunc);
	}

	@JavascriptInterface
	public void decimalInputDialog(String title, String value, String msg, String successFunc, String errorFunc)
			throws JSONException {
		inputDialog(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, title, value, msg, successFunc, errorFunc);
	}

	@JavascriptInterface
	public void decimalSignedInputDialog(String title, String value, String msg, String successFunc, String errorFunc)
			throws JSONException {
		inputDialog(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL, title, value, msg,
				successFunc, errorFunc);
	}

	@JavascriptInterface
	public void phoneInputDialog(String title, String value, String msg, String successFunc, String errorFunc)
			throws JSONException {
		inputDialog(InputType.TYPE_CLASS_PHONE, title, value, msg, successFunc, errorFunc);
	}

	@JavascriptInterface
	public void textInputDialog(String title, String value, String msg, String successFunc, String errorFunc)
			throws JSONException {
		inputDialog(InputType.TYPE_CLASS_TEXT, title, value, msg, successFunc, errorFunc);
	}

	@JavascriptInterface
	public void passwordInputDialog(String title, String value, String msg, String successFunc, String errorFunc)
			throws JSONException {
		inputDialog(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, title, value, msg, successFunc,
				errorFunc);
	}

	@JavascriptInterface
	private void inputDialog(final int type, final String title, final String value, final String msg,
			final String successFunc, final String errorFunc) throws JSONException {
		if (!activity.isFinishing()) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// The field starts with value and the cursor at its end.
					final EditText input = new EditText(activity);
					input.setInputType(type);
					input.setText(value);
					input.setSelection(input.length());
					AlertDialog.Builder alert = new AlertDialog.Builder(activity).setTitle(title).setView(input)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// After hiding the keyboard, the UI thread sleeps 300 ms
									// before calling back, and 500 ms in total for the password
									// type.
									InputMethodManager inputManager = (InputMethodManager) activity
											.getSystemService(Context.INPUT_METHOD_SERVICE);
									inputManager.hideSoftInputFromWindow(input.getApplicationWindowToken(),
											InputMethodManager.HIDE_NOT_ALWAYS);
									try {
										Thread.sleep(300);
									} catch (Exception e) {
										System.out.println(e.getMessage() + e.getLocalizedMessage());
									}
									if (type == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
										try {
											Thread.sleep(200);
										} catch (Exception e) {
											System.out.println(e.getMessage() + e.getLocalizedMessage());
										}
									}
									// The entered text is passed as an escaped string literal
									activity.getTopWebView().loadUrl("javascript:" + successFunc + "("
											+ JSONObject.quote(input.getText().toString().trim()) + ");");
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									InputMethodManager inputManager = (InputMethodManager) activity
											.getSystemService(Context.INPUT_METHOD_SERVICE);
									inputManager.hideSoftInputFromWindow(input.getApplicationWindowToken(),
											InputMethodManager.HIDE_NOT_ALWAYS);
									try {
										Thread.sleep(300);
									} catch (Exception e) {
										System.out.println(e.getMessage() + e.getLocalizedMessage());
									}
									// Cancel calls errorFunc only for the password type; for every
									// other type cancelling sends nothing back to the page.
									if (type == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
										activity.getTopWebView().loadUrl("javascript:" + errorFunc + "();");
									}
								}
							});
					input.addTextChangedListener(new TextWatcher() {
						@Override
						public void afterTextChanged(Editable arg0) {
						}

						@Override
						public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
						}

						@Override
						public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
							String s = input.getText().toString();
							// Filtering runs only when type is exactly TYPE_CLASS_TEXT, so the
							// password type is not filtered. Resetting the text only when it
							// changed stops setText from retriggering this listener endlessly.
							if (type == InputType.TYPE_CLASS_TEXT) {
								// Plain text may not contain quotes, backslashes or slashes
								s = s.replaceAll("\"", "").replaceAll("'", "").replaceAll("\\\\", "").replaceAll("/",
										"");
								if (!s.equals(input.getText().toString())) {
									input.setText(s);
									input.setSelection(input.length());
								}
							} else if ((type == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL))
									|| (type == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
											| InputType.TYPE_NUMBER_FLAG_SIGNED))) {
								// Decimals are limited to two places
								String[] d = s.split("\\.");
								// "12.345" splits into "12" and "345" and becomes "12.34". Input
								// with no dot or with several dots is left as is.
								if (d.length == 2 && d[1].length() > 2) {
									input.setText(d[0] + "." + d[1].substring(0, 2));
									input.setSelection(input.length());
								}
							}
						}
					});
					if (msg != null && !"".equals(msg))
						alert.setMessage(msg);
					// The keyboard is forced visible as soon as the dialog shows.
					alert.show().getWindow()
							.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			};
			activity.runOnUiThread(runnable);
		}
	}

	@JavascriptInterface
	public void alert(final String title, final String msg, final String btnname, final String rtnFunc) {
		if (!activity.isFinishing()) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alert = new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
							.setPositiveButton(btnname, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The callback gets no arguments; it only signals that the
									// button was pressed.
									activity.getTopWebView().loadUrl("javascript:" + rtnFunc + "()");
								}
							});
					alert.show();
				}
			};
			activity.runOnUiThread(runnable);
		}
	}

	@JavascriptInterface
	public void confirm(final String title, final String msg, final String btnnames, final String rtnFunc) {
		if (!activity.isFinishing()) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// btnnames needs at least two comma-separated names, or indexing btnname[1]
					// throws; a third name adds a neutral button.
					String[] btnname = btnnames.split(",");
					AlertDialog.Builder alert = new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
							.setPositiveButton(btnname[0], new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Negating the Android button constants gives the callback 1
									// for positive (BUTTON_POSITIVE is -1), 2 for negative and 3
									// for neutral.
									activity.getTopWebView().loadUrl("javascript:" + rtnFunc + "(" + -which + ")");
								}
							}).setNegativeButton(btnname[1], new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									activity.getTopWebView().loadUrl("javascript:" + rtnFunc + "(" + -which + ")");
								}
							});
					if (btnname.length == 3) {
						alert.setNeutralButton(btnname[2], new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								activity.getTopWebView().loadUrl("javascript:" + rtnFunc + "(" + -which + ")");
							}
						});
					}
					alert.show();
				}
			};
			activity.runOnUiThread(runnable);
		}
	}
}
