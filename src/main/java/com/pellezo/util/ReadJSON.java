/*
 * Loads a JSON credentials file and returns the user, password and endpoint for one side, "src" or
 * "target", as a JsonVO. getJSONData parses the whole file and takes the array under the chosen
 * key. A reader method keeps only that array's first object and copies matching keys into a
 * side-specific VO, and getJSONData then copies those three values across. The reader methods
 * swallow their own errors, so only an unreadable or unparsable file reaches the caller as an
 * exception.
 */
package com.pellezo.util;

import com.lib.util.UnCheckedException;
import com.pellezo.service.vo.JsonVO;
import com.pellezo.service.vo.SrcToTargetVO;
import com.pellezo.service.vo.SrcVO;
import com.pellezo.service.vo.TargetVO;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ReadJSON {
	/**
	 * orgName is matched ignoring case against "src" or "target", and any other value returns an
	 * empty JsonVO. The branches look up the keys "src" and "target". A file that can't be read
	 * or parsed fails with UnCheckedException.
	 */
	public static JsonVO getJSONData(String path, String orgName){

		JSONParser parser = new JSONParser();
		JsonVO jsonVO = new JsonVO();
		Object obj=null;
		try (FileReader reader = new FileReader(path)) {
			obj = parser.parse(reader);
		} catch (IOException | ParseException e) {
			throw new UnCheckedException("Couldn't read the credentials file " + path + ": " + e, e);
		}
		// The cast assumes the top-level JSON value is an object. If the chosen key is absent, get
		// returns null and the reader method's iterator call fails inside its own catch, so the
		// JsonVO comes back with its fields unset.
		JSONObject jsonObject = (JSONObject) obj;
		if(orgName.equalsIgnoreCase("src")){
			JSONArray src = (JSONArray)jsonObject.get("src");
			SrcVO srcVo = readSrcData(src);
			jsonVO.setUser(srcVo.getUser());
			jsonVO.setPassword(srcVo.getPassword());
			jsonVO.setEndpoint(srcVo.getEndPoint());
		} else if(orgName.equalsIgnoreCase("target")){
			JSONArray target = (JSONArray)jsonObject.get("target");
			TargetVO targetVO = readTargetData(target);
			jsonVO.setUser(targetVO.getUser());
			jsonVO.setPassword(targetVO.getPassword());
			jsonVO.setEndpoint(targetVO.getEndPoint());
		}
		return jsonVO;
	}
	
	/**
	 * Reads targetOrgPrefix and targetOrgAlternateOwnerId, matched ignoring case, from the first
	 * object of the array; other keys are ignored.
	 */
	private static SrcToTargetVO readSrcToTargetVO(JSONArray srcToTarget) {
		SrcToTargetVO srcToTargetVO = new SrcToTargetVO();
		try {
			List<Map> srcToTargetList = new ArrayList<Map>();
			Iterator srcToTargetItrator = srcToTarget.iterator();
			while(srcToTargetItrator.hasNext()){
				// Every element must be a JSON object; a string or number element throws
				// ClassCastException here, which the catch below swallows before any field is set.
				Map object = (Map) srcToTargetItrator.next();
				srcToTargetList.add(object);
			}
			
			// Only the first entry of the array is used
			Map<String,String> srcToTargetMap = new HashMap<>();
			// An empty array leaves the empty HashMap in place, so no setter runs and the VO is
			// returned as constructed.
			int j = 0;
			for(Map object : srcToTargetList){
				if(j == 0){
					srcToTargetMap = object;
				}
				j++;
			}
			
			for(Map.Entry<String,String> entry : srcToTargetMap.entrySet()){
				if (entry.getKey().equalsIgnoreCase("targetOrgPrefix")) {
					srcToTargetVO.setTargetOrgPrefix(entry.getValue());
				}
				if (entry.getKey().equalsIgnoreCase("targetOrgAlternateOwnerId")) {
					srcToTargetVO.setTargetOrgAlternateOwnerId(entry.getValue());
				}
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		return srcToTargetVO;
	}

	private static TargetVO readTargetData(JSONArray target) {
		TargetVO targetVO = new TargetVO();
		try {
			List<Map> targetList = new ArrayList<Map>();
			Iterator targetItrator = target.iterator();
			while(targetItrator.hasNext()){
				Map object = (Map) targetItrator.next();
				targetList.add(object);
			}
			
			// Only the first entry of the array is used
			Map<String,String> targetMap = new HashMap<>();
			int j = 0;
			for(Map object : targetList){
				if(j == 0){
					targetMap = object;
				}
				j++;
			}
			
			for(Map.Entry<String,String> entry : targetMap.entrySet()){
				if(entry.getKey().equalsIgnoreCase("user")){
					// A JSON null becomes an empty string, so a present key never yields null; a
					// missing key leaves the field unset.
					if(entry.getValue() == null){
						targetVO.setUser("");
					} else {
						targetVO.setUser(entry.getValue());
					}
				}
				if(entry.getKey().equalsIgnoreCase("password")){
					if(entry.getValue() == null){
						targetVO.setPassword("");
					} else {
						targetVO.setPassword(entry.getValue());
					}
				}
				if(entry.getKey().equalsIgnoreCase("endpoint")){
					if(entry.getValue() == null){
						targetVO.setEndPoint("");
					} else {
						targetVO.setEndPoint(entry.getValue());
					}
				}
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		return targetVO;
	}

	public static SrcVO readSrcData(JSONArray src) {
		SrcVO srcVo = new SrcVO();
		try {
			List<Map> srcList = new ArrayList<Map>();
			Iterator srcItrator = src.iterator();
			while(srcItrator.hasNext()){
				Map object = (Map) srcItrator.next();
				srcList.add(object);
			}
			
			// Only the first entry of the array is used
			Map<String,String> srcMap = new HashMap<>();
			// For [{"user":"a"},{"user":"b"}] only index 0 is kept, so the result has user a.
			int i = 0;
			for(Map object : srcList){
				if(i == 0){
					srcMap = object;
				}
				i++;
			}
			
			// Each key is tested with separate ifs ignoring case, so if one object holds both
			// "User" and "user", the one the map iterates last wins.
			for(Map.Entry<String,String> entry : srcMap.entrySet()){
				if(entry.getKey().equalsIgnoreCase("user")){
					if(entry.getValue() == null){
						srcVo.setUser("");
					} else {
						srcVo.setUser(entry.getValue());
					}
				}
				if(entry.getKey().equalsIgnoreCase("password")){
					if(entry.getValue() == null){
						srcVo.setPassword("");
					} else {
						srcVo.setPassword(entry.getValue());
					}
				}
				if(entry.getKey().equalsIgnoreCase("endpoint")){
					if(entry.getValue() == null){
						srcVo.setEndPoint("");
					} else {
						srcVo.setEndPoint(entry.getValue());
					}
				}
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		return srcVo;
	}
}
