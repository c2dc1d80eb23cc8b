/*
 * Keeps one static AdMob instance, which each init call replaces with a new one.
 */
package com.evvelio.realvegas;

public class AdMob
{
	private static Log log = new Log("AdMob");
	
	private static AdMob instance = null;

	
	static void init(boolean refresh)
	{
		instance = new AdMob();
	}
}
