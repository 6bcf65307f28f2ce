// Stand-in for the Easemob chat SDK's TextMessageBody: a text payload.
package com.easemob.chat;

public class TextMessageBody extends MessageBody {
	private final String message;

	public TextMessageBody(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	@Override
	MessageBody copy() {
		return this;
	}
}
