/*
 * The stand-in org's Metadata API: the SOAP calls deploy, checkDeployStatus, retrieve and
 * checkRetrieveStatus on Endpoint's port, for a valid session. A deploy keeps the zip's
 * components (every file but package.xml) in the org, and fails when the zip holds no
 * package.xml. A retrieve answers a zip with a package.xml and the kept components of the types
 * and members (or '*') that the request names. The work is done at the call; the status calls
 * answer its result. Answers follow the element order of the Metadata API's types.
 */
package standin.force;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Answers the four Metadata calls from memory, keyed by the Org behind the session header. Unlike
 * Salesforce, it compiles and validates nothing, so a deploy that Salesforce would reject for a
 * broken component succeeds here.
 */
public class Metadata {

	private static final String NS = "http://soap.sforce.com/2006/04/metadata";
	private static final Map<String, String> FOLDERS = new HashMap<String, String>();
	static {
		String[] pairs = { "ApexClass", "classes", "ApexPage", "pages", "ApexTrigger", "triggers", "ApexComponent", "components",
				"CustomObject", "objects", "Profile", "profiles", "PermissionSet", "permissionsets", "Layout", "layouts",
				"CustomTab", "tabs", "StaticResource", "staticresources", "Flow", "flows", "CustomLabels", "labels" };
		for (int i = 0; i < pairs.length; i += 2) {
			FOLDERS.put(pairs[i], pairs[i + 1]);
		}
	}
	private static final Map<Org, Map<String, byte[]>> COMPONENTS = new HashMap<Org, Map<String, byte[]>>();
	private static final Map<String, String> RESULTS = new HashMap<String, String>();
	private static int lastId;
	private static Logger logger = Logger.getLogger(Metadata.class.getName());

	static synchronized void handle(HttpExchange exchange) throws java.io.IOException {
		try {
			InputStream in = exchange.getRequestBody();
			if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
				in = new GZIPInputStream(in);
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(in);
			Org org;
			try {
				org = Org.forSession(text(doc.getDocumentElement(), "sessionId"));
			} catch (Exception e) {
				fault(exchange, "INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader: Illegal Session");
				return;
			}
			Element call = null;
			Element body = (Element) doc.getDocumentElement().getElementsByTagNameNS("*", "Body").item(0);
			for (org.w3c.dom.Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					call = (Element) n;
					break;
				}
			}
			String name = call.getLocalName();
			String result;
			if ("deploy".equals(name)) {
				// Only ZipFile is read. The deploy options, such as checkOnly, runTests or
				// rollbackOnError, are ignored, whereas Salesforce honours them; a checkOnly
				// deploy still keeps its components here and reports checkOnly false.
				result = async(deploy(org, Base64.getMimeDecoder().decode(text(call, "ZipFile"))));
			} else if ("retrieve".equals(name)) {
				result = async(retrieve(org, call));
			} else if ("checkDeployStatus".equals(name) || "checkRetrieveStatus".equals(name)) {
				// A retrieve's answer carries its zip even when the request's includeZip is false,
				// which Salesforce honours by leaving the zip out.
				result = RESULTS.get(text(call, "asyncProcessId"));
			} else {
				result = null;
			}
			if (result == null) {
				fault(exchange, "INVALID_ID_FIELD", "unknown call or id");
				return;
			}
			Endpoint.send(exchange, 200, "text/xml", envelope("<" + name + "Response><result>" + result + "</result></" + name + "Response>"));
		} catch (Exception e) {
			logger.error("stand-in metadata call failed", e);
			fault(exchange, "UNKNOWN_EXCEPTION", e.toString());
		}
	}

	/** Keeps the result under a new id and answers the AsyncResult of a queued request. */
	private static String async(String[] idAndResult) {
		RESULTS.put(idAndResult[0], idAndResult[1]);
		return "<done>false</done><id>" + idAndResult[0] + "</id><state>Queued</state>";
	}

	private static String[] deploy(Org org, byte[] zip) throws Exception {
		String id = String.format("0Af%015d", ++lastId);
		Map<String, byte[]> files = new TreeMap<String, byte[]>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				if (!entry.isDirectory()) {
					files.put(entry.getName(), in.readAllBytes());
				}
			}
		}
		boolean success = files.remove("package.xml") != null;
		int components = 0;
		if (success) {
			COMPONENTS.computeIfAbsent(org, o -> new TreeMap<String, byte[]>()).putAll(files);
			for (String file : files.keySet()) {
				components += file.endsWith("-meta.xml") ? 0 : 1;
			}
		}
		logger.info("stand-in deploy " + id + ": " + files.keySet() + (success ? "" : ", no package.xml"));
		String now = java.time.Instant.now().toString();
		return new String[] { id, "<checkOnly>false</checkOnly><createdBy>" + org.userId + "</createdBy><createdByName>"
				+ org.userId + "</createdByName><createdDate>" + now + "</createdDate><details/><done>true</done>"
				+ (success ? "" : "<errorMessage>No package.xml found</errorMessage>") + "<id>" + id
				+ "</id><ignoreWarnings>false</ignoreWarnings><numberComponentErrors>" + (success ? 0 : 1)
				+ "</numberComponentErrors><numberComponentsDeployed>" + components + "</numberComponentsDeployed><numberComponentsTotal>"
				+ (success ? components : 1) + "</numberComponentsTotal><numberTestErrors>0</numberTestErrors>"
				+ "<numberTestsCompleted>0</numberTestsCompleted><numberTestsTotal>0</numberTestsTotal><rollbackOnError>true</rollbackOnError>"
				+ "<runTestsEnabled>false</runTestsEnabled><status>" + (success ? "Succeeded" : "Failed") + "</status><success>" + success
				+ "</success>" };
	}

	private static String[] retrieve(Org org, Element call) throws Exception {
		String id = String.format("09S%015d", ++lastId);
		Map<String, byte[]> kept = COMPONENTS.getOrDefault(org, new TreeMap<String, byte[]>());
		Map<String, byte[]> files = new TreeMap<String, byte[]>();
		StringBuilder pkg = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Package xmlns=\"" + NS + "\">\n");
		NodeList types = call.getElementsByTagNameNS(NS, "types");
		for (int t = 0; t < types.getLength(); t++) {
			Element type = (Element) types.item(t);
			String typeName = text(type, "name");
			NodeList members = type.getElementsByTagNameNS(NS, "members");
			// Only the types in FOLDERS are served. Any other type gets the prefix null/ and
			// retrieves nothing, while Salesforce serves many more types.
			String prefix = FOLDERS.get(typeName) + "/";
			Set<String> found = new TreeSet<String>();
			for (int m = 0; m < members.getLength(); m++) {
				String member = members.item(m).getTextContent().trim();
				for (Map.Entry<String, byte[]> file : kept.entrySet()) {
					String path = file.getKey();
					String fileMember = path.startsWith(prefix) ? path.substring(prefix.length()).replaceFirst("\\..*$", "") : null;
					if (fileMember != null && (member.equals("*") || member.equals(fileMember))) {
						files.put(path, file.getValue());
						found.add(fileMember);
					}
				}
			}
			if (!found.isEmpty()) {
				pkg.append("    <types>\n");
				for (String member : found) {
					pkg.append("        <members>").append(member).append("</members>\n");
				}
				pkg.append("        <name>").append(typeName).append("</name>\n    </types>\n");
			}
		}
		pkg.append("    <version>").append(text(call, "apiVersion")).append("</version>\n</Package>\n");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("package.xml"));
			zip.write(pkg.toString().getBytes("UTF-8"));
			for (Map.Entry<String, byte[]> file : files.entrySet()) {
				zip.putNextEntry(new ZipEntry(file.getKey()));
				zip.write(file.getValue());
			}
		}
		logger.info("stand-in retrieve " + id + ": " + files.keySet());
		return new String[] { id, "<done>true</done><id>" + id + "</id><status>Succeeded</status><success>true</success><zipFile>"
				+ Base64.getEncoder().encodeToString(bytes.toByteArray()) + "</zipFile>" };
	}

	private static String text(Element parent, String localName) {
		NodeList nodes = parent.getElementsByTagNameNS("*", localName);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	private static void fault(HttpExchange exchange, String code, String message) throws java.io.IOException {
		Endpoint.send(exchange, 500, "text/xml", envelope("<soapenv:Fault><faultcode>sf:" + code + "</faultcode><faultstring>" + code + ": "
				+ message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</faultstring></soapenv:Fault>"));
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:sf=\"urn:fault.soap.sforce.com\" xmlns=\"" + NS + "\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
	}
}
