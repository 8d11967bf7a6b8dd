/*
 * Acegi username/password token that also carries a numeric party ID, which can be changed after
 * construction.
 */
package com.garlavo.savanna.support.acegi.sso;

import org.acegisecurity.GrantedAuthority;
import org.acegisecurity.providers.UsernamePasswordAuthenticationToken;

public class PartyIDAuthenticationToken extends UsernamePasswordAuthenticationToken {

    private static final long serialVersionUID = -3178593406837095809L;
    /**
     * Stays -1 when the authorities constructor is used, because only the other constructor sets
     * it. That other constructor also leaves the token unauthenticated.
     */
    private int                 _partyId = -1;
    
    public PartyIDAuthenticationToken(Object principal, Object credentials, int partyId) {
        super(principal, credentials);
        setPartyId(partyId);
    }

    public PartyIDAuthenticationToken(Object principal, Object credentials, GrantedAuthority[] authorities) {
        super(principal, credentials, authorities);
    }

    public int getPartyId() {
        return _partyId;
    }

    public void setPartyId(int partyId) {
        this._partyId = partyId;
    }
}
