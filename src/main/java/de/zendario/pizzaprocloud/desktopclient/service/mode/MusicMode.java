/*
 * Two-state switch that says whether music is enabled or disabled.
 */
package de.zendario.pizzaprocloud.desktopclient.service.mode;

public enum MusicMode {
  MUSIC_ENABLED, MUSIC_DISABLED;

}
