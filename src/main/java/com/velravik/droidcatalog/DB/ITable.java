/*
 * A table record against two databases. It can delete, save and read with where/field maps, step
 * forward or back, describe its columns, search four criteria into ISearch rows, tell whether rows
 * have images or styling, and name its sync table.
 */
package com.velravik.droidcatalog.DB;

import android.content.res.Resources;

import java.util.Map;

public interface ITable
{
	boolean Delete(DBEmp DB,DBEmp DBI);
	boolean Save(DBEmp DB,DBEmp DBI, Map<String, String> cfv);
	boolean Read(DBEmp DB,DBEmp DBI,Map<String, String> where, Map<String, String> cf);
	boolean ReadNext(DBEmp DB,DBEmp DBI,boolean is_next,Map<String, String> where, Map<String, String> cf);

	CMasterCol [] GetCols(Resources RES, boolean select_view);
	boolean F2WithImage();
	boolean HasCss();

	ISearch[] Search(DBEmp DB, String s1, String s2, String s3, int filter);
	String GetTableSync();
	String GetInfo(DBEmp DB,String id);

}
