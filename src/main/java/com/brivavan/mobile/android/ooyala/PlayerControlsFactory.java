package com.brivavan.mobile.android.ooyala;

/**
 * Builds the controls for a player layout and its player.
 */
public class PlayerControlsFactory {
    private final PlayerControls controls;

    /**
     * Each factory builds one PlayerControls and hands the same one to every getControls call.
     */
    public PlayerControlsFactory(OmcPlayerLayout layout, com.ooyala.android.ao player) {
        this.controls = new PlayerControls();
    }

    public PlayerControls getControls() {
        return controls;
    }
}
