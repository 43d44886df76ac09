package com.cylavio.client;

import java.io.Serializable;

/**
 * The signed-in user. Guests have a negative user id.
 */
public class User implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Bit of the account permissions the server sends that marks a manager, who may revert and set
	 * permissions on any board.
	 */
	static final int Permission_Manager = 0x1;

	static User current;

	public long userId;
	public String username;
	public String sessionId;
	String email;
	boolean emailConfirmed;
	int permissions;

	public User() {
	}

	public User(long userId, String username, String sessionId) {
		this.userId = userId;
		this.username = username;
		this.sessionId = sessionId;
	}

	public User(long userId, String username, String sessionId, String email, boolean emailConfirmed, int permissions) {
		this(userId, username, sessionId);
		this.email = email;
		this.emailConfirmed = emailConfirmed;
		this.permissions = permissions;
	}

	public String getSessionId() {
		return sessionId;
	}

	public long getUserId() {
		return userId;
	}

	public String getUsername() {
		return username;
	}

	public String getEmailAddress() {
		return email;
	}

	public boolean isEmailConfirmed() {
		return emailConfirmed;
	}

	public boolean isManager() {
		return (permissions & Permission_Manager) != 0;
	}
}
