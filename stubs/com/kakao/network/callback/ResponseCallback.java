/*
 * STAND-IN for Kakao's reply callback (com.kakao.network.callback.ResponseCallback).
 * Not the real library: just the two callbacks that the app overrides.
 */
package com.kakao.network.callback;

import com.kakao.network.ErrorResult;

public abstract class ResponseCallback<T> {

	public abstract void onFailure(ErrorResult errorResult);

	public abstract void onSuccess(T result);
}
