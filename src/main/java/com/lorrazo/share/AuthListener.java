/*
 * Callbacks that receive an auth flow's result string, error message, or cancellation.
 */
package com.lorrazo.share;

public interface AuthListener {
	void onSuccess(String result);

	void onError(String msg);

	void onCancel();
}
