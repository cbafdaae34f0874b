/*
 * Plays one sound resource named by the letter a followed by a number, reading the whole resource
 * into memory and building a media player from it. The number picks the content type: below 100 is
 * MIDI, 100 to 199 is WAV and 200 or more is AMR, so sound 150 plays as WAV. After construction,
 * prepare must run to realize and prefetch the player and set its volume before playLooped or
 * playOnce starts it. Checked media exceptions are rethrown unchecked through sneakyThrow.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
  private Player player;
  private byte[] data;

  public SoundPlayer(int soundId)
  {
    try
    {
      InputStream stream = "".getClass().getResourceAsStream("/a" + soundId);
      // The whole resource is read into memory, to its end, and played from a byte stream.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] chunk = new byte[1024];
      // InputStream.read returns -1 at the end of the stream, which ends the copy loop.
      for (int n; (n = stream.read(chunk)) > 0; )
        bytes.write(chunk, 0, n);
      data = bytes.toByteArray();
      stream.close();
      player = Manager.createPlayer(
        new ByteArrayInputStream(data),
        soundId < 100 ? "audio/midi" : (soundId < 200 ? "audio/x-wav" : "audio/amr")
      );
    }
    catch (Throwable throwable)
    {
      throw sneakyThrow(throwable);
    }
  }

  public final boolean prepare()
  {
    if (player == null)
      return false;

    try
    {
      player.realize();
      player.prefetch();
    }
    catch (MediaException e)
    {
      throw sneakyThrow(e);
    }

    VolumeControl volume;
    if ((volume = (VolumeControl)player.getControl("VolumeControl")) != null)
      volume.setLevel(MainCanvas.enabled);

    return true;
  }

  public final void stop()
  {
    if (player == null)
      return;

    try
    {
      player.stop();
    }
    catch (MediaException e)
    {
      throw sneakyThrow(e);
    }
  }

  public final boolean playLooped()
  {
    // A large finite loop count, so the sound repeats for a long time and then stops.
    player.setLoopCount(10000);
    try
    {
      player.start();
    }
    catch (MediaException e)
    {
      throw sneakyThrow(e);
    }
    return true;
  }

  public final boolean playOnce()
  {
    player.setLoopCount(1);
    try
    {
      player.start();
    }
    catch (MediaException e)
    {
      throw sneakyThrow(e);
    }
    return true;
  }

  // Rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T)thrown;
  }
}
