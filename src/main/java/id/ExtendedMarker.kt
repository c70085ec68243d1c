/*
 * Empty marker extending BaseMarker; FinalMarker extends it in turn.
 */
package id

interface ExtendedMarker : BaseMarker
