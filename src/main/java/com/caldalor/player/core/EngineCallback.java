/*
 * Interface with no methods; an instance is handed to IPlayEngine.setEngineCallback.
 */
package com.caldalor.player.core;

public interface EngineCallback {

}
