/*
 * Combines an optional caller WHERE clause with a word-by-word LIKE filter over the given columns,
 * and builds the LIMIT text for paged searches. The parameter array lists the caller's parameters
 * first, then one "%word%" for each placeholder, in clause order.
 */
package com.velravik.droidcatalog.DB;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class CWhereRet 
{
	public String Where = "";
	public String[] WhereParms 	= null;
	public String Limit = "";
	
	/**
	 * Page size shared by all callers. A value of zero or less turns LIMIT off.
	 */
	public static int MAX = 35;
	
	// Construye el WHERE con un LIKE por cada palabra del filtro sobre las columnas indicadas.
	public static CWhereRet CreateWhere(String _WHERE,String[] _WHERE_PARMS,String[] _COLS,String _FILTRO_TEXT,int _offset)
	{
		CWhereRet ret = new CWhereRet();
		
		
		boolean first 	= true;
		boolean has_where = false;
		
		if(_WHERE!=null && _WHERE.length()>0)
		{
			ret.Where += _WHERE;
			has_where = true;
		}

		int LEN = _WHERE_PARMS==null?0:_WHERE_PARMS.length;
		List<String> parms = new ArrayList<String>();
		
		if(_WHERE_PARMS==null || LEN<=0)
		{
		}
		else
		{
			for(int i=0;i<LEN;i++)
				parms.add(_WHERE_PARMS[i]);
		}	
		{
			String _LIKE_FILTER = "";
			
			TextUtils.SimpleStringSplitter _parser = new TextUtils.SimpleStringSplitter(' ');
			_parser.setString(_FILTRO_TEXT);
			
			final int SAVE_COLS = _COLS.length;
			// Each space-separated word adds one parenthesised OR group, and the groups are joined
			// with AND. Columns are taken last to first: cols {NOMBRE,COD} with "ab cd" give (COD
			// LIKE ? OR NOMBRE LIKE ?) AND (the same group), with parameters %ab%, %ab%, %cd%,
			// %cd%.
			for (String part : _parser) 
			{
				if(_LIKE_FILTER.length()>0)
					_LIKE_FILTER += " AND ";
				_LIKE_FILTER += "(";
				first = true;
				
				int n = SAVE_COLS;
				for(int it=n-1;it>=0;it--)
				{
					if(first==false)
						_LIKE_FILTER += " OR ";
					first = false;
					_LIKE_FILTER += _COLS[it] + " LIKE ? ";
					parms.add("%" + part + "%");
				}
				_LIKE_FILTER += ")";
			}
			
			ret.WhereParms 	= new String[parms.size()];
			ret.WhereParms	= parms.toArray(ret.WhereParms);
			
			if(_LIKE_FILTER.length()>0)
				ret.Where += (has_where?" AND ":"") + _LIKE_FILTER;
		}


		
		// An offset of 70 gives "70,35"; otherwise only the row count is used.
		if(_offset>0)
			ret.Limit = String.valueOf(_offset) + "," + String.valueOf(MAX); 
		else
			ret.Limit = String.valueOf(MAX);
		if(MAX <= 0)
			ret.Limit= "";
		return ret;		
	}
	
}
