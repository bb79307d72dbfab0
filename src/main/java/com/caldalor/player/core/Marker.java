/*
 * Declares no methods; implementing it only marks a type.
 */
package com.caldalor.player.core;

public interface Marker {
}
