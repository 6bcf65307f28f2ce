// Stand-in for the Easemob chat SDK's MessageBody: base of the message payloads.
package com.easemob.chat;

public abstract class MessageBody {
	/** A copy for the receiver's side of a delivered message. */
	abstract MessageBody copy();
}
