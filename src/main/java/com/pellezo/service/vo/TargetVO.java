package com.pellezo.service.vo;

/**
 * The first entry of the JSON array "target" of the credentials file; it holds what SrcVO holds.
 */
public class TargetVO extends SrcVO {
}
