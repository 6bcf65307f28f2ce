// Stand-in for the Easemob chat SDK's CmdMessageBody: a command (pass-through) payload.
package com.easemob.chat;

public class CmdMessageBody extends MessageBody {
	public String action;

	public CmdMessageBody(String action) {
		this.action = action;
	}

	@Override
	MessageBody copy() {
		return this;
	}
}
