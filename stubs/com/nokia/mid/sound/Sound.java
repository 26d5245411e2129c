// Stand-in for the Nokia UI API's Sound, which no registry serves. It keeps
// the state the game reads (stopped or playing) and plays nothing: there is
// no phone speaker here.
package com.nokia.mid.sound;

public class Sound
{
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;

    private int state = SOUND_UNINITIALIZED;
    private SoundListener listener;

    public Sound(byte[] data, int type)
    {
        init(data, type);
    }

    public void init(byte[] data, int type)
    {
        if (data == null)
            throw new NullPointerException();
        setState(SOUND_STOPPED);
    }

    public int getState()
    {
        return state;
    }

    public void play(int loop)
    {
        if (state == SOUND_UNINITIALIZED)
            throw new IllegalStateException();
        setState(SOUND_PLAYING);
    }

    public void stop()
    {
        if (state == SOUND_PLAYING)
            setState(SOUND_STOPPED);
    }

    public void release()
    {
        setState(SOUND_UNINITIALIZED);
    }

    public void setSoundListener(SoundListener soundListener)
    {
        listener = soundListener;
    }

    private void setState(int newState)
    {
        state = newState;
        if (listener != null)
            listener.soundStateChanged(this, newState);
    }
}
