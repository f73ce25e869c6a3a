package com.raltedex.entity;

import com.raltedex.utils.JSONReader;

import org.json.JSONObject;

/**
 * A goods category; pid is its parent and has_child 1 means it has sub categories.
 */
public class Category {
	private int id;
	private String name;
	private String icon;
	private int pid;
	private int has_child;

	public Category(JSONObject jsonObject) {
		JSONReader.jsonToObject(jsonObject, this);
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	public int getPid() {
		return pid;
	}

	public int getHas_child() {
		return has_child;
	}

}
