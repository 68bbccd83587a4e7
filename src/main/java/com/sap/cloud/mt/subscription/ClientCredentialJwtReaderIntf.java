package com.sap.cloud.mt.subscription;

import com.sap.cloud.mt.subscription.exceptions.CommunicationError;
import com.sap.cloud.security.xsuaa.client.OAuth2TokenResponse;

/**
 * Simple interface to read a clientcredential JWT token
 *
 */
public interface ClientCredentialJwtReaderIntf {

	/**
	 * @return A new JWT from by e.g. carrying out a XS-UAA OAuth request
	 * @throws CommunicationError
	 *             When there was a problem by reading the data
	 */
	public OAuth2TokenResponse getJwt() throws CommunicationError;
}
