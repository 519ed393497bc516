/*
 * Callbacks for an upload's start, its failure with optional text, and its completion.
 */
package com.baidu.music.plugin.debug.dm;

public interface StateListener {

	public void onStart();

	public void onFailed(String errInfo);

	public void onCompleted();
}
