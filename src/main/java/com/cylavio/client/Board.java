package com.cylavio.client;

/**
 * A board as the server lists or joins it. permission is -1 when the user has no rights of their
 * own on it, and default_permission applies.
 */
public class Board {
	public long id;
	public String name;
	public long user_id;
	public String ownerName;
	public String description;
	public int modify_ts;
	public int default_permission;
	public int permission = -1;
	public int datasize;
	public int viewed;
	public float rating;

	public Board() {
	}

	public Board(long id, String name, long user_id, String ownerName, int viewed, float rating) {
		this.id = id;
		this.name = name;
		this.user_id = user_id;
		this.ownerName = ownerName;
		this.viewed = viewed;
		this.rating = rating;
	}
}
