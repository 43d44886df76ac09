package com.cylavio.client;

import java.io.Serializable;

/**
 * A board category from the server. toString gives the name, which is what the create-board
 * spinner shows.
 */
public class Category implements Serializable {
	private static final long serialVersionUID = 1L;
	int id;
	String name;

	public Category(int id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
