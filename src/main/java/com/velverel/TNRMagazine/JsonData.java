/*
 * Pairs a string key with a value of any type.
 */
package com.velverel.TNRMagazine;

class JsonData {
	public String key;
	public Object value;
	
	public JsonData(String key, Object value) {
		this.key = key;
		this.value = value;
	}
	
}
