// Stand-in for the Adobe AIR runtime's Java API (com.adobe.fre): the runtime that hosts this app
// can't be had here. Only the members that the share extension calls.
package com.adobe.fre;

/** The class that the AIR runtime loads for a native extension. */
public interface FREExtension {
	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
