/*
 * Drives an on-screen keypad that edits whichever EditText SetEdit last bound. Every cell of the
 * first child's TableLayout rows shares one listener that reads the cell's tag. Digits append, C
 * resets to 0, + flips the sign, . adds one decimal point, and X deletes the last character. The
 * first key after SetEdit starts from "0", replacing the field's text. The hide button calls
 * ACatalog.hideKeypad, or in other activities fades the layout out.
 */
package com.velravik.droidcatalog.DB;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.velravik.droidcatalog.ACatalog;
import com.velravik.droidcatalog.R;

public class KeyPad
{
	EditText cur=null;	View keypRD=null;
	public View VIEW=null;
	public KeyPad(final Activity ac,final LinearLayout layout)
	{
		VIEW=layout;
		keypRD=layout.findViewById(R.id.keypRD);
		
		View keypRH=layout.findViewById(R.id.keypRH);
		keypRH.setOnClickListener(new View.OnClickListener()	{
			@Override
			public void onClick(View v){
				if (ac instanceof ACatalog) ((ACatalog)ac).hideKeypad(true);
				else{
					Animation anim_aw= AnimationUtils.loadAnimation(ac, android.R.anim.fade_out);
					anim_aw.setDuration(100);
					layout.startAnimation(anim_aw);
					layout.setVisibility(View.GONE);
				}
			}
		});

		View.OnClickListener _OnClickK = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Needs SetEdit to have run, because cur must be bound.
				String txt=(first ? "0" : cur.getText().toString());
				String add=v.getTag().toString();
				first=false;
				if(add.compareTo("C")==0){	positivo=true;		add="0";	}
				else if(add.compareTo("+")==0){ positivo=!positivo;	add=txt;}
				else if(add.compareTo(".")==0){
					// Either separator counts as present, so "3,5" stays as it is.
					if(txt.indexOf(".")!=-1 || txt.indexOf(",")!=-1) add=txt;
					else add=txt+".";
				}
				else if(add.compareTo("X")==0){
					// Deleting from "7" leaves an empty string, which the check below turns into
					// "0" with a positive sign.
					if(txt.compareTo("0")!=0)	add=txt.substring(0, txt.length()-1);
					else add=txt;
				}
				else if(txt.compareTo("0")!=0){
					if (txt.compareTo("-")!=0 || add.compareTo("0")!=0)	add=txt+add;
					else add=txt;
				}
				
				// Applies the sign to the new text. When negative, "12" becomes "-12", but "0"
				// stays unsigned. When positive, a leading "-" is removed.
				if(add.length()==0){	positivo=true;	add="0";	}
				else if( !positivo) add=(add.startsWith("-") || add.compareTo("0")==0 ? add : "-"+add);
				else if(add.startsWith("-")) add=add.substring(1);
				cur.setText(add);
			}
		};
		
		// Expects the layout's first child to be a TableLayout of TableRows whose cells all carry
		// tags.
		TableLayout tl=(TableLayout)layout.getChildAt(0);
		int nget=tl.getChildCount();
		for(int i=0;i<nget;i++)
		{
			TableRow tr=(TableRow) tl.getChildAt(i);
			int nget2=tr.getChildCount();
			for(int i2=0;i2<nget2;i2++)	tr.getChildAt(i2).setOnClickListener(_OnClickK);
		}
	}
	
	
	boolean positivo=true,first=false;
	/**
	 * Returns whether the same field was already bound. The sign is taken from the field's current
	 * text, and keypRD is enabled only for numeric fields.
	 */
	public boolean SetEdit(EditText cur,boolean numerico){
		boolean ret=this.cur==cur;
		this.first=true;
		this.cur=cur;
		positivo=!cur.getText().toString().startsWith("-");
		keypRD.setEnabled(numerico);
		return ret;
	}
}
