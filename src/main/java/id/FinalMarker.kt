/*
 * Empty marker ending the chain FinalMarker, ExtendedMarker, BaseMarker.
 */
package id

interface FinalMarker : ExtendedMarker {
}
