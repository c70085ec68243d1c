/*
 * Root marker interface with no members; ExtendedMarker and FinalMarker build on it.
 */
package id

interface BaseMarker
