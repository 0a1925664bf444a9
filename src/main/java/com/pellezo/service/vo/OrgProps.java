/*
 * Holds one org's connection settings, read from a JSON file by ReadJSON.getJSONData when the
 * object is constructed. The user, password and endpoint getters read from the loaded JsonVO.
 * Changing orgName or jsonFilename later does not reload jsonVo.
 */
package com.pellezo.service.vo;

import com.pellezo.util.ReadJSON;

import org.apache.log4j.Logger;

public class OrgProps {
	private String orgName;
	private String jsonFilename;
	private JsonVO jsonVo;
	private static Logger logger=Logger.getLogger(OrgProps.class.getName());
	public OrgProps(String orgName,String jsonFilename){
		this.orgName=orgName;
		this.setJsonFilename(jsonFilename);
		jsonVo=ReadJSON.getJSONData(jsonFilename, orgName);
	}
	protected String getFileName(){
		return jsonFilename;
	}
	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getUser() {return jsonVo.getUser();}

	public String getPassword() {return jsonVo.getPassword();}

	public String getEndPoint() { return jsonVo.getEndpoint();}

	public String getJsonFilename() {
		return jsonFilename;
	}

	public void setJsonFilename(String jsonFilename) {
		this.jsonFilename = jsonFilename;
	}

	public JsonVO getJsonVo() {
		return jsonVo;
	}

	public void setJsonVo(JsonVO jsonVo) {
		this.jsonVo = jsonVo;
	}

}
