package com.privonor.android.mobile;

/**
 * The calls to the Privonor services that no module of the library wraps: JWT issuing, invoice
 * status and order details. Each goes through the service's module facade.
 */
final class Server {
    private Server() {
    }
}
