/*
 * Stand-in for the maker's licence-key decoder, which can't be had. It decodes nothing: every key
 * is refused, so LicenseManager keeps the server unlicensed.
 */
package de.cysatro.vce.security;

import java.security.GeneralSecurityException;

public class LicenseHandler {

    public byte[] decrypt(byte[] key) throws GeneralSecurityException {
        throw new GeneralSecurityException("Licence key refused: no licence decoder is available");
    }
}
