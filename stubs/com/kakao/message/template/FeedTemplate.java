/*
 * STAND-IN for Kakao's feed message (com.kakao.message.template.FeedTemplate).
 * Not the real library: one content block and its buttons.
 */
package com.kakao.message.template;

import java.util.ArrayList;
import java.util.List;

/**
 * build copies the button list, so later addButton calls leave an already built template
 * unchanged.
 */
public class FeedTemplate {

	private final ContentObject content;
	private final List<ButtonObject> buttons;

	private FeedTemplate(Builder builder) {
		content = builder.content;
		buttons = new ArrayList<ButtonObject>(builder.buttons);
	}

	public static Builder newBuilder(ContentObject content) {
		return new Builder(content);
	}

	public static class Builder {

		private final ContentObject content;
		private final List<ButtonObject> buttons = new ArrayList<ButtonObject>();

		private Builder(ContentObject content) {
			this.content = content;
		}

		public Builder addButton(ButtonObject button) {
			buttons.add(button);
			return this;
		}

		public FeedTemplate build() {
			return new FeedTemplate(this);
		}
	}
}
