package com.velravik.droidcatalog.DB;

import android.content.Context;
import android.net.Uri;

import com.velravik.droidcatalog.LIB;

import java.util.Date;
import java.util.HashMap;

/**
 * App-wide configuration, stored by DBGen as a single row. The licence state is kept only in LIC
 * as "NumSerial;TipoSerial;Bloqueado(0/1);Instalado(ms)", or "" when there is no serial.
 */
public class CConfig
{
	public static String TABLE_NAME="CONFIG";

	static String URL_LIC="http://control.vendor.example/AndroidLic/";

	public enum ELic {NINGUNO,DEMO,COMPLETA}

	public static class Serial
	{
		public String NumSerial="";
		public ELic TipoSerial=ELic.NINGUNO;
		public boolean Bloqueado=false;
		public Date Instalado=null;
	}

	public String NOMBRE="";
	public String PWD_ENTER="";
	public String PWD_ADMIN="";
	public String EMAIL="";
	public String LIC="";
	public boolean ENABLE_GPS=false;

	public CConfig()
	{
	}

	public boolean HasPwd(boolean enter)
	{
		if (enter)
		{
			return PWD_ENTER!=null && PWD_ENTER.length() > 0;
		}
		else
		{
			return PWD_ADMIN!=null && PWD_ADMIN.length() > 0;
		}
	}

	public static Uri getNewSerialUri()
	{
		return Uri.parse(URL_LIC+"new");
	}

	/**
	 * Offline: rebuilds the serial from LIC, or null when there is none. Online: asks the licence
	 * server about the stored serial and keeps its answer in LIC; with no valid answer the stored
	 * state stays as it was.
	 */
	public Serial GetSerial(boolean online)
	{
		Serial s=FromLic(LIC);
		// When there is no stored serial, no request is made.
		if(!online || s==null)return s;
		try
		{
			// Network and parse failures are swallowed, so LIC keeps its last value and the
			// offline state is returned.
			String lic=LicAnswer(Ask("check",s.NumSerial));
			if(lic!=null)LIC=lic;
		}
		catch(Exception e){}
		return FromLic(LIC);
	}

	/**
	 * Registers the serial with the licence server. LIC changes only when the server accepts it.
	 */
	public void CreateSerial(Context ctx,String serial)
	{
		try
		{
			String lic=LicAnswer(Ask("create",serial));
			if(lic!=null)LIC=lic;
		}
		catch(Exception e){}
	}

	/**
	 * Releases the serial on the licence server. LIC is cleared only when the server answers "OK".
	 */
	public boolean DeleteSerial(String numSerial)
	{
		try
		{
			String r=Ask("delete",numSerial);
			if(r!=null && r.trim().equals("OK"))
			{
				LIC="";
				return true;
			}
		}
		catch(Exception e){}
		return false;
	}

	/**
	 * POSTs the device ID and the serial; returns the first line of the answer.
	 */
	static String Ask(String accion,String serial)
	{
		HashMap<String,String> p=new HashMap<String,String>();
		p.put("ID",LIB.ID);
		p.put("SN",serial);
		// Only the first line of the reply counts.
		return LIB.postRequest(URL_LIC+accion,p).split("\n")[0];
	}

	/**
	 * An accepted answer is "OK;" followed by the LIC text; anything else is a refusal (null).
	 */
	static String LicAnswer(String r)
	{
		if(r==null || !r.startsWith("OK;"))return null;
		String lic=r.substring(3).trim();
		// The text after "OK;" must parse on its own, so a malformed reply never overwrites LIC.
		return FromLic(lic)==null ? null : lic;
	}

	static Serial FromLic(String lic)
	{
		if(lic==null || lic.length()==0)return null;
		try
		{
			// The -1 limit keeps empty fields. So "A;DEMO;0;" has 4 parts and is then rejected on
			// the empty time.
			String[] p=lic.split(";",-1);
			if(p.length!=4 || p[0].length()==0)return null;
			Serial s=new Serial();
			s.NumSerial=p[0];
			// An unknown type name throws, and the whole LIC is rejected.
			s.TipoSerial=ELic.valueOf(p[1]);
			// Any value other than "1" means not blocked.
			s.Bloqueado=p[2].equals("1");
			s.Instalado=new Date(Long.parseLong(p[3]));
			return s;
		}
		catch(Exception e)
		{
			return null;
		}
	}
}
