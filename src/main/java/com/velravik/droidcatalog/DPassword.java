/*
 * show builds a new dialog on each call. It wires OK to ResultOK with the typed text, and it wires
 * both the Cancel button and a dismissal by back or outside touch to ResultCancel. The
 * constructors only store the listener and the address to display, so no dialog exists until show
 * runs.
 */
package com.velravik.droidcatalog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Password prompt in an AlertDialog. The typed text is reported through OnPwd; a stored lpwd (the
 * configured e-mail) is shown above the field.
 */
public class DPassword
{
	String lpwd="";
	Activity ac=null;
	final Handler handler = new Handler();	
	OnPwd ev;
	Resources res;
	
	public interface OnPwd {
		public void ResultOK(String pwd);
		public void ResultCancel();
	}
	
	public DPassword(Activity a, OnPwd aev, String apwd)
	{
		res=a.getResources();
		ac=a;
		ev=aev;
		lpwd=apwd;
	}

	public DPassword(Activity a, OnPwd aev, boolean lemail)
	{
		res=a.getResources();
		ac=a;
		ev=aev;
		// With lemail true the address comes from the global LIB.CFG.EMAIL; false stores null,
		// which leaves out the message.
		lpwd=lemail ? LIB.CFG.EMAIL : null;
	}
	

	// Programar alerta
	public void show()
	{
		// ask for the password!
		AlertDialog.Builder alert = new AlertDialog.Builder(ac);
		alert.setTitle(R.string.pwd);
		alert.setIcon(R.drawable.password);
		// The "%0" marker in the lost_pwd text is replaced by the address.
		if (lpwd!=null && lpwd.length()>0) alert.setMessage(res.getString(R.string.lost_pwd).replace("%0", lpwd));

		final EditText input = new EditText(ac);
		input.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		alert.setView(input);

		alert.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						if (ev!=null) ev.ResultOK(input.getText().toString());
					}
				});
		
		alert.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						if (ev!=null) ev.ResultCancel();
					}
				});

		alert.setOnCancelListener( new DialogInterface.OnCancelListener()
		{
		@Override
			public void onCancel(DialogInterface dialog)
			{
			if (ev!=null) ev.ResultCancel();
		}
				} );
		alert.create().show();
		
		// Mostrar el teclado tras abrir el dialogo
		new Handler().post(new java.lang.Runnable() {
            public void run() {            	
				// Runs from a posted message after show returns, so the dialog is already on
				// screen when focus and the soft keyboard are requested.
				input.requestFocus();
				InputMethodManager manager = (InputMethodManager) ac.getSystemService(Context.INPUT_METHOD_SERVICE);
				manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        });
		
	}

}
