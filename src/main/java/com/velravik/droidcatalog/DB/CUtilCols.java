/*
 * Static factories that each build one CMasterCol describing a form field: a column name, a field
 * type, a label resource, and type-specific size, limits and default text. Several overloads call
 * a simpler one and then override a few fields, so any field a factory does not set keeps its
 * CMasterCol default. Layout-only entries such as categories, labels, buttons and two-column
 * groups get no column name or an empty one.
 */
package com.velravik.droidcatalog.DB;

import com.velravik.droidcatalog.DB.CMasterCol.EMasterType;
import com.velravik.droidcatalog.LIB;
import com.velravik.droidcatalog.R;

import java.util.Calendar;

public class CUtilCols 
{
	/**
	 * _DEFAULT is stored as its decimal text, so 3 becomes "3".
	 */
	public static CMasterCol CreateCombo(String _NAME,int _ID,int _COMBO,int _DEFAULT)
	{
		CMasterCol m = new CMasterCol();
		m.NAME = _NAME;
		m.TIPO = EMasterType.COMBO;
		m.SIZE = 0;
		m.LABEL = _ID;
		m.DEFAULT_TXT = String.valueOf(_DEFAULT);
		m.COMBO = _COMBO;
		return m;
	}
	public static CMasterCol CreateDate(String _NAME,int _ID,boolean _SYS_DATE,boolean _AUTOSIZE)
	{
		CMasterCol m = new CMasterCol();
		m.NAME = _NAME;
		m.TIPO = EMasterType.DATE;
		// SIZE 10 matches the ten characters of the "00/00/0000" placeholder used when no system
		// date is wanted.
		m.SIZE = 10;
		m.LABEL = _ID;
		if(_SYS_DATE)
		{
			Calendar cal = Calendar.getInstance();
			int _ANYO = cal.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so one is added: January comes back as 0 and is passed
			// on as 1.
			int _MES = cal.get(Calendar.MONTH)+ 1;
			int _DIA = cal.get(Calendar.DAY_OF_MONTH);
			m.DEFAULT_TXT = LIB.DataEspFromArray(new int[]{_ANYO, _MES, _DIA});
		}
		else	
			m.DEFAULT_TXT = "00/00/0000";	
			
		m.AUTO_SIZE = _AUTOSIZE;
		return m;
	}
	public static CMasterCol CreateImage()
	{
		CMasterCol m = new CMasterCol();
		// The column name is fixed to "LOGO" for every caller.
		m.NAME = "LOGO";
		m.TIPO = EMasterType.IMAGE;
		m.DEFAULT_TXT = "";
		m.AUTO_SIZE = false;
		return m;
	}
	public static CMasterCol CreateTxt(String _NAME,int _LABEL,int _SIZE)
	{
		CMasterCol m = new CMasterCol();
		m.NAME = _NAME;
		m.TIPO = EMasterType.TEXT;
		m.SIZE = _SIZE;
		m.LABEL = _LABEL;
		return m;
	}
	public static CMasterCol CreateMultiTxt(String _NAME,int _LABEL)
	{
		// -1 means no minimum, because the other overload only copies _MIN when it is above zero
		// and otherwise leaves MIN at its CMasterCol default.
		return CreateMultiTxt(_NAME,_LABEL,-1);
	}
	public static CMasterCol CreateMultiTxt(String _NAME,int _LABEL,int _MIN)
	{
		CMasterCol m = new CMasterCol();
		m.NAME = _NAME;
		m.TIPO = EMasterType.TEXT;
		if(_MIN>0)
			m.MIN = _MIN;
		// Multi-line text gets a line cap of 15 but no SIZE.
		m.MAX_LINES = 15;
		m.LABEL = _LABEL;
		return m;
	}
	public static CMasterCol CreateTxt(String _NAME,int _LABEL,int _SIZE, boolean _STRCERO,boolean _AUTOSIZE)
	{
		CMasterCol m = new CMasterCol();
		m.NAME = _NAME;
		m.TIPO = EMasterType.TEXT;
		m.SIZE = _SIZE;
		m.LABEL = _LABEL;
		m.STR_CERO = _STRCERO;
		m.AUTO_SIZE = _AUTOSIZE;
		return m;
	}	
	public static CMasterCol CreateInfo(String _NAME,int _LABEL,int _SIZE, boolean _STRCERO,ITable _DBINFO)
	{
		CMasterCol m = new CMasterCol();
		m.NAME = _NAME;
		m.TIPO = EMasterType.TEXT;
		m.SIZE = _SIZE;
		m.LABEL = _LABEL;
		m.STR_CERO = _STRCERO;
		m.AUTO_SIZE = true;
		m.DBINFO = _DBINFO;
		return m;
	}	
	public static CMasterCol CreateCategory(int _LABEL)
	{
		CMasterCol m = new CMasterCol();
		m.TIPO = EMasterType.CATEGORY;
		m.LABEL = _LABEL;
		return m;
	}	
	public static CMasterCol CreateGroupTwo()
	{
		// Groups auto-size unless the caller says otherwise.
		return CreateGroupTwo(true);
	}
	public static CMasterCol CreateGroupTwo(boolean _AUTOSIZE)
	{
		CMasterCol m = new CMasterCol();
		m.TIPO = EMasterType.NEXT_TWO;
		m.AUTO_SIZE = _AUTOSIZE;
		return m;
	}	
	public static CMasterCol CreateBool(String _NAME,int _LABEL)
	{
		CMasterCol m = new CMasterCol();
		m.NAME = _NAME;
		m.TIPO = EMasterType.BOOL;
		m.LABEL = _LABEL;
		return m;
	}
	public static CMasterCol CreateInt(String _NAME,int _LABEL, int _MIN,int _MAX)
	{
		CMasterCol m = new CMasterCol();
		m.NAME = _NAME;
		m.TIPO = EMasterType.INT;
		m.LABEL = _LABEL;
		m.MIN = _MIN;
		m.MAX = _MAX;
		// SIZE counts the characters of _MAX as text: 9999 gives 4, and -5 gives 2 because the
		// minus sign counts; _MIN plays no part.
		m.SIZE = String.valueOf(_MAX).length();
		m.DEFAULT_TXT = "0";
		return m;		
	}	
	public static CMasterCol CreateInt(String _NAME,int _LABEL, int _MIN,int _MAX, boolean _STRCERO,boolean _AUTOSIZE)
	{
		CMasterCol m = CreateInt(_NAME, _LABEL, _MIN, _MAX);
		m.STR_CERO = _STRCERO;
		m.STR_VACIO = true;
		// With _STRCERO the default is "0" passed through LIB.StrCero with SIZE; without it the
		// default stays "0".
		m.DEFAULT_TXT = _STRCERO?LIB.StrCero("0",m.SIZE):"0";
		m.AUTO_SIZE = _AUTOSIZE;
		return m;
		
	}
	public static CMasterCol CreateReal(String _NAME,int _LABEL)
	{
		return CreateReal(_NAME, _LABEL, -999999999.00, 999999999.00);
	}
	public static CMasterCol CreateReal(String _NAME,int _LABEL, double _MIN, double _MAX)
	{
		CMasterCol m = new CMasterCol();
		m.NAME = _NAME;
		m.TIPO = EMasterType.REAL;
		m.LABEL = _LABEL;
		m.MIN = _MIN;
		m.MAX = _MAX;
		// String.valueOf on a double switches to exponent form for large values, so the default
		// maximum 999999999.00 becomes "9.99999999E8" and SIZE is 12. The default text is "0.0".
		m.SIZE = String.valueOf(_MAX).length();
		m.DEFAULT_TXT = String.valueOf(0.00);
		return m;		
	}	
	public static CMasterCol CreateReal(String _NAME,int _LABEL, double _MIN,double _MAX, boolean _AUTOSIZE)
	{
		CMasterCol m = CreateReal(_NAME, _LABEL, _MIN, _MAX);
		m.AUTO_SIZE = _AUTOSIZE;
		return m;
	}
	public static CMasterCol CreatePhone(String _NAME,int _LABEL)
	{
		CMasterCol m = new CMasterCol();
		m.NAME = _NAME;
		m.TIPO = EMasterType.PHONE;
		m.SIZE = 20;
		m.LABEL = _LABEL;
		return m;		
	}
	public static CMasterCol CreateMail(String _NAME,int _LABEL)
	{
		CMasterCol m = new CMasterCol();
		m.NAME = _NAME;
		m.TIPO = EMasterType.EMAIL;
		m.SIZE = 100;
		m.LABEL = _LABEL;
		return m;		
	}
	public static CMasterCol CreateDir(String _NAME)
	{
		// Reuses the text factory for name, label and size 50, then replaces the type with DIR.
		CMasterCol m = CreateTxt(_NAME, R.string.master_dir, 50);
		m.TIPO = EMasterType.DIR;		
		return m;		
	}
	public static CMasterCol CreateManualBoton(int _LABEL)
	{
		CMasterCol m = new CMasterCol();
		m.NAME = "";
		m.TIPO = EMasterType.BOTON;
		m.LABEL = _LABEL;
		return m;		
	}
	public static CMasterCol CreateLabel(int _LABEL)
	{
		CMasterCol m = new CMasterCol();
		m.TIPO = EMasterType.LABEL;
		m.LABEL = _LABEL;
		return m;		
	}
}
