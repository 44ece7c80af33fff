/*
 * STAND-IN for Kakao's message button (com.kakao.message.template.ButtonObject).
 * Not the real library: a caption and the link it opens.
 */
package com.kakao.message.template;

public class ButtonObject {

	private final String title;
	private final LinkObject link;

	public ButtonObject(String title, LinkObject link) {
		this.title = title;
		this.link = link;
	}
}
