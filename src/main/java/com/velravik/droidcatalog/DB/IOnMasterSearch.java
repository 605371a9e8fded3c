/*
 * A callback that runs a search for a master column, with a boolean flag.
 */
package com.velravik.droidcatalog.DB;

public interface IOnMasterSearch
{
	void DoSearch(CMasterCol c,boolean sel);
}
