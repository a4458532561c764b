/*
 * Declares a response that a cipher engine turns into an authorized response.
 */
package emv;

import app.storage2.CipherEngine;

public interface Signable extends Response {

    AuthorizedResponse sign(CipherEngine cipherEngine);
}
