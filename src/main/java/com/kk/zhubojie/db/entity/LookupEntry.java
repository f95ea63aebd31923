/*
 * Mutable holder for an integer code together with a label and a description; it has only getters
 * and setters, with no validation.
 */
package com.kk.zhubojie.db.entity;

public class LookupEntry {
	private int code;
	private String label;
	private String description;
	
	public int getCode() {
		return code;
	}
	
	public void setCode(int code) {
		this.code = code;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
}
