/*
 * Abstract base for SQL value objects, holding the alias shared by subclasses such as AlterVO.
 */
package com.pellezo.service.vo;

import com.lib.util.StringUtils;

public abstract class SQLVO {
	private String sqlAliasName;
	public SQLVO(String alias){
		this.sqlAliasName=alias;
	}
	public String getSqlAliasName() {
		return sqlAliasName;
	}

	public void setSqlAliasName(String sqlAliasName) {
		this.sqlAliasName = sqlAliasName;
	}
	public String toString(){
		return StringUtils.getToString(this);
	}
}
