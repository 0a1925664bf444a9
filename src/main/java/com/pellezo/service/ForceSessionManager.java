/*
 * Keeps one SOAP partner binding per key for the whole process, logging in on the first request
 * and handing back the cached binding afterwards. Callers get a binding either by an org name,
 * whose user, password and endpoint come from AppProps, or by explicit credentials with a sandbox
 * flag and API version. Both routes end in the private four-argument login, which retries, points
 * the binding at the server URL that login returns, and attaches session and query headers. Each
 * instance method that touches the cache is synchronized on the single instance, and relogin and
 * logout drop an entry so that the next login builds a new binding.
 */
package com.pellezo.service;

import com.pellezo.service.vo.OrgProps;
import com.lib.util.GenericUtils;
import com.lib.util.UnCheckedException;
import com.sforce.soap.partner.LoginResult;
import com.sforce.soap.partner.QueryOptions;
import com.sforce.soap.partner.SessionHeader;
import com.sforce.soap.partner.SoapBindingStub;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ForceSessionManager {

    /**
     * Created lazily by getInstance under the class lock, so concurrent first calls still produce
     * only one instance.
     */
    private static ForceSessionManager instance;

    /**
     * One login route keys this cache by org name and the other by username, and entries stay
     * until the cache is cleared, an org is relogged or logged out.
     */
    private Map<String, SoapBindingStub> connectionMap = new HashMap<String, SoapBindingStub>();

    private static final int MAX_LOGIN_RETRY_ATTEMPTS = 3;
    /**
     * Sent in the QueryOptions header of every binding, asking query calls to return up to 2000
     * records per batch.
     */
    private static final int BATCH_QUERY_SIZE = 2000;

    private static Logger logger = Logger.getLogger(ForceSessionManager.class
            .getName());

    private ForceSessionManager() {}

    public static synchronized ForceSessionManager getInstance() {
        if (instance == null) {
            instance = new ForceSessionManager();
        }
        return instance;
    }

    /*
     * Get rid of everything we currently hold in the session cache. The next
     * time a login is requested, a fresh one will be returned.
     */
    public synchronized void clearSessionCache() {
        connectionMap.clear();
    }

    /*
     * login to an organization. Returns the cached binding if it exists. Used
     * when orgName specified.
     */
    public synchronized SoapBindingStub login(String orgName) {
        try {
            SoapBindingStub binding = connectionMap.get(orgName);
            if (null == binding) {
                // loginHelper either returns a logged-in binding or throws, so only a successful
                // login is stored in the cache.
                binding = loginHelper(orgName);
                connectionMap.put(orgName, binding);
            } else {
                logger.info("ForceSessionManager returning cached binding for "
                        + orgName + "; SessionId: "
                        + binding._getProperty("SESSIONID"));
            }
            return binding;
        } catch (Exception e) {
            String msg = "Login Error for orgName " + orgName
                    + ", Exception: " + e.getMessage();
            logger.error(e);
            // Login failures, including the UnCheckedException from the retry loop, reach callers
            // wrapped again with the org name in the message.
            throw new UnCheckedException(msg, e);
        }
    }

    /*
     * login to an organization. Returns the cached binding if it exists. Used
     * when username/password/instance specified.
     */
    public synchronized SoapBindingStub login(String username,
            String password, Boolean sandbox, Double apiVersion) {
        try {
            // Only the username is checked, so a cached binding is returned even when sandbox or
            // apiVersion differ from the call that created it.
            SoapBindingStub binding = connectionMap.get(username);
            if (null == binding) {
                binding = loginHelper(username, password, sandbox, apiVersion);
                connectionMap.put(username, binding);
            } else {
                logger.info("ForceSessionManager returning cached binding for "
                        + username + "; SessionId: "
                        + binding._getProperty("SESSIONID"));
            }
            return binding;
        } catch (Exception e) {
            String msg = "Login Error for username " + username
                    + ", Exception: " + e.getMessage();
            logger.error(e);
            throw new UnCheckedException(msg, e);
        }
    }

    /*
     * Remove a cached connection, and tell it to log in again.
     */
    public synchronized SoapBindingStub relogin(String orgName) {
        logger.info("ForceSessionManager reconnecting " + orgName);

        // Removing the entry first makes login miss the cache; the old binding is dropped without
        // calling logout, and the reentrant monitor lets this call login.
        this.connectionMap.remove(orgName);
        return this.login(orgName);
    }

    /*
     * Logout out of an organization and remove it from the connection map.
     */
    public synchronized void logout(String orgName) {
        try {
            SoapBindingStub binding = connectionMap.get(orgName);

            if (null != binding) {
                logger.info("logging out of " + orgName + "; SessionId: "
                        + binding._getProperty("SESSIONID"));
                binding.logout();
                // The entry is removed only after logout succeeds, so if logout throws the cached
                // binding stays.
                connectionMap.remove(orgName);
            }
        } catch (Exception e) {
            String msg = "Logout Error for orgName " + orgName
                    + ", Exception: " + e.getMessage();
            logger.error(e);
            throw new UnCheckedException(msg, e);
        }
    }

    /*
     * Login using the orgProp instance.
     */
    private synchronized SoapBindingStub loginHelper(String orgName)
            throws Exception {
        OrgProps org = AppProps.getOrgInstanceByName(orgName);
        String username = org.getUser();
        String password = org.getPassword();
        String endpoint = org.getEndPoint();
        System.out.println("OrgName=" + orgName + " userName =" + username
                + " EndPoint =" + endpoint);
        return login(username, password, endpoint, orgName);
    }

    /*
     * Login using username/password/instance
     */
    private synchronized SoapBindingStub loginHelper(String username,
            String password, Boolean sandbox, Double apiVersion)
            throws Exception {
        // An apiVersion of 45.0 concatenates to an endpoint ending in u/45.0.
        String endpoint = "https://login.salesforce.com/services/Soap/u/"
                + apiVersion;
        // The Boolean is unboxed here, and true switches to the test host.
        if (sandbox) {
            endpoint = "https://test.salesforce.com/services/Soap/u/"
                    + apiVersion;

        }
        // The name passed here only appears in the success log message.
        return login(username, password, endpoint,
                "salesforce");
    }

    private synchronized SoapBindingStub login(String username,
            String password, String endpoint, String orgName) throws Exception {
        SoapBindingStub binding = new SoapBindingStub();
        Exception exReturn = null;
        for (int i = 0; i < MAX_LOGIN_RETRY_ATTEMPTS; i++) {
            try {
                // The login endpoint is set again on each attempt, because an earlier attempt may
                // have failed after the endpoint was switched to the server URL.
                binding._setProperty(
                        javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY, endpoint);
                binding._setProperty(javax.xml.rpc.Stub.SESSION_MAINTAIN_PROPERTY,
                        new Boolean(true));
                LoginResult loginResult = binding.login(username, password);
                logger.info("ForceSessionManager login successful for "
                        + orgName + "; User: " + username + "; SessionId: "
                        + loginResult.getSessionId());
                // After login, every further call goes to the server URL from the result rather
                // than to the login endpoint.
                binding._setProperty(
                        javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY,
                        loginResult.getServerUrl());
                // Stored so that cache hits and logout can log the session id.
                binding._setProperty("SESSIONID", loginResult.getSessionId());

                SessionHeader sh = new SessionHeader();
                sh.setSessionId(loginResult.getSessionId());

                SforceServiceLocatorProxy service = new SforceServiceLocatorProxy();

                binding.setHeader(service.getServiceName().getNamespaceURI(),
                        "SessionHeader", sh);
                binding.setHeader(service.getServiceName().getNamespaceURI(),
                        "QueryOptions", getQueryOptions());

                // set additional variables in the binding object for later use
                binding._setProperty("APIVersion", extractAPIVersion(endpoint));
                binding._setProperty("InstanceURL",
                        extractInstanceURL(loginResult.getServerUrl()));
                binding._setProperty("MetaDataServerURL",
                        loginResult.getMetadataServerUrl());

                // Set the timeout to 12 hours
                long twelveHours = 12 * 60 * 60 * 1000;
                // 12 × 60 × 60 × 1000 is 43,200,000 ms, well within int range.
                binding.setTimeout((int) twelveHours);

                return binding;
            } catch (Exception e) {
                logger.error("login failed using username: " + username, e);
                exReturn = e;
                // The wait also runs after the final failure, so three failures mean three waits
                // before the throw.
                GenericUtils.wait(ForceService.WAIT_SECONDS_BEFORE_RETRY,
                        "ForceSessionManager");
            }
        }
        // Only the last attempt's exception is kept.
        throw new UnCheckedException(exReturn);
    }

    /*
     * Grab the API Version off the end of the URL
     */
    private String extractAPIVersion(String url) {
        // For an endpoint ending in /u/45.0 this returns 45.0, the text after the last slash.
        int i = url.lastIndexOf("/");
        return url.substring(i + 1);
    }

    /*
     * Extract the instance URL from the server URL
     */
    private String extractInstanceURL(String url) {
        int i = url.indexOf("/", 8);
        return url.substring(0, i);
    }

    private QueryOptions getQueryOptions() {
        QueryOptions qo = new QueryOptions();
        qo.setBatchSize(new Integer(BATCH_QUERY_SIZE));
        return qo;
    }

    public static void main(String[] args) {
        // Both calls go through the org-name route, logging in to the orgs named src and target
        // and caching each binding.
        getInstance().login("src");
        getInstance().login("target");
        System.out.println("------------------------------------");
    }
}
