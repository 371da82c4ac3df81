package com.mivorio.dev842139.app994095;

/**
 * How the audio service plays. STREAM is ordinal 0, the value the pages send as the PLAYER_TYPE
 * extra.
 */
public enum PlayerType {
    STREAM
}
