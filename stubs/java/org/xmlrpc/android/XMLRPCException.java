/*
 * Stand-in for the android-xmlrpc client library's exception (see XMLRPCClient).
 */
package org.xmlrpc.android;

public class XMLRPCException extends Exception {

	private static final long serialVersionUID = 7499675036625522379L;

	public XMLRPCException(Exception e) {
		super(e);
	}
}
