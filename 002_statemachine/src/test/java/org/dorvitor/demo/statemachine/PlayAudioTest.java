/*
 * Checks that active:playAudio plays WAV clips and fails on a non-audio file. The test writes a
 * silent mono WAV, a silent stereo 16-bit WAV and a text file into a temporary folder, then
 * sources each one through the console. What the accessor prints is caught by replacing System.out
 * during the run. Afterwards no mixer may keep a source line open.
 */
package org.dorvitor.demo.statemachine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayAudioTest extends MainRunning
{
    /**
     * Writes aFrames frames of silence as signed 16-bit little-endian PCM, so each frame takes 2
     * bytes per channel. For example, 22050 stereo frames need 88200 zero bytes.
     */
    private File wav(Path aDir, String aName, float aRate, int aChannels, int aFrames) throws Exception
    {
        AudioFormat format = new AudioFormat(aRate, 16, aChannels, true, false);
        File file = aDir.resolve(aName).toFile();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[aFrames * 2 * aChannels]), format, aFrames),
            AudioFileFormat.Type.WAVE, file);
        return file;
    }

    @Test
    void clipsPlayOnTheDeviceAndTextFails(@TempDir Path aDir) throws Exception
    {
        // 8000 frames at 8000 Hz last one second, and 22050 frames at 44100 Hz last half a second.
        File mono = wav(aDir, "mono.wav", 8000, 1, 8000);
        File stereo = wav(aDir, "stereo.wav", 44100, 2, 22050);
        Path text = Files.writeString(aDir.resolve("clip.txt"), "not audio");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is restored in finally, so a failing run does not leave later tests printing
        // into this buffer.
        System.setOut(new PrintStream(printed, true));
        String result;
        try
        {
            result = run("SOURCE active:playAudio+operand@" + mono.toURI() + "\nSOURCE active:playAudio+operand@"
                + stereo.toURI() + "\nSOURCE active:playAudio+operand@" + text.toUri() + "\n");
        }
        finally
        {
            System.setOut(out);
        }
        String device = printed.toString("UTF-8");
        assertTrue(device.contains("play " + mono.toURI()), device);
        assertTrue(device.contains("playing 8000 frames of PCM_SIGNED 8000.0 Hz, 16 bit, mono"), device);
        assertTrue(device.contains("playing 22050 frames of PCM_SIGNED 44100.0 Hz, 16 bit, stereo"), device);
        // Only the third line, the text file, has to fail.
        assertTrue(result.contains("[3] error: "), result);
        // Each mixer must report zero open source lines, so every clip has been closed after
        // playing.
        for (Mixer.Info info : AudioSystem.getMixerInfo())
        {
            assertEquals(0, AudioSystem.getMixer(info).getSourceLines().length, "clips left open on " + info);
        }
    }
}
