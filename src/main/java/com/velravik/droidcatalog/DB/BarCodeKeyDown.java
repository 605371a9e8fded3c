/*
 * Turns key events from a keyboard-style scanner into a barcode string. A Ctrl chord starts
 * capture, typed characters are buffered, and a terminator key ends capture, looks the code up
 * through CCodBarras.GetPanel and reports it through OnEAN. in_bar_code and barcode carry that
 * state from one onKey call to the next.
 */
package com.velravik.droidcatalog.DB;

import android.app.Activity;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;

import com.velravik.droidcatalog.LIB;
import com.velravik.droidcatalog.R;

public class BarCodeKeyDown implements View.OnKeyListener
{
	public BarCodeKeyDown(Activity aact, DBEmp aDB, Resources ares, OnEAN aev)
	{
		act=aact;
		res=ares;
		DB=aDB;
		ev=aev;
	}
	
	boolean in_bar_code=false;
	String barcode="";
	Resources res=null;
	Activity act=null;
	DBEmp DB=null;
	OnEAN ev=null;
	
	public boolean isInBarCode() {return in_bar_code;}
	
	@Override
	public boolean onKey(View v, int keycode, KeyEvent ev_key)
	{
		boolean ctrl = ev_key.isCtrlPressed();
		if (ctrl)
		{
			// Ctrl with one of these three key codes clears the buffer and starts capture; every
			// Ctrl event is consumed, whatever the key.
			if (keycode==81 || keycode==113 || keycode==45)
			{
				barcode="";
				in_bar_code=true;
			}
		}
		else
		if (in_bar_code)
		{
			char ans = (char)ev_key.getUnicodeChar();
			int eventaction=ev_key.getAction();
			
			// Salir del lector
			if (keycode==KeyEvent.KEYCODE_ENTER || keycode==KeyEvent.KEYCODE_TAB || keycode==KeyEvent.KEYCODE_ALT_LEFT || keycode==KeyEvent.KEYCODE_ALT_RIGHT || keycode==93)
			{
				// Only the key release ends capture; the matching press is consumed and ignored.
				if (eventaction==KeyEvent.ACTION_UP)
				{
					// Capture stops here; a leading Q or q is then dropped, so "q123" becomes
					// "123".
					in_bar_code=false;

					// Texto
					if (barcode.toUpperCase().startsWith("Q")) barcode=barcode.substring(1);
					
					// Buscar codigo
					CPanItem[] pan=null;
					if (barcode.length()>0)	pan=CCodBarras.GetPanel(DB, barcode);
					if (pan==null || pan.length==0)
					{
						LIB.ShowToast(act,res.getString(R.string.none_reg),LIB.EToast.NONE);
					}
					// The callback runs even when nothing matched; pan stays null when the code is
					// empty.
					if (ev!=null) ev.OnEan(barcode,pan);

				}
			}
			else
			// LECTURA DE CARACTER /QR / DOS CARACTERES
			if (ans!=0 && eventaction==KeyEvent.ACTION_DOWN) barcode+=ans;
		}
		else return false;
		return true;
	}


	public interface OnEAN
	{
		public void OnEan(String barcode, CPanItem[] pan);
	}
	
}
