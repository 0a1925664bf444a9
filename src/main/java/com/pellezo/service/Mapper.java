package com.pellezo.service;

import com.pellezo.service.vo.ClassFieldVO;
import com.pellezo.service.vo.SfObjectVO;
import com.lib.util.DocumentBuilderUtils;
import com.lib.util.ElementUtils;
import com.lib.util.UnCheckedException;
import com.lib.util.html.URLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class reads the mapper.xml file and creates in-memory representation of
 * the mapper xml file for reference by callers.
 * 
 */
public class Mapper {
	/**
	 * getSfObject lowercases and trims the name it looks up, so an entry here is found only if its
	 * key is already lowercase and trimmed.
	 */
	private Map<String,SfObjectVO> sfObjectsMap;
	
	/**
	 * Keyed by fully qualified value object class name. Only the first <map> for an object name
	 * adds an entry here. A later <map> merged into it changes the VO's class but adds no key for
	 * the new class.
	 */
	private Map<String,SfObjectVO> valueObjectMap = new HashMap<String,SfObjectVO>();
		
	private final static String MAPPER_XML_FILENAME = "mapper.xml";
	
	/**
	 * Mapper singleton instance.
	 */
	private static Mapper instance;

	/**
	 * Logger instance for Mapper.
	 */
	private static Logger logger = Logger.getLogger(Mapper.class.getName());
		
	/**
	 * Mapper singleton instance getter.
	 */
	public static synchronized Mapper getInstance() {
		// Synchronized so only one Mapper is built. The constructor parses mapper.xml, so if it
		// throws, instance stays null and the next call tries again.
		if (instance == null) {
			instance = new Mapper();
		}
		return instance;
	}
	
	private Mapper() {
		initMapper(MAPPER_XML_FILENAME);
	}
	
	/**
	 * Gets SfObject representation mapped to the given value object class.
	 * 
	 * @param className Fully qualified value object class name.
	 * @return VO representation for SfObject.
	 */
	public SfObjectVO getSfObjectByClass(String className) {
		return valueObjectMap.get(className);
	}
	
	/**
	 * Gets SfObject representation stored in SF mapper file.
	 * 
	 * @param sfObjectName SfObject Name.
	 * @return VO representation for SfObject.
	 */
	public SfObjectVO getSfObject(String sfObjectName) {
		// Lookup is case-insensitive and ignores surrounding spaces. An unknown name throws
		// instead of returning null.
		String name = sfObjectName.toLowerCase().trim();
		if (getSfObjectsMap().containsKey(name) == false) {
			throw new UnCheckedException("Mapper is not defined for salesforce object name: " + name);
		}
		return getSfObjectsMap().get(name);
	}
	
	/**
	 * All SfObject mappings.
	 * Key is SfObject name.
	 * VO is Fields data.
	 */
	public Map<String,SfObjectVO> getSfObjectsMap() {
		if (sfObjectsMap == null) {
			sfObjectsMap = new HashMap<String,SfObjectVO>();
		}
		return sfObjectsMap;
	}

	/**
	 * Initializes and loads the mapper.xml file for getting Forms and Field lists information.
	 * @param filename
	 */
	private void initMapper(String filename) {
		Document vConfigurationDocument = null;
		try {
			vConfigurationDocument = DocumentBuilderUtils.loadDocument(URLUtils.getResourceURL(filename));
		} catch (SAXException e) {
			throw new IllegalStateException("Error loading file: " + MAPPER_XML_FILENAME + ". Exception: " + e);
		}
		Element vConfiguratorElement = vConfigurationDocument.getDocumentElement();
		// LOAD ALL MAPPERS.
		{
			// Every <map> under every <mapper> is read in document order. A later map for an
			// object already seen is merged into the earlier one.
			NodeList mapperElements = ElementUtils.getChildElements(vConfiguratorElement, "mapper");
			final int size = mapperElements.getLength();
			for (int i=0;i<size;i++) {
				Element mapperElement = (Element)mapperElements.item(i);
				NodeList mapElements = ElementUtils.getChildElements(mapperElement, "map");
				final int j_size = mapElements.getLength();
				for (int j=0;j<j_size;j++) {
					Element mapElement = (Element)mapElements.item(j);
					SfObjectVO vo = processMapElement(mapElement);
					storeSfObjectInCache(vo);
				}
			}
		}
	}
	
	/**
	 * Saves given value object to memory structures.
	 * If the salesforce rep of this VO already exists in memory, it is just merged
	 * with existing VO.
	 * @param sfvo value object.
	 */
	private void storeSfObjectInCache(SfObjectVO sfvo) {
		// On a repeat object name the later map's class replaces the earlier one. Its fields are
		// added, and a field key present in both takes the later map's entry.
		if (getSfObjectsMap().containsKey(sfvo.getSfObjectName())) {
			SfObjectVO existingVO = getSfObject(sfvo.getSfObjectName());
			existingVO.setValueObjectClassName(sfvo.getValueObjectClassName());
			existingVO.getFields().putAll(sfvo.getFields());
		} else {
			getSfObjectsMap().put(sfvo.getSfObjectName(), sfvo);
			valueObjectMap.put(sfvo.getValueObjectClassName().getName(),sfvo);
		}
	}
	
	/**
	 * Processes single object mapping.
	 * @param mapElement DOM <map> element.
	 * @return mapped SfObject VO.
	 */
	private SfObjectVO processMapElement(Element mapElement) {
		String sfObjectAttribute = ElementUtils.getAttribute(mapElement, "sfObject", true);
		String classAttribute = ElementUtils.getAttribute(mapElement, "class", true);

		Map<String,List<ClassFieldVO>> fieldsMap = getFieldsMap(mapElement,classAttribute);
		return new SfObjectVO(sfObjectAttribute, classAttribute, fieldsMap);
	} 
	
	/**
	 * Retuns field lists of SF object in Map data structure.
	 * 
	 * @param mapElement DOM element
	 * @param className value object class name.
	 * @return field map structure. Key is SF fields. Value is list of class methods
	 * and meta info associated to this sf field.
	 */
	private Map<String,List<ClassFieldVO>> getFieldsMap(Element mapElement,String className) {
		Map<String, List<ClassFieldVO>> fieldsMap = new HashMap<String, List<ClassFieldVO>>();

		// Each field of the class is first mapped under its own name. Explicit child elements are
		// read afterwards, so they replace these defaults or add new keys.
		Map<String,String> allFields = ForceUtils.getAllFields(className);
		for (String classFieldName : allFields.keySet()){
			String sfFieldName = classFieldName;
			String dataType = allFields.get(classFieldName);
			
			List<ClassFieldVO> mlist = massageClassField(classFieldName, dataType);
			// Keys are lowercased and trimmed, e.g. " Name " becomes "name".
			fieldsMap.put(sfFieldName.toLowerCase().trim(),mlist);
		}
		
		NodeList fieldElements = ElementUtils.getChildElements(mapElement);
		final int size = fieldElements.getLength();
		for (int i=0;i<size;i++) {
				Element fieldElement = (Element)fieldElements.item(i);
				String sfFieldName = ElementUtils.getAttribute(fieldElement, "sfField", true);
				String classFieldName = ElementUtils.getAttribute(fieldElement, "classField", true);
				String dataType = ElementUtils.getAttribute(fieldElement, "dataType", true);
				List<ClassFieldVO> mlist = massageClassField(classFieldName, dataType);
				// Same key rule as the defaults above; an explicit entry overwrites a default with
				// the same lowercased name.
				fieldsMap.put(sfFieldName.toLowerCase().trim(),mlist);
		}
		return fieldsMap;
	} 

	/**
	 * Breaks the class field name as string into its constituent method list structure.
	 * Example: classFieldName could be: contact.address.zipCode
	 * In this example, this method breaks the classFieldName into 3 levels of
	 * getXXX methods name (including XXX set method name) and inserts these meta data 
	 * into array list.
	 * The returned array list implies that if the value is to be set in the final
	 * field (of the above example that is zipCode field), then on the root object,
	 * setXXX method will be called.
	 * @param classFieldName class field string name. 
	 * @return array list of method names 
	 */
	private List<ClassFieldVO> massageClassField(String classFieldName,String dataType) {
		ClassFieldVO md = null;
		List<ClassFieldVO> mList = new ArrayList<ClassFieldVO>();
		// Splits on '.' and skips empty tokens. "contact.address.zipCode" gives three entries:
		// getContact/setContact, getAddress/setAddress and getZipCode/setZipCode. Only the third
		// is flagged last. Every entry carries the same dataType.
		StringTokenizer tokenizer = new StringTokenizer(classFieldName.trim(),".");
		int totalCnt = tokenizer.countTokens();
		int loopCnt = 0;
		while (tokenizer.hasMoreTokens()) {
			String propertyName = tokenizer.nextToken();
			loopCnt++;
			md = new ClassFieldVO();
			if (loopCnt == totalCnt) { //last field
				md.setLastMethod(true);
			}
			md.setSetMethodName(generateSetMethodName(propertyName));
			md.setGetMethodName(generateGetMethodName(propertyName));
			md.setDataType(convertDataType(dataType));
			md.setDataTypeAsStr(dataType);
			mList.add(md);
		}
		return mList;
	}
	
	
	/**
	 * Short names such as int, Integer, String and Date map to their classes, and primitives map
	 * to the wrapper types. Any other value goes to Class.forName unchanged, so it must be fully
	 * qualified. Matching is case-sensitive, so "integer" is not mapped.
	 */
	private Class convertDataType(String typeStr) {
		try {
			if (typeStr.equals("int")) {
				typeStr = "java.lang.Integer";
			}
			if (typeStr.equals("float")) {
				typeStr = "java.lang.Float";
			}
			if (typeStr.equals("double")) {
				typeStr = "java.lang.Double";
			}
			if (typeStr.equals("boolean")) {
				typeStr = "java.lang.Boolean";
			}
			if (typeStr.equals("Integer")) {
				typeStr = "java.lang.Integer";
			}
			if (typeStr.equals("Float")) {
				typeStr = "java.lang.Float";
			}
			if (typeStr.equals("Double")) {
				typeStr = "java.lang.Double";
			}
			if (typeStr.equals("Boolean")) {
				typeStr = "java.lang.Boolean";
			}
			if (typeStr.equals("String")) {
				typeStr = "java.lang.String";
			}
			if (typeStr.equals("Date")) {
				typeStr = "java.util.Date";
			}
			return Class.forName(typeStr);
		}catch (Exception e) {
			e.printStackTrace();
			// Failures surface while mapper.xml is loading. A null typeStr fails on equals and is
			// reported here too.
			throw new RuntimeException("class not found in classpath: " + typeStr + ", error: " + e);
		}
	}
	
	/**
	 * Genertates get method name from given parameter.
	 * @param val Any java field name.
	 * @return Method name string with prefix 'get' and val.
	 */
	private String generateGetMethodName(String val) { 
		// Only the first character is uppercased, so "zipCode" becomes "getZipCode". An empty name
		// cannot arrive from the tokenizer.
		return "get" + String.valueOf(val.charAt(0)).toUpperCase() + val.substring(1);
	}

	/**
	 * Genertates set method name from given parameter.
	 * @param val Any java field name.
	 * @return Method name string with prefix 'set' and val.
	 */
	private String generateSetMethodName(String val) {
		return "set" + String.valueOf(val.charAt(0)).toUpperCase() + val.substring(1);
	}
}
