package com.fenvevo.merchant.reader.identitylib.stub;

import com.fenvevo.identity.auth.AuthManager;

/**
 * AuthManager of a build that does not use the identity library.
 */
public class StubAuthManager implements AuthManager {
}
