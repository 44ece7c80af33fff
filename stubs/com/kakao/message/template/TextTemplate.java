/*
 * STAND-IN for Kakao's text message (com.kakao.message.template.TextTemplate).
 * Not the real library: a text, its link and its buttons.
 */
package com.kakao.message.template;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the text, link and a copy of the buttons where nothing reads them back; Kakao's template
 * turns them into the message's JSON.
 */
public class TextTemplate {

	private final String text;
	private final LinkObject link;
	private final List<ButtonObject> buttons;

	private TextTemplate(Builder builder) {
		text = builder.text;
		link = builder.link;
		buttons = new ArrayList<ButtonObject>(builder.buttons);
	}

	public static Builder newBuilder(String text, LinkObject link) {
		return new Builder(text, link);
	}

	public static class Builder {

		private final String text;
		private final LinkObject link;
		private final List<ButtonObject> buttons = new ArrayList<ButtonObject>();

		private Builder(String text, LinkObject link) {
			this.text = text;
			this.link = link;
		}

		public Builder addButton(ButtonObject button) {
			buttons.add(button);
			return this;
		}

		public TextTemplate build() {
			return new TextTemplate(this);
		}
	}
}
