/*
 * Declares the secondary ad type; it holds no state.
 */
package secondary

class SecondaryAd
