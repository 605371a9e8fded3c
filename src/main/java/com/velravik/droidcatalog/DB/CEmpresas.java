/*
 * Holds one company's settings (limits, contact data, passwords, menu list, permission flags,
 * group labels, sync and FTP backup settings, and the logo) and converts them to and from
 * line-based KEY=value text. toString writes one short-keyed line per field, and FromString reads
 * that text back into a fresh instance, so a key added to one side must also be added to the
 * other. The remaining members answer questions from the fields: whether passwords or sync
 * settings are present, which permissions are granted, how groups are labelled and which menu
 * actions to build. PrepareDLOGO and RecallImgF2 fill derived state, a drawable and three flags,
 * which callers must refresh after the source data changes.
 */
package com.velravik.droidcatalog.DB;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.velravik.droidcatalog.LIB;
import com.velravik.droidcatalog.R;

public class CEmpresas
{
	/**
	 * Shared by every instance; GetMoney returns this static value rather than a per-company one.
	 */
	public static String DEFAULT_MONEY="";
	public static String ORDER_DOCS="NDOC ASC";
	public static String TABLE_NAME="EMPRESAS";
	
	/**
	 * Compares exactly and case-sensitively with the name from GetTableSync; a null argument
	 * throws NullPointerException.
	 */
	public static boolean IsSync(String t)
	{
		return t.compareTo(GetTableSync())==0;
	}
	
	public String SYNC_HDOWN="";
	
	public int COD=0;
	public int MAX_CLI=8;
	public int MAX_ART=13;
	public String NAME="";
	public String INFO="";
	public String CIF="";
	public String WEB="";
	public String PHONE="";
	public String PWD_ENTER="";
	public String PWD_ADMIN="";
	public String PWD_LOCK="";
	public String MENUS="";
	public int LOCK_SER=0;
	public int LOCK_DOC=0;
	public String GetMoney () { return CEmpresas.DEFAULT_MONEY; }

	
	/**
	 * LOCK_SER may be zero but LOCK_DOC must be positive, e.g. LOCK_SER 0 with LOCK_DOC 1 is
	 * locked, while any negative LOCK_SER is never locked. Neither counter is written by toString
	 * or read by FromString.
	 */
	public boolean IsLocked()
	{
		return LOCK_SER >= 0 && LOCK_DOC>0;
	}
	
	public String DESC_G1="";
	public String DESC_G2="";
	public String DESC_G3="";
	
	public String SYNC_URLOK="";
	public String PUEDES="";

	
	public String SYNC_HOST="";
	public int SYNC_PORT=3306;
	public String SYNC_LOGIN="";
	public String SYNC_PWD="";
	public String SYNC_BBDD="";
	public int SYNC_FILTER=0;
	public boolean SYNC_SEND=false;
	
	public String SYNC_EDATE="";
	public String SYNC_RDATE="";
	
	/**
	 * true checks the entry password and false the admin one; null and empty both count as no
	 * password.
	 */
	public boolean HasPwd(boolean enter)
	{
		if (enter)
		{
			return PWD_ENTER!=null && PWD_ENTER.length() > 0;
		}
		else
			return PWD_ADMIN!=null && PWD_ADMIN.length() > 0;
	}
	
	public boolean HasPwdLock()
	{
		return PWD_LOCK!=null && PWD_LOCK.length() > 0;
	}
	
	// Permission flags: 'S' or '1' at position k means allowed
	public boolean 	Puede(int k) 
	{ 
		// Positions past the end of PUEDES are denied, e.g. with PUEDES "S0N1", Puede(0) and
		// Puede(3) are true while Puede(1) and Puede(4) are false.
		if (PUEDES.length() <= k) return false;
		
		char p=PUEDES.charAt(k);
		
		return p=='S' || p=='1';	
	}
	
	// Back
	public FTPConfig FTP_BAK=new FTPConfig();
	
	// Logo
	public byte[] LOGO=null;
	
	/**
	 * Built by PrepareDLOGO; it stays null until that method is called.
	 */
	public Drawable DLOGO=null;
	
	public void PrepareDLOGO(Activity context)
	{
		// An absent or empty LOGO falls back to the launcher icon.
		if (LOGO==null || LOGO.length==0)
		{
			DLOGO=context.getResources().getDrawable(R.drawable.ic_launcher);
		}
		else
		{
			// decodeByteArray returns null when the bytes are not a decodable image.
			Bitmap bmp = BitmapFactory.decodeByteArray(LOGO, 0, LOGO.length);
			
			Drawable d = new BitmapDrawable(bmp);
			
			DLOGO=d;
		}
	}
	
	public boolean HAS_CTA_IMG=false;
	public boolean HAS_GPS_IMG=false;
	public boolean HAS_SECTORES=false;
	
	/**
	 * Each query selects the constant 2 from at most one row whose SYNC is not 3, so a result of 2
	 * means such a row exists. A null DB or DBImg leaves the matching flags at their previous
	 * values.
	 */
	public void RecallImgF2(DBEmp DB,DBEmp DBImg)
	{
		if (DB!=null)
		{
			// Uses >=1 where the image checks use ==2; because the query selects the constant 2,
			// both tests accept the same row.
			HAS_SECTORES=DB.GetInt("SELECT 2 FROM "+CSectores.TABLE_NAME+" WHERE SYNC<>3 LIMIT 1",null)>=1;
		}
		
		if (DBImg!=null)
		{
			HAS_CTA_IMG=DBImg.GetInt("SELECT 2 FROM "+CImg.TABLE_NAME(CImg.EType.CLIENTES)+" WHERE SYNC<>3 LIMIT 1",null)==2;
			
			// HAS_GPS_IMG becomes true if any of the three group image tables has a matching row;
			// the later tables are queried only while it is still false.
			HAS_GPS_IMG=DBImg.GetInt("SELECT 2 FROM "+CImg.TABLE_NAME(CImg.EType.GRUPO1)+" WHERE SYNC<>3 LIMIT 1",null)==2;
			
			if (HAS_GPS_IMG) return;
			
			HAS_GPS_IMG=DBImg.GetInt("SELECT 2 FROM "+CImg.TABLE_NAME(CImg.EType.GRUPO2)+" WHERE SYNC<>3 LIMIT 1",null)==2;
			
			if (HAS_GPS_IMG) return;
				
			HAS_GPS_IMG=DBImg.GetInt("SELECT 2 FROM "+CImg.TABLE_NAME(CImg.EType.GRUPO3)+" WHERE SYNC<>3 LIMIT 1",null)==2;
		}
	}
	
	/**
	 * Same test as HasPwd(true).
	 */
	public boolean HasPwd()
	{
		return PWD_ENTER!=null && PWD_ENTER.length() > 0;
	}
	
	/**
	 * Unlike PrepareDLOGO, this counts an empty array as a logo.
	 */
	public boolean HasLogo()
	{
		return LOGO!=null;
	}
	
	/**
	 * The password is not required; host, login and database must be non-empty and the port must
	 * be positive.
	 */
	public boolean HasSync()
	{
		return SYNC_HOST!=null && SYNC_HOST.compareTo("")!=0 && SYNC_PORT>0 && SYNC_LOGIN!=null && SYNC_LOGIN.compareTo("")!=0 && SYNC_BBDD!=null && SYNC_BBDD.compareTo("")!=0;
	}
	
	/**
	 * true tests SYNC_EDATE and false tests SYNC_RDATE; null and empty both count as unset.
	 */
	public boolean hasDateSync(boolean endate)
	{
		return (endate?SYNC_EDATE:SYNC_RDATE)!=null && (endate?SYNC_EDATE:SYNC_RDATE).compareTo("")!=0;
	}
	
	/**
	 * Builds one CAccion per comma-separated code and appends code 33 when hasext is set, e.g.
	 * "1,5" with hasext gives actions 1, 5 and 33. Integer.parseInt does not trim, so a token such
	 * as " 5", or any non-number, throws NumberFormatException.
	 */
	static public CAccion[] GetMenus(String MENUS,Activity context,boolean hasadmin,boolean hasext)
	{
		if (MENUS==null || MENUS.compareTo("")==0) return new CAccion[0];
		String mns=MENUS;
		if (hasext)
		{
			// mns is non-empty here because empty input returned above, so the comma is always
			// added.
			mns+=(mns.length()!=0?",":"")+"33";
		}
		String[] m=mns.split(",");
		CAccion[] a=new CAccion[m.length];
		
		for (int i=0;i<a.length;i++)
		{
			a[i]=new CAccion(context,Integer.parseInt(m[i]),hasadmin);
		}
		return a;
	}
	
	/**
	 * Returns the custom label for groups 1 to 3 when it is non-empty, otherwise "Grupo n", e.g.
	 * group 2 with an empty DESC_G2 gives "Grupo 2", and group 4 always does.
	 */
	static public String GetGrupoDesc(int grupo,CEmpresas em_cache)
	{
		String t="Grupo "+String.valueOf(grupo);
		if (em_cache==null) return t;
		
		return grupo==1&&em_cache.DESC_G1.length()>0?em_cache.DESC_G1:grupo==2&&em_cache.DESC_G2.length()>0?em_cache.DESC_G2:(grupo==3&&em_cache.DESC_G3.length()>0?em_cache.DESC_G3:t);
	}

	public static String GetTableSync ()
	{
		return "EMP";
	}
	
	@Override
	public String toString()
	{
		return toString(false);
	}
	
	public String toString(boolean withRI)
	{
		// Values are written raw, so a value containing a newline would be split into separate
		// lines when FromString reads it back. withRI adds the logo as an IMG line.
		String r="";
		
		byte[] ftps=null;
		
		try {
			// If the encoding throws, ftps stays null and the FT line is left out.
			ftps=FTP_BAK.toString().getBytes("UTF8");
		} catch (Exception e) {
		}
		
		r+="ID"+"="+this.COD+"\n";
		r+="MC"+"="+this.MAX_CLI+"\n";
		r+="MA"+"="+this.MAX_ART+"\n";
		r+="NM"+"="+this.NAME+"\n";
		r+="IN"+"="+this.INFO+"\n";
		r+="CF"+"="+this.CIF+"\n";
		
		r+="WB"+"="+this.WEB+"\n";
		r+="PH"+"="+this.PHONE+"\n";
		r+="PE"+"="+this.PWD_ENTER+"\n";
		r+="PA"+"="+this.PWD_ADMIN+"\n";
		r+="PL"+"="+this.PWD_LOCK+"\n";
		r+="MN"+"="+this.MENUS+"\n";
	
		r+="G1"+"="+this.DESC_G1+"\n";
		r+="G2"+"="+this.DESC_G2+"\n";
		r+="G3"+"="+this.DESC_G3+"\n";
		
		r+="UR"+"="+this.SYNC_URLOK+"\n";
		r+="SS"+"="+(this.SYNC_SEND?"1":"0")+"\n";
		r+="PRM"+"="+this.PUEDES+"\n";
		
		r+="SH"+"="+this.SYNC_HOST+"\n";
		r+="SP"+"="+String.valueOf(this.SYNC_PORT)+"\n";
		r+="SL"+"="+this.SYNC_LOGIN+"\n";
		r+="SW"+"="+this.SYNC_PWD+"\n";
		r+="SB"+"="+this.SYNC_BBDD+"\n";
		r+="SF"+"="+String.valueOf(this.SYNC_FILTER)+"\n";
		
		r+="SX"+"="+this.SYNC_HDOWN+"\n";
		
		// SED and SRD are always written, but FromString reads them only when withRI is true.
		r+="SED"+"="+this.SYNC_EDATE+"\n";
		r+="SRD"+"="+this.SYNC_RDATE+"\n";
		
		if (ftps!=null)
		{
			// NO_WRAP keeps the Base64 on a single line, which the newline-based parser needs; the
			// IMG line below relies on it too.
			r+="FT"+"="+android.util.Base64.encodeToString(ftps, android.util.Base64.NO_WRAP)+"\n";
		}
		
		if (LOGO!=null && LOGO.length > 0 && withRI)
		{
			r+="IMG"+"="+android.util.Base64.encodeToString(LOGO, android.util.Base64.NO_WRAP)+"\n";
		}
		
		return r;
	}
	
	// Returns null when no known key was found
	static public CEmpresas FromString(String lns,boolean withRI)
	{
		// Starts from a new instance, so keys absent from the text keep the field defaults, e.g.
		// MAX_CLI 8 or SYNC_PORT 3306. A repeated key overwrites the earlier value.
		String[] linea;
		boolean ok=false;
		CEmpresas em=new CEmpresas();
		
		TextUtils.StringSplitter splitter=new TextUtils.SimpleStringSplitter('\n');
		
		splitter.setString(lns);

		for (String t : splitter)
		{
			// linea[0] is the key and linea[1] the value; a non-numeric value for ID, MC, MA, SS,
			// SP or SF throws NumberFormatException out of this method.
			linea=LIB.SeparaEnDos(t,"=");
		    
			if (linea[0].compareTo("ID")==0)
			{
				em.COD=Integer.parseInt(linea[1]);
			}
			else
				if (linea[0].compareTo("MC")==0)
				{
					em.MAX_CLI=Integer.parseInt(linea[1]);
				}
				else
					if (linea[0].compareTo("MA")==0)
					{
						em.MAX_ART=Integer.parseInt(linea[1]);
					}
					else
						if (linea[0].compareTo("NM")==0)
						{
							em.NAME=linea[1];
						}
						else
							if (linea[0].compareTo("IN")==0)
							{
								em.INFO=linea[1];
							}
							else
								if (linea[0].compareTo("CF")==0)
								{
									em.CIF=linea[1];
								}
								else
									if (linea[0].compareTo("WB")==0)
									{
										em.WEB=linea[1];
									}
									else
										if (linea[0].compareTo("PH")==0)
										{
											em.PHONE=linea[1];
										}
										else
											if (linea[0].compareTo("PE")==0)
											{
												em.PWD_ENTER=linea[1];
											}
											else
												if (linea[0].compareTo("PA")==0)
												{
													em.PWD_ADMIN=linea[1];
												}
												else
													if (linea[0].compareTo("PL")==0)
													{
														em.PWD_LOCK=linea[1];
													}
													else
														if (linea[0].compareTo("MN")==0)
														{
															em.MENUS=linea[1];
														}
														else
															if (linea[0].compareTo("G1")==0)
															{
																em.DESC_G1=linea[1];
															}
															else
																if (linea[0].compareTo("G2")==0)
																{
																	em.DESC_G2=linea[1];
																}
																else
																	if (linea[0].compareTo("G3")==0)
																	{
																		em.DESC_G3=linea[1];
																	}
																	else
																		if (linea[0].compareTo("UR")==0)
																		{
																			em.SYNC_URLOK=linea[1];
																		}
																		else
																			if (linea[0].compareTo("PRM")==0)
																			{
																				em.PUEDES=linea[1];
																			}
																			else
																				if (linea[0].compareTo("SH")==0)
																				{
																					em.SYNC_HOST=linea[1];
																				}
																				else
																					if (linea[0].compareTo("SS")==0)
																					{
																						// Only the value 1 enables sending; 0 or any other
																						// number disables it.
																						em.SYNC_SEND=Integer.parseInt(linea[1])==1;
																					}
																					else
																						if (linea[0].compareTo("SP")==0)
																						{
																							em.SYNC_PORT=Integer.parseInt(linea[1]);
																						}
																						else
																							if (linea[0].compareTo("SL")==0)
																							{
																								em.SYNC_LOGIN=linea[1];
																							}
																							else
																								if (linea[0].compareTo("SW")==0)
																								{
																									em.SYNC_PWD=linea[1];
																								}
																								else
																									if (linea[0].compareTo("SB")==0)
																									{
																										em.SYNC_BBDD=linea[1];
																									}
																									else
																										if (linea[0].compareTo("SF")==0)
																										{
																											em.SYNC_FILTER=Integer.parseInt(linea[1]);
																										}
																										else
																											if (linea[0].compareTo("SX")==0)
																											{
																												em.SYNC_HDOWN=linea[1];
																											}
																											else
																												if (withRI && linea[0].compareTo("SED")==0)
																												{
																													em.SYNC_EDATE=linea[1];
																												}
																												else
																													if (withRI && linea[0].compareTo("SRD")==0)
																													{
																														em.SYNC_RDATE=linea[1];
																													}
																													else
																														if (linea[0].compareTo("FT")==0)
																														{
																															// A bad FT value is ignored, leaving FTP_BAK as it
																															// was created.
																															try
																															{
																																byte[] bytes = android.util.Base64.decode(linea[1], android.util.Base64.NO_WRAP);
																																em.FTP_BAK.FromString(new String(bytes,"UTF8"));
																															} catch (Exception e)
																															{
																															}
																														}
																														else
																															if (linea[0].compareTo("IMG")==0)
																															{
																																// IMG is read whether or not withRI is set;
																																// Base64.decode throws IllegalArgumentException on
																																// invalid input, which is logged and leaves LOGO
																																// null.
																																try
																																{
																																	em.LOGO=android.util.Base64.decode(linea[1], android.util.Base64.NO_WRAP);
																																} catch (Exception e)
																																{
																																	Log.e("ERROR", e.toString());
																																}
																															}
																															else
																																continue;
			// Reached only for recognised keys; lines with unknown keys leave ok unchanged.
			ok=true;
		}
		
		if (!ok) return null;
		
		return em;
	}
	
	/**
	 * Returns the column names in a fixed order as one comma-separated string; it includes FTP_
	 * columns and LOGO but not COD or the host, port, login, password, database, filter or date
	 * sync columns.
	 */
	static public String GetMysqlFields ()
	{
		String t="NAME,INFO,CIF,"+
		"WEB,PHONE,PWD_ENTER,MENUS,DESC_G1,DESC_G2,DESC_G3,SYNC_URLOK,PUEDES,"+
		"FTP_HOST,FTP_PORT,FTP_USER,FTP_PWD,FTP_PATH,LOGO,MAX_CLI,MAX_ART,PWD_ADMIN,PWD_LOCK,SYNC_SEND,SYNC_HDOWN";
		
		return t;
	}
}
