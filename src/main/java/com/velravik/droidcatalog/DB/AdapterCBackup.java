/*
 * Binds an array of CBackup rows to list rows built from R.layout.list_amain, showing each row's
 * company name, the row's INFO text and the company logo. getView reads rows from ROWS, which is
 * set to the same array handed to the ArrayAdapter superclass, so positions from the list index
 * straight into it.
 */
package com.velravik.droidcatalog.DB;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velravik.droidcatalog.R;

public class AdapterCBackup extends ArrayAdapter<CBackup>
{
	public CBackup[]	ROWS=null;
	Activity				context=null;

	public AdapterCBackup(Activity context, CBackup[] rows)
	{
		super (context, R.layout.list_amain,rows);
		this.context=context;
		ROWS=rows;
	}
	  
	@Override
	  public View getView(int position, View convertView, ViewGroup parent)
	  {
		LayoutInflater inflater=context.getLayoutInflater();
	    View item=inflater.inflate(R.layout.list_amain, null);

	    // Fila elegida
	    CBackup row=ROWS[position];
	    CEmpresas EMP=row.EMP;

	    TextView lname=(TextView)item.findViewById(R.id.lname);
	    TextView linfo=(TextView)item.findViewById(R.id.linfo1);
	    ImageView img=(ImageView)item.findViewById(R.id.logo);

	    lname.setText(EMP.NAME);
    	linfo.setText(row.INFO);
    	
    	// A missing or zero-length LOGO falls back to the launcher icon; otherwise the whole byte
    	// array is decoded as an encoded image by BitmapFactory.
    	if (EMP.LOGO==null || EMP.LOGO.length==0) img.setImageResource(R.drawable.ic_launcher);
    	else img.setImageBitmap(BitmapFactory.decodeByteArray(EMP.LOGO, 0, EMP.LOGO.length));

	    return (item);
	  }
	
}
