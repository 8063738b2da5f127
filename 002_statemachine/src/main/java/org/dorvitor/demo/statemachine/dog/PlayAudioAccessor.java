/*
 * Plays the audio resource passed as the "operand" argument. The bytes are sourced as a binary
 * stream, decoded by Java Sound into an audio stream, loaded into a Clip line and started. The
 * method returns as soon as playback begins; a listener on the clip closes the line when it stops,
 * and the finally block closes the input stream.
 */
package org.dorvitor.demo.statemachine.dog;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * Demonstration accessor to play the given audio clip
 */
public class PlayAudioAccessor extends StandardAccessorImpl
{
    public PlayAudioAccessor()
    {
        // Each call uses only local variables, so concurrent requests can share one instance.
        declareThreadSafe();
    }
    
    public void onSource(INKFRequestContext context) throws Exception
    {
        System.out.println("play "+context.getThisRequest().getArgumentValue("operand"));
        IReadableBinaryStreamRepresentation sound = context.source("arg:operand",IReadableBinaryStreamRepresentation.class);
        AudioInputStream ain = null;
        try
        {
            ain = AudioSystem.getAudioInputStream(sound.getInputStream());
            DataLine.Info info = new DataLine.Info(Clip.class, ain.getFormat());
            Clip clip = (Clip)AudioSystem.getLine(info);
            // Clip.open reads the stream's data into the clip, so the stream can be closed in the
            // finally block while playback continues.
            clip.open(ain);
            // The line is closed once the clip has played, so plays do not use up the lines.
            clip.addLineListener(aEvent ->
            {
                if (aEvent.getType() == LineEvent.Type.STOP)
                {
                    aEvent.getLine().close();
                }
            });
            clip.setFramePosition(0);
            clip.start();
        }
        finally
        {
            try
            {
                if (ain!=null) ain.close();
            }
            catch (Exception e) {}
        }        
    }
}
