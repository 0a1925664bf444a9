/*
 * Stand-in for the partner SOAP API client class of the same name (generated from the partner
 * WSDL, served by no registry): only the members this project calls.
 */
package com.sforce.soap.partner;

public class Field {
	private String name;
	private FieldType type;
	private int scale;
	private boolean createable;
	private boolean updateable;
	private boolean calculated;
	private boolean autoNumber;
	private String[] referenceTo;
	public Field(String name, FieldType type, int scale, boolean createable, boolean updateable,
			boolean calculated, boolean autoNumber, String[] referenceTo) {
		this.name = name;
		this.type = type;
		this.scale = scale;
		this.createable = createable;
		this.updateable = updateable;
		this.calculated = calculated;
		this.autoNumber = autoNumber;
		this.referenceTo = referenceTo;
	}
	public String getName() {
		return name;
	}
	public FieldType getType() {
		return type;
	}
	public int getScale() {
		return scale;
	}
	public boolean isCreateable() {
		return createable;
	}
	public boolean isUpdateable() {
		return updateable;
	}
	public boolean isCalculated() {
		return calculated;
	}
	public boolean isAutoNumber() {
		return autoNumber;
	}
	/**
	 * Null for a field that is not a reference.
	 */
	public String[] getReferenceTo() {
		return referenceTo;
	}
}
