/*
 * STAND-IN for Kakao's error reply (com.kakao.network.ErrorResult).
 * Not the real library: it only carries a message.
 */
package com.kakao.network;

public class ErrorResult {

	private final String message;

	public ErrorResult(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "ErrorResult{" + message + "}";
	}
}
