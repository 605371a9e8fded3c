/*
 * Pairs a table name with its MD5 string, shown as "name (md5)". IsSync tells whether a name
 * equals the MD5_TABLES sync table, and throws if that name is null.
 */
package com.velravik.droidcatalog.DB;

public class MD5Table
{
	public static String SYNC_TABLE="MD5_TABLES";
	public static String TABLE_NAME=SYNC_TABLE;
	public static boolean IsSync(String tabla)
	{
		return tabla.compareTo(SYNC_TABLE)==0;
	}
	
	public String TABLA="";
	public String MD5="";
	
	public MD5Table()
	{
		
	}
	public MD5Table(String tabla, String md5)
	{
		this.TABLA=tabla;	MD5=md5;		
	}
	

	@Override
	public String toString()
	{
		return TABLA+" ("+MD5+")";
	}
}
