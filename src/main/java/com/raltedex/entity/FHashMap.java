package com.raltedex.entity;

import java.util.HashMap;

/**
 * A JSON object read into a map: each key holds its value as JSONReader.jsonToMap reads it.
 */
public class FHashMap extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
