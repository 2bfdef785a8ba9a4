/*
 * Stand-in for the android-xmlrpc client library (org.xmlrpc.android), which no registry serves:
 * the two calls this app makes, handing the XML-RPC work on to Apache XML-RPC's client.
 */
package org.xmlrpc.android;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class XMLRPCClient {

	private final XmlRpcClient client = new XmlRpcClient();

	public XMLRPCClient(String url) {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		try {
			config.setServerURL(new URL(url));
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(url, e);
		}
		client.setConfig(config);
	}

	/**
	 * Strings, integers, booleans and doubles come back as themselves, arrays as Object[].
	 */
	public Object call(String method, Object... params) throws XMLRPCException {
		try {
			// Server faults and transport failures alike arrive here as one XMLRPCException;
			// android-xmlrpc throws its subclass XMLRPCFault for a server fault.
			return client.execute(method, params);
		} catch (XmlRpcException e) {
			throw new XMLRPCException(e);
		}
	}
}
