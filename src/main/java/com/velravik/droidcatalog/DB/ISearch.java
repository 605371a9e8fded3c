/*
 * A search result row. It gives up to three code/info text pairs built from resources, styles four
 * text views, returns an optional logo read from the database, and builds and handles its own
 * context menu.
 */
package com.velravik.droidcatalog.DB;

import android.app.Activity;
import android.content.res.Resources;
import android.view.ContextMenu;
import android.widget.TextView;

public interface ISearch
{
	String GetCode1();	String GetInfo1(Resources RES);	String GetInfoCode(Resources RES);
	String GetCode2();	String GetInfo2(Resources RES);	String GetCode3();	String GetInfo3(Resources RES);
	
	void CSS(TextView code,TextView info1,TextView info2,TextView info3);
	
	byte [] GetLogo(DBEmp DB);
	
	void CreateContextMenu(Activity act,ContextMenu menu, Resources RES);
	void SelectMenu(Activity act,Resources RES, int itemID);
}
