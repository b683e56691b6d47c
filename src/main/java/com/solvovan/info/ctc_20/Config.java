package com.solvovan.info.ctc_20;

/**
 * Package-private constants; callers inline them, so recompile dependents after edits.
 */
class Config {

    // Base64-encoded public key for verifying in-app purchases
    static final String IAP_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
}
