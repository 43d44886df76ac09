/*
 * Holds a chat message's sender and text as public fields.
 */
package com.cylavio.client;

public class TextChatMsg{
	public TextChatMsg(String sender, String message) {
		this.sender=sender;
		this.message=message;
	}
	public String sender;
	public String message;
}
