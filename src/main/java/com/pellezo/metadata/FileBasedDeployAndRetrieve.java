/*
 * Moves metadata between an org and local zip files through the Metadata API, using a session id
 * and metadata endpoint obtained elsewhere. The constructor builds one MetadataConnection and
 * keeps the API version. retrieveZip turns a package.xml into a Package through readPackage,
 * starts an asynchronous retrieve and writes the zip that comes back. deployZip uploads a zip's
 * bytes and waits on the deploy. Both wait the same way: sleep, ask for status, stop once done,
 * and throw after MAX_POLLS polls. Every failure surfaces as a plain Exception carrying the
 * server's status and messages.
 */
package com.pellezo.metadata;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sforce.soap.metadata.AsyncResult;
import com.sforce.soap.metadata.DeployMessage;
import com.sforce.soap.metadata.DeployOptions;
import com.sforce.soap.metadata.DeployResult;
import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.soap.metadata.Package;
import com.sforce.soap.metadata.PackageTypeMembers;
import com.sforce.soap.metadata.RetrieveRequest;
import com.sforce.soap.metadata.RetrieveResult;
import com.sforce.soap.metadata.RetrieveStatus;
import com.sforce.ws.ConnectorConfig;

/**
 * Retrieves and deploys metadata zips through the Metadata API, using an existing session.
 */
public class FileBasedDeployAndRetrieve {

	private static Logger logger = Logger.getLogger(FileBasedDeployAndRetrieve.class.getName());

	/**
	 * With 300 polls one second apart, either operation gives up after roughly five minutes plus
	 * the time each status call takes.
	 */
	private static final long WAIT_MILLIS = 1000;
	private static final int MAX_POLLS = 300;

	private MetadataConnection metadataConnection;
	/**
	 * Sets the retrieve request's API version, and also the package version whenever package.xml
	 * gives none.
	 */
	private double apiVersion;

	/**
	 * No login happens here, so the session must still be valid when a retrieve or deploy runs
	 * later.
	 */
	public FileBasedDeployAndRetrieve(String sessionId, String metadataServerUrl, double apiVersion) throws Exception {
		ConnectorConfig config = new ConnectorConfig();
		config.setSessionId(sessionId);
		config.setServiceEndpoint(metadataServerUrl);
		this.metadataConnection = new MetadataConnection(config);
		this.apiVersion = apiVersion;
		logger.info("Metadata connection created for " + metadataServerUrl + " (API " + apiVersion + ")");
	}

	/**
	 * Returns targetFolder/retrieve.zip; Files.write with default options creates the file or
	 * truncates it, so each retrieve into the same folder replaces the previous zip.
	 */
	public File retrieveZip(File packageXML, String targetFolder) throws Exception {
		logger.info("Reading package.xml " + packageXML.getAbsolutePath());
		RetrieveRequest request = new RetrieveRequest();
		request.setApiVersion(apiVersion);
		request.setUnpackaged(readPackage(packageXML));
		// singlePackage says the zip holds one package at its root, so entries come back as paths
		// like classes/Hello.cls with no package folder in front.
		request.setSinglePackage(true);

		AsyncResult asyncResult = metadataConnection.retrieve(request);
		logger.info("Retrieve requested, id " + asyncResult.getId());
		RetrieveResult result = null;
		// The counter is checked before the sleep, so at most MAX_POLLS status calls are made, and
		// even a job that is already finished costs one full wait.
		for (int poll = 0; ; poll++) {
			if (poll >= MAX_POLLS) {
				throw new Exception("Retrieve " + asyncResult.getId() + " did not finish after " + MAX_POLLS + " polls");
			}
			Thread.sleep(WAIT_MILLIS);
			// Passing true includes the zip in the result once the job is done, so no second call
			// is needed to fetch it.
			result = metadataConnection.checkRetrieveStatus(asyncResult.getId(), true);
			logger.info("Retrieve status: " + result.getStatus());
			if (result.isDone()) {
				break;
			}
		}
		// isDone is true for failed jobs as well, so the status has to be checked separately
		// before the zip is used.
		if (result.getStatus() != RetrieveStatus.Succeeded) {
			throw new Exception("Retrieve failed: " + result.getErrorMessage() + " (status " + result.getStatus()
					+ ", code " + result.getErrorStatusCode() + ")");
		}

		File folder = new File(targetFolder);
		// mkdirs also creates missing parent folders; if the folder still cannot be made, the
		// problem shows up as an exception from Files.write below.
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File zip = new File(folder, "retrieve.zip");
		Files.write(zip.toPath(), result.getZipFile());
		logger.info("Retrieved zip written to " + zip.getAbsolutePath());
		return zip;
	}

	/**
	 * Reads the whole zip into memory and sends it as one byte array; because singlePackage is
	 * set, package.xml must sit at the zip's root.
	 */
	public void deployZip(File zip) throws Exception {
		logger.info("Deploying zip " + zip.getAbsolutePath());
		byte[] zipBytes = Files.readAllBytes(zip.toPath());
		DeployOptions options = new DeployOptions();
		options.setSinglePackage(true);
		// rollbackOnError makes the deploy all or nothing, so one failing component leaves the org
		// unchanged.
		options.setRollbackOnError(true);

		AsyncResult asyncResult = metadataConnection.deploy(zipBytes, options);
		logger.info("Deploy requested, id " + asyncResult.getId());
		DeployResult result = null;
		for (int poll = 0; ; poll++) {
			if (poll >= MAX_POLLS) {
				throw new Exception("Deploy " + asyncResult.getId() + " did not finish after " + MAX_POLLS + " polls");
			}
			Thread.sleep(WAIT_MILLIS);
			// Passing true requests the details from which the failure message below reads the
			// component failures.
			result = metadataConnection.checkDeployStatus(asyncResult.getId(), true);
			logger.info("Deploy status: " + result.getStatus());
			if (result.isDone()) {
				break;
			}
		}
		// Builds one message from the status, then the overall error if there is one, then one
		// line per failed component in the form "fileName: problem".
		if (!result.isSuccess()) {
			StringBuilder msg = new StringBuilder("Deploy failed (status " + result.getStatus() + ")");
			if (result.getErrorMessage() != null) {
				msg.append(": ").append(result.getErrorMessage());
			}
			if (result.getDetails() != null && result.getDetails().getComponentFailures() != null) {
				for (DeployMessage failure : result.getDetails().getComponentFailures()) {
					msg.append("\n").append(failure.getFileName()).append(": ").append(failure.getProblem());
				}
			}
			throw new Exception(msg.toString());
		}
		logger.info("Deploy succeeded, " + result.getNumberComponentsDeployed() + " components deployed");
	}

	/**
	 * Walks only the direct element children of the root. Each types element becomes one
	 * PackageTypeMembers and version sets the package version; any other element is ignored. The
	 * factory is not namespace-aware by default, so the plain tag names of a standard package.xml
	 * match.
	 */
	private Package readPackage(File packageXML) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(packageXML);
		Package pkg = new Package();
		List<PackageTypeMembers> types = new ArrayList<PackageTypeMembers>();
		String version = null;
		for (Node node = doc.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if ("types".equals(node.getNodeName())) {
				PackageTypeMembers type = new PackageTypeMembers();
				List<String> members = new ArrayList<String>();
				// Member texts are trimmed and passed on as given, including "*"; a types element
				// without members gives an empty array.
				NodeList children = ((Element) node).getElementsByTagName("members");
				for (int i = 0; i < children.getLength(); i++) {
					members.add(children.item(i).getTextContent().trim());
				}
				NodeList names = ((Element) node).getElementsByTagName("name");
				// Only the first name element counts; without one, the type's name stays null.
				if (names.getLength() > 0) {
					type.setName(names.item(0).getTextContent().trim());
				}
				type.setMembers(members.toArray(new String[0]));
				types.add(type);
				logger.info("Package type " + type.getName() + ": " + members);
			} else if ("version".equals(node.getNodeName())) {
				version = node.getTextContent().trim();
			}
		}
		pkg.setTypes(types.toArray(new PackageTypeMembers[0]));
		// Falls back to the connection's version when version is missing or blank, so 58.0 becomes
		// the string "58.0".
		pkg.setVersion(version != null && !version.isEmpty() ? version : String.valueOf(apiVersion));
		return pkg;
	}
}
