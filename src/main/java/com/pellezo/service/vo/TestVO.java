/*
 * Subclass of CustomVO that adds a single ClassFieldVO property with a getter and setter.
 */
package com.pellezo.service.vo;

public class TestVO extends CustomVO{
	private ClassFieldVO classvariable;
	public ClassFieldVO getClassvariable() {
		return classvariable;
	}
	public void setClassvariable(ClassFieldVO classvariable) {
		this.classvariable = classvariable;
	}
}
