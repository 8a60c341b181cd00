/*
 * Has one constant, SEEK_TO, used to ask whether the current item can be seeked.
 */
package playback;

/**
 * Commands a player may or may not support for the item it plays.
 */
public enum PlayerCommand {
    SEEK_TO
}
