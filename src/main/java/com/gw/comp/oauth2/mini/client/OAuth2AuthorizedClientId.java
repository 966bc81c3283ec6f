/*
 * Value key combining a registration id and a principal name, both of which must be non-blank. Two
 * keys are equal exactly when both parts are equal, and hashCode uses the same two fields, so the
 * key works in hash maps.
 */
package com.gw.comp.oauth2.mini.client;

import com.nimbusds.oauth2.sdk.util.StringUtils;

import java.io.Serializable;
import java.util.Objects;

public final class OAuth2AuthorizedClientId implements Serializable {

	/**
	 * Fixed value, so the serialized form stays compatible while the fields are unchanged.
	 */
	private static final long serialVersionUID = -8259263928453267954L;

	private final String clientRegistrationId;

	private final String principalName;

    public OAuth2AuthorizedClientId(String clientRegistrationId, String principalName) {
        if (StringUtils.isBlank(clientRegistrationId)) {
            throw new IllegalArgumentException("clientRegistrationId cannot be empty");
        }
        if (StringUtils.isBlank(principalName)) {
            throw new IllegalArgumentException("principalName cannot be empty");
        }
        this.clientRegistrationId = clientRegistrationId;
        this.principalName = principalName;
    }

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// An exact class match rather than instanceof keeps equals symmetric.
		if (obj == null || getClass() != obj.getClass())
			return false;
		OAuth2AuthorizedClientId that = (OAuth2AuthorizedClientId) obj;
		return Objects.equals(this.clientRegistrationId, that.clientRegistrationId)
				&& Objects.equals(this.principalName, that.principalName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.clientRegistrationId, this.principalName);
	}
}
