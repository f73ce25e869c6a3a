/*
 * Builds dialogs on the stored Context, shows each one at once and returns it, so the caller can
 * dismiss it later. Three are AlertDialogs with fixed 确定 and 取消 buttons wired to the caller's
 * listeners. showLoading inflates a layout into a dialog with no title that cannot be cancelled,
 * so only the caller can close it.
 */
package com.raltedex.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.raltedex.tuan.suizhoutg.R;

/**
 * 提示框: the dialogs that screens show. Each method shows its dialog and returns it.
 */
public class RaltedexMessage {
	private Context context;

	public RaltedexMessage(Context context) {
		this.context = context;
	}

	public Dialog confirm(String title, String message, DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener cancelListener) {
		Dialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("确定", okListener).setNegativeButton("取消", cancelListener)
				.create();
		dialog.show();
		return dialog;
	}

	public Dialog alert(String title, String message) {
		Dialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("确定", null).create();
		dialog.show();
		return dialog;
	}

	public Dialog showView(String title, View view, DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener cancelListener) {
		Dialog dialog = new AlertDialog.Builder(context).setTitle(title).setView(view)
				.setPositiveButton("确定", okListener).setNegativeButton("取消", cancelListener)
				.create();
		dialog.show();
		return dialog;
	}

	public Dialog showLoading(String message) {
		View view = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
		((TextView) view.findViewById(R.id.loading_msg)).setText(message);
		Dialog dialog = new Dialog(context);
		// Android requires window features to be requested before setContentView, so these two
		// calls must stay in this order.
		dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		// Back cannot close this dialog, so every caller of showLoading must dismiss the returned
		// dialog itself.
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}
}
