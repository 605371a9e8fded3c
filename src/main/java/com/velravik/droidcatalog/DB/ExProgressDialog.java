/*
 * A cancelable progress dialog that shows the given message and sets IsCanceled to true when the
 * user cancels it, so running work can poll that flag.
 */
package com.velravik.droidcatalog.DB;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ExProgressDialog extends ProgressDialog
{
  public boolean IsCanceled=false;
  public ExProgressDialog(Context c,String msg)
  {
    super(c);
    setCancelable(true);
    setMessage(msg);
    setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) { IsCanceled=true; }});
  }
}
