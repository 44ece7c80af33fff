/*
 * STAND-IN for KakaoLink's success reply (com.kakao.kakaolink.v2.KakaoLinkResponse).
 * Not the real library: the stand-in service never succeeds, so none is ever made.
 */
package com.kakao.kakaolink.v2;

public class KakaoLinkResponse {
}
