/*
 * Adds nothing to WebtException, giving callers a separate exception type to catch.
 */
package tmax.webt;

public class WebtDenyWriteSocketException extends WebtException {
    
}
