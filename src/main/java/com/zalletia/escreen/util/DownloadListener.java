/*
 * Callback contract for a download's start, progress percentage, completion path and failure.
 */
package com.zalletia.escreen.util;

public interface DownloadListener {

	public void onStart(final String string);
	
	public void onCompete(final String path);
	
	public void onPress(final String pacakgeName, final int precent);

	public void onError();

}
