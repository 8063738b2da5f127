/*
 * Stand-in for the host's audio device: a mixer that offers a Clip. The clip reads its data on
 * open and, on start, prints what it plays instead of sounding it, then tells its listeners that it
 * stopped. The mixer's source lines are the clips open now.
 */
package org.dorvitor.container.audio;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class AudioDeviceProvider extends MixerProvider
{
    private static final Mixer.Info INFO = new Mixer.Info("Stand-in audio device", "stubs", "Prints the clips it plays", "1")
    {
    };
    private static final List<Line> sOpenClips = new CopyOnWriteArrayList<Line>();
    private final Mixer mMixer = new StandInMixer();

    public Mixer.Info[] getMixerInfo()
    {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info aInfo)
    {
        if (aInfo != null && aInfo != INFO)
        {
            throw new IllegalArgumentException("Not this provider's mixer: " + aInfo);
        }
        return mMixer;
    }

    /** Lines of both kinds, mixer and clip: open, close and no controls. */
    private static abstract class StandInLine implements Line
    {
        protected boolean mOpen;
        protected final List<LineListener> mListeners = new CopyOnWriteArrayList<LineListener>();

        /**
         * Opening and closing here only flip the flag: no OPEN or CLOSE line events reach the
         * listeners, unlike real Java Sound lines.
         */
        public void open() throws LineUnavailableException
        {
            mOpen = true;
        }

        public void close()
        {
            mOpen = false;
        }

        public boolean isOpen()
        {
            return mOpen;
        }

        public Control[] getControls()
        {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type aType)
        {
            return false;
        }

        public Control getControl(Control.Type aType)
        {
            throw new IllegalArgumentException("No control " + aType);
        }

        public void addLineListener(LineListener aListener)
        {
            mListeners.add(aListener);
        }

        public void removeLineListener(LineListener aListener)
        {
            mListeners.remove(aListener);
        }
    }

    private static class StandInMixer extends StandInLine implements Mixer
    {
        private static final Line.Info CLIP = new Line.Info(Clip.class);

        public Line.Info getLineInfo()
        {
            return new Line.Info(Mixer.class);
        }

        public Mixer.Info getMixerInfo()
        {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo()
        {
            return new Line.Info[] { CLIP };
        }

        public Line.Info[] getTargetLineInfo()
        {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info aInfo)
        {
            return isLineSupported(aInfo) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info aInfo)
        {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info aInfo)
        {
            return aInfo.getLineClass().isAssignableFrom(StandInClip.class);
        }

        public Line getLine(Line.Info aInfo) throws LineUnavailableException
        {
            if (!isLineSupported(aInfo))
            {
                throw new IllegalArgumentException("No line matching " + aInfo);
            }
            return new StandInClip();
        }

        public int getMaxLines(Line.Info aInfo)
        {
            return isLineSupported(aInfo) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        public Line[] getSourceLines()
        {
            return sOpenClips.toArray(new Line[0]);
        }

        public Line[] getTargetLines()
        {
            return new Line[0];
        }

        public void synchronize(Line[] aLines, boolean aMaintainSync)
        {
            throw new IllegalArgumentException("Synchronization is not supported");
        }

        public void unsynchronize(Line[] aLines)
        {
            throw new IllegalArgumentException("Synchronization is not supported");
        }

        public boolean isSynchronizationSupported(Line[] aLines, boolean aMaintainSync)
        {
            return false;
        }
    }

    private static class StandInClip extends StandInLine implements Clip
    {
        private AudioFormat mFormat;
        private byte[] mData = new byte[0];
        private int mFramePosition;
        private boolean mRunning;

        public Line.Info getLineInfo()
        {
            return new Line.Info(Clip.class);
        }

        public void open(AudioFormat aFormat, byte[] aData, int aOffset, int aBufferSize) throws LineUnavailableException
        {
            mFormat = aFormat;
            mData = java.util.Arrays.copyOfRange(aData, aOffset, aOffset + aBufferSize);
            mOpen = true;
            sOpenClips.add(this);
        }

        public void close()
        {
            super.close();
            sOpenClips.remove(this);
        }

        public void open(AudioInputStream aStream) throws LineUnavailableException, java.io.IOException
        {
            byte[] data = aStream.readAllBytes();
            open(aStream.getFormat(), data, 0, data.length);
        }

        public int getFrameLength()
        {
            return mFormat == null ? 0 : mData.length / mFormat.getFrameSize();
        }

        public long getMicrosecondLength()
        {
            return mFormat == null ? 0 : (long)(getFrameLength() * 1000000L / mFormat.getFrameRate());
        }

        public void setFramePosition(int aFrames)
        {
            mFramePosition = aFrames;
        }

        public void setMicrosecondPosition(long aMicroseconds)
        {
            mFramePosition = (int)(aMicroseconds * mFormat.getFrameRate() / 1000000L);
        }

        /**
         * Both arguments are ignored here, while a real Clip stores the loop points and rejects
         * points that are out of range.
         */
        public void setLoopPoints(int aStart, int aEnd)
        {
        }

        /**
         * Unlike a real Clip, which plays the loop region aCount more times, this stub ignores the
         * count and the loop points and plays the clip once through start.
         */
        public void loop(int aCount)
        {
            start();
        }

        /**
         * Unlike a real Clip, which returns at once and plays in the background, this start prints
         * the frame count and format and moves the position to the end. It then sends listeners a
         * STOP event before returning, and it never sends a START event.
         */
        public void start()
        {
            mRunning = true;
            System.out.println("audio device: playing " + (getFrameLength() - mFramePosition) + " frames of " + mFormat);
            mFramePosition = getFrameLength();
            mRunning = false;
            for (LineListener listener : mListeners)
            {
                listener.update(new LineEvent(this, LineEvent.Type.STOP, mFramePosition));
            }
        }

        public void stop()
        {
            mRunning = false;
        }

        public void drain()
        {
        }

        public void flush()
        {
        }

        public boolean isRunning()
        {
            return mRunning;
        }

        public boolean isActive()
        {
            return mRunning;
        }

        public AudioFormat getFormat()
        {
            return mFormat;
        }

        public int getBufferSize()
        {
            return mData.length;
        }

        public int available()
        {
            return 0;
        }

        public int getFramePosition()
        {
            return mFramePosition;
        }

        public long getLongFramePosition()
        {
            return mFramePosition;
        }

        public long getMicrosecondPosition()
        {
            return mFormat == null ? 0 : (long)(mFramePosition * 1000000L / mFormat.getFrameRate());
        }

        public float getLevel()
        {
            return AudioSystem.NOT_SPECIFIED;
        }
    }
}
