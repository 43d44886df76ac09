/*
 * A plain holder of a user id, a name and a permission text, whose string form is just the name.
 */
package com.cylavio.client;

public class Member {
int user_id;
String name;
String permission;
	
Member(int user_id, String name, String permission) {
	super();
	this.user_id = user_id;
	this.name = name;
	this.permission = permission;
}

@Override
public String toString() {
	return name;
}
}
