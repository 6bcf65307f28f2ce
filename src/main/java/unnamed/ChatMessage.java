/*
 * Holds one chat message: a time, a numeric sender and the text content, with messages ordered by
 * their time.
 */
package unnamed;

public class ChatMessage implements Comparable<ChatMessage> {
	private int time;
	private int sender;
	private String content;

	public int getTime() {
		return time;
	}
	public void setTime(int time) {
		this.time = time;
	}
	public int getSender() {
		return sender;
	}
	public void setSender(int sender) {
		this.sender = sender;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	@Override
	public int compareTo(ChatMessage another) {
		// Sorts ascending by time: a time of 5 against 3 gives 2, so the later message sorts after
		// the earlier one.
		return (this.time-another.getTime());
	}
}
