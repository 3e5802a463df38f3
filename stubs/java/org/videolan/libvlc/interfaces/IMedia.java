/*
 * Stand-in for LibVLC's org.videolan.libvlc.interfaces.IMedia: the type that
 * MediaPlayer.setMedia takes a Media as. Its callers use no members of it.
 */
package org.videolan.libvlc.interfaces;

public interface IMedia {
}
