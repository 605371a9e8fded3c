/*
 * Shows ISearch rows from an ITable query in a list, with optional logos, a next arrow and per-row
 * checkboxes for multiple selection. Search clears the list and the selection, then loads the
 * first result set. When paging is on, getView fetches the next page from offset desde once the
 * last loaded row is drawn, and posts the append through the handler. The caller supplies the
 * selection list elige and shares it; checkboxes, CheckAll and AUTO_CHECK paging all update it and
 * report its size through OnCheckedChanged.
 */
package com.velravik.droidcatalog.DB;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velravik.droidcatalog.R;

import java.util.ArrayList;
import java.util.List;

public class CF2Adapter extends ArrayAdapter<ISearch> {
	/**
	 * Receives the selection size after each change; seek is null when CheckAll changed every row
	 * at once.
	 */
	static public interface OnCheckedChanged
	{
		public void OnCheck(int size,ISearch seek,boolean checked);
	}
	
	boolean _with_img=false;
	
	public String current_search="";
	/**
	 * Offset of the next page to fetch, equal to the number of rows loaded so far, or -1 once no
	 * more rows are expected.
	 */
	public int desde=0;
	boolean multiple=false;
	boolean img_next=false;
	boolean check_img=false;
	boolean css=false;
	/**
	 * When true, rows from later pages join elige as they arrive, so a select-all stays complete
	 * while scrolling; Search resets it.
	 */
	boolean AUTO_CHECK=false;
	OnCheckedChanged OnCheck=null;

	boolean _auto_search=false;
	
	public void CheckAll()
	{
		this.CheckAll(false);
	}
	
	// Toggles between selecting every row and clearing the selection
	public boolean CheckAll(boolean noO)
	{
		// The selection counts as complete when elige holds as many items as are loaded, e.g. with
		// 50 rows, 50 chosen clears all and 49 chosen adds the missing one. Returns true only when
		// rows were selected.
		boolean is=false;
		int count=getCount();
		if (elige.size()==count)
		{
			elige.clear();
		}
		else
		{
			for (int k=0;k<count;k++)
			{
				ISearch i=getItem(k);
				if (!elige.contains(i)) elige.add(i);
			}
			is=true;
		}
		
		// Invalidates so visible rows are rebuilt with their new checkbox state.
		this.notifyDataSetInvalidated();
		
		if (OnCheck!=null) OnCheck.OnCheck(elige.size(),null,true);  
		
		// noO asks that pages loaded later also be selected, and it takes effect only when this
		// call selected rather than cleared.
		AUTO_CHECK=noO && is;
		return is;
	}
	
	Context context;
	Handler handler;
	Resources res;
	List<ISearch> elige;
	DBEmp DB;
	DBEmp DBI;
	ITable TB;
	String P1,P2;
	
	/**
	 * eg is kept by reference, so the caller sees every selection change; tb.HasCss is read once
	 * here.
	 */
	public CF2Adapter(ITable tb,String p1,String p2,DBEmp DB,DBEmp DBI,Context context, Handler handler,boolean with_img,boolean multiple,boolean img_next,List<ISearch> eg,OnCheckedChanged OCC,boolean check_img) {
		super(context, with_img?R.layout.list_df2:R.layout.list_df2nimg, new ArrayList<ISearch>());
		
		this._with_img=with_img;
		
		this.context=context;
		this.handler=handler;
		this.multiple=multiple;
		this.elige=eg;
		res=context.getResources();
		
		this.DB=DB;
		this.DBI=DBI;
		this.TB=tb;
		this.P1=p1;
		this.P2=p2;
		this.img_next=img_next;
		
		this.OnCheck=OCC;
		this.check_img=check_img;
		
		this.css=tb.HasCss();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A new row view is inflated on every call and convertView is not reused, so each row's
		// listeners are bound only to its own item.
		final View rowView = View.inflate(context, _with_img?R.layout.list_df2:R.layout.list_df2nimg, null);
	    
	    final ISearch seek = getItem(position);
	    
	    TextView txtCod = (TextView) rowView.findViewById(R.id.lcod);
	    TextView txtInfo1 = (TextView) rowView.findViewById(R.id.linfo1);
	    TextView txtInfo2 = (TextView) rowView.findViewById(R.id.linfo2);
	    TextView txtInfo3 = (TextView) rowView.findViewById(R.id.linfo3);
	    
	    if (css) seek.CSS(txtCod,txtInfo1,txtInfo2,txtInfo3);
	    
	    if (multiple)
	    {
	    	CheckBox chk=(CheckBox)rowView.findViewById(R.id.check);
	    	
	    	chk.setVisibility(View.VISIBLE);
	    	
	    	// The checked state is set before the listener is attached, so restoring it does not
	    	// fire OnCheck.
	    	if (elige.contains(seek))
	    	{
	    		chk.setChecked(true);
	    		rowView.setBackgroundDrawable(res.getDrawable(R.drawable.f2back_check));
	    	}
	    	
	    	chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
	    	{
	    		@Override
				public void onCheckedChanged(CompoundButton args0, boolean args1)
				{
	    			if (args1)
	    			{
	    				// The contains checks keep elige free of duplicates.
	    				if (!elige.contains(seek)) elige.add(seek);
	    			}
	    			else
	    			{
	    				if (elige.contains(seek)) elige.remove(seek);
	    			}
	    			
	    			rowView.setBackgroundDrawable(res.getDrawable(args1?R.drawable.f2back_check:R.drawable.f2back));
	    			
	    			if (OnCheck!=null) OnCheck.OnCheck(elige.size(),seek,args1);  
	    		}
	    	});
	    }
	    
	    String code=seek.GetInfoCode(res);
	    if (code!=null && code.length() > 0)
	    	txtCod.setText(code);
	    else
	    	txtCod.setVisibility(View.GONE);
		
	    String info1=seek.GetInfo1(res);
	    if (info1!=null && info1.length() > 0)
	    {
	    	txtInfo1.setText(info1);
	    }
	    else
	    	txtInfo1.setVisibility(View.GONE);
	    
	    String info2=seek.GetInfo2(res);
	    if (info2!=null && info2.length() > 0)
	    {
	    	txtInfo2.setText(info2);
	    }
	    else
	    	txtInfo2.setVisibility(View.GONE);
	    
	    String info3=seek.GetInfo3(res);
	    if (info3!=null && info3.length() > 0)
	    {
	    	txtInfo3.setText(info3);
	    }
	    else
	    	txtInfo3.setVisibility(View.GONE);
	    
	    ImageView imgLogo = (ImageView) rowView.findViewById(R.id.logo);
	    
	    if (imgLogo!=null)
	    {
	    	final byte[] img=seek.GetLogo(DBI);
	    	
	    	if (img!=null && img.length>0)
	    	{
	    		try {
	    			imgLogo.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
	    		} catch (Exception e) {
	    		}
	    	}
	    }
	    
	    if (img_next)
	    {
        	ImageView imgNext = (ImageView) rowView.findViewById(R.id.img_next);
        	imgNext.setVisibility(View.VISIBLE);
	    }
	    
		if (check_img)
		{
			// Tapping the logo or code toggles the row's checkbox
			View.OnClickListener OC=
					
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final CheckBox chkView = (CheckBox) rowView.findViewById(R.id.check);
	    				chkView.setChecked(!chkView.isChecked());
					}
				};
			
			if (imgLogo!=null)
			{
				imgLogo.setOnClickListener(OC); 
			}
			
			if (txtCod!=null)
			{
				txtCod.setOnClickListener(OC); 
			}
		}
	    
	    // Load the next page when the last loaded row is shown
	    if (_auto_search && desde>0 && position+1==desde)
	    {
	    	// Runs the query synchronously inside getView, from offset desde with the stored
	    	// search text.
	    	final ISearch[] rows=TB.Search(DB, P1, P2, current_search, desde);
	    	final int count=rows.length;
	    	if (count>0)
	    	{
	    		// E.g. with MAX 50, a first load of 50 sets desde to 50; drawing row 49 fetches
	    		// from offset 50, and 20 more rows move desde to 70 and then to -1, because a
	    		// short page is the last.
	    		desde+=count;
	    		if (count!=CWhereRet.MAX) desde=-1;
	    		
	    		// Rows are selected here, before they are appended to the adapter.
	    		if (AUTO_CHECK)
	    		{
		    		for (int i=0;i<count;i++)
		    		{
		    			elige.add(rows[i]);
		    		}
	    		}
		    	
		    	// The rows are appended after getView returns, through the handler, rather than
		    	// while the list is laying out rows.
		    	handler.post(new Runnable()
		    	{
		    		@Override
					public void run()
		    		{
		    			// addAll is available from API 11; older versions add the rows one by one.
		    			if (Build.VERSION.SDK_INT >= 11)
					    	{
					    		CF2Adapter.this.addAll(rows);
					    	}
					    	else
					    	{
					    		for (int i=0;i<count;i++)
					    		{
					    			CF2Adapter.this.add(rows[i]);
					    		}
					    	}
		    		}
		    	});
	    	}
	    	else
	    		desde=-1;
	    }

	    return rowView;
	  }
	
	public int Search(String busq,boolean andMore)
	{
		// A new search drops any select-all carry-over and the old selection.
		AUTO_CHECK=false;
		_auto_search=andMore;
		current_search=busq==null?"":busq;
		this.clear();
		
		elige.clear();
		
		final int MAX=CWhereRet.MAX;
		
		// Without paging, fetch every row at once
		if (!andMore) CWhereRet.MAX=-1;
		
		final ISearch[] rows=TB.Search(DB, P1, P2, current_search, 0);
		// CWhereRet.MAX is shared static state, so the page size is restored right after the query
		// for later paged fetches.
		CWhereRet.MAX=MAX;
		
		final int tot=rows.length;
		
		if (tot>0)
		{
			
			// Set even without paging, but with _auto_search false getView never fetches more.
			desde=tot;
			
			if (Build.VERSION.SDK_INT>=11)
		    {
		    	this.addAll(rows);
		    }
		    else
		    {
		    	for (int i=0;i<tot;i++)
		    	{
		    		this.add(rows[i]);
		    	}
		    }
			
		}
		else
			desde=-1;
		
		this.notifyDataSetChanged();
		
		// Returns the number of rows from this first query, or 0 when nothing matched.
		return tot;
	}
	
}
