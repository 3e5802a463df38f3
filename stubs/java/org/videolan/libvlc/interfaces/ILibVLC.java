/*
 * Stand-in for LibVLC's org.videolan.libvlc.interfaces.ILibVLC: the type that Media and
 * MediaPlayer take their LibVLC instance as. Its callers use no members of it.
 */
package org.videolan.libvlc.interfaces;

public interface ILibVLC {
}
