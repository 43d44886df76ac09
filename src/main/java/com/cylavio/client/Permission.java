/*
 * Pairs a user with a permission bit mask. The constants are single bits combined with OR, so 0x1
 * | 0x2 = 3 means read and write.
 */
package com.cylavio.client;

public class Permission {
	final static int Permission_Read = 0x1;
	final static int Permission_Write = 0x2;
	final static int Permission_Play = 0x4;
	final static int Permission_Export = 0x8;
	User user;
	int permission;
	public Permission() {

	}
	public Permission(User user, int permission) {
		this.user = user;
		this.permission = permission;
	}
}
