// Stand-in for Nokia's sound API class of this name, which no registry serves. The phone's
// speaker is a device, so this keeps the sound's data and whether it plays, and makes no noise.
package com.nokia.mid.sound;

public class Sound {

    private final byte[] data;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        playing = data != null && loop >= 0;
    }

    public void stop() {
        playing = false;
    }
}
