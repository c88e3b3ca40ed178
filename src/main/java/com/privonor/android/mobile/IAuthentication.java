package com.privonor.android.mobile;

/**
 * Marks the authentication settings of an integration.
 */
interface IAuthentication {
}
