package com.cylavio.client;

/**
 * Holds one chat line: its sender and its text.
 */
public class TextChatMsg{
	public TextChatMsg(String sender2, String message2) {
		sender=sender2;
		message=message2;
	}
	public String sender;
	public String message;
}
