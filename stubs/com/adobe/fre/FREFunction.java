// Stand-in for the Adobe AIR runtime's Java API (com.adobe.fre). See FREExtension.
package com.adobe.fre;

/** A native function that ActionScript calls through its context. */
public interface FREFunction {
	FREObject call(FREContext context, FREObject[] args);
}
