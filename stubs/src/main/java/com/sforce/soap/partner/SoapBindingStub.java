/*
 * Stand-in for the partner SOAP API binding (generated from the partner WSDL, served by no
 * registry). Properties, headers and timeouts are Axis's own; each call is handed to the stand-in
 * org of standin.force in this JVM instead of going over the network. Every call but login reads
 * the session id of the SessionHeader set last, and queries the batch size of the QueryOptions
 * header set last.
 */
package com.sforce.soap.partner;

import com.sforce.soap.partner.fault.UnexpectedErrorFault;
import com.sforce.soap.partner.sobject.SObject;

import java.rmi.RemoteException;

import org.apache.axis.client.Stub;
import org.apache.axis.message.SOAPHeaderElement;

import standin.force.Org;

public class SoapBindingStub extends Stub {

	public LoginResult login(String username, String password) throws RemoteException {
		return Org.login(username, password, (String) _getProperty(ENDPOINT_ADDRESS_PROPERTY));
	}

	public void logout() throws RemoteException {
		Org.logout(sessionId());
	}

	public QueryResult query(String queryString) throws RemoteException {
		return org().query(queryString, false, batchSize());
	}

	public QueryResult queryAll(String queryString) throws RemoteException {
		return org().query(queryString, true, batchSize());
	}

	public QueryResult queryMore(String queryLocator) throws RemoteException {
		return org().queryMore(queryLocator, batchSize());
	}

	public SaveResult[] create(SObject[] sObjects) throws RemoteException {
		return org().create(sObjects);
	}

	public SaveResult[] update(SObject[] sObjects) throws RemoteException {
		return org().update(sObjects);
	}

	public UpsertResult[] upsert(String externalIDFieldName, SObject[] sObjects) throws RemoteException {
		return org().upsert(externalIDFieldName, sObjects);
	}

	public DeleteResult[] delete(String[] ids) throws RemoteException {
		return org().delete(ids);
	}

	public UndeleteResult[] undelete(String[] ids) throws RemoteException {
		return org().undelete(ids);
	}

	public EmptyRecycleBinResult[] emptyRecycleBin(String[] ids) throws RemoteException {
		return org().emptyRecycleBin(ids);
	}

	public MergeResult[] merge(MergeRequest[] request) throws RemoteException {
		return org().merge(request);
	}

	public DescribeSObjectResult describeSObject(String sObjectType) throws RemoteException {
		return org().describeSObject(sObjectType);
	}

	public DescribeGlobalResult describeGlobal() throws RemoteException {
		return org().describeGlobal();
	}

	public GetServerTimestampResult getServerTimestamp() throws RemoteException {
		return new GetServerTimestampResult(org().getServerTimestamp());
	}

	public SendEmailResult[] sendEmail(Email[] messages) throws RemoteException {
		return org().sendEmail(messages);
	}

	private Org org() throws UnexpectedErrorFault {
		return Org.forSession(sessionId());
	}

	private String sessionId() {
		SessionHeader header = (SessionHeader) lastHeader("SessionHeader");
		return header == null ? null : header.getSessionId();
	}

	private int batchSize() {
		QueryOptions options = (QueryOptions) lastHeader("QueryOptions");
		return options == null || options.getBatchSize() == null || options.getBatchSize() <= 0 ? 500 : options.getBatchSize();
	}

	private Object lastHeader(String name) {
		Object value = null;
		for (SOAPHeaderElement header : getHeaders()) {
			if (name.equals(header.getName())) {
				value = header.getObjectValue();
			}
		}
		return value;
	}
}
