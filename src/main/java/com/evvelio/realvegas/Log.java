/*
 * Tagged wrapper around android.util.Log that does nothing unless enabled is true, and the
 * constructor always sets enabled to false.
 */
package com.evvelio.realvegas;

public class Log {
	private String tag;
	private boolean enabled;

	Log(String t)  {
		tag = t;
		enabled = false;
	}
	
	void method()  {
		if (enabled == false) return;
		
		// logs the name of the method that called method()
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		boolean print = false;
		// Prints the frame right after the first one named method, which is the caller. For a
		// stack of getStackTrace, method, loadValue, it prints loadValue.
		for (StackTraceElement element : stackTraceElements) {
		   String methodName = element.getMethodName();
		   if (print == true) {
			   android.util.Log.d(tag, methodName);
			   break;
		   }
		   if (methodName.equals("method"))  {
			   print = true;
		   }
		}
	}
	
	void d(String s)  {
		if (enabled == false) return;
		
		android.util.Log.d(tag, s);
	}
	
	void e(String s)  {
		if (enabled == false) return;
		
		android.util.Log.e(tag, s);
	}
}
