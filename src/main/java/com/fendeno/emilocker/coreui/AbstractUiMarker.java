/*
 * Declares another empty abstract class that holds no state or behaviour.
 */
package com.fendeno.emilocker.coreui;

public abstract class AbstractUiMarker {

}
