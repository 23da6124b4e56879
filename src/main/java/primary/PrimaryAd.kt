/*
 * Declares the primary ad type; it holds no state.
 */
package primary

class PrimaryAd
