/*
 * Empty interface that declares no constants or methods.
 */
package com.pellezo.service.vo;

public interface IForceConstant {
}
