/*
 * Loads a packed resource made of one count byte, a table of 4-byte entry offsets and the entry
 * bytes, and turns entries into images. The constructor reads the table and, when limit is
 * positive, keeps the bytes of entries 0 to limit-1 in memory. Those entries are decoded from
 * memory through getImage, which can go through a small least-recently-used cache. Later entries
 * are read from the stream with readImage, and the index field tracks which entry the stream is
 * positioned at.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class BinImageBank
{
  private DataInputStream stream;
  private int count = 0;
  /**
   * Entry start positions, measured from the first byte after the offset table; an entry's size is
   * the next offset minus its own.
   */
  private int[] offsets;
  private byte[] data;
  /**
   * A single character that forms the whole resource path after the leading slash, so the resource
   * is reopened from it in openEntry.
   */
  private char resourceName;
  private int index;
  private short cacheSize = 0;
  private Image[] cache;
  private short[] cacheKeys;
  /**
   * Recency rank of each cache slot: 0 is the least recently used and cacheSize-1 the most recent,
   * and the ranks stay a permutation of 0 to cacheSize-1.
   */
  private short[] lruOrder;
  private int limit = 0;
  public Image currentImage;

  public BinImageBank(char resourceName, int limit, int cacheSize) throws IOException
  {
    this.resourceName = resourceName;
    this.limit = limit;
    this.cacheSize = (short)cacheSize;
    stream = new DataInputStream("".getClass().getResourceAsStream("/" + resourceName));
    readHeader();
  }

  private void readHeader() throws IOException
  {
    index = 0;
    count = stream.readUnsignedByte();
    offsets = new int[count];

    for (int fileIndex = 0; fileIndex < count; fileIndex++)
      offsets[fileIndex] = stream.readInt();

    if (limit <= 0)
      return;

    // Needs limit below count, since offsets[limit] is the end of the preloaded block and so the
    // size of data.
    data = new byte[offsets[limit]];
    stream.readFully(data);

    if (cacheSize > 0)
    {
      cache = new Image[cacheSize];
      cacheKeys = new short[cacheSize];
      lruOrder = new short[cacheSize];
      clearCache();
    }

    // The stream now sits at the first entry that was not preloaded, so readImage continues from
    // entry limit.
    index = limit;
  }

  public final DataInputStream openEntry(int entryIndex) throws IOException
  {
    close();
    stream = new DataInputStream("".getClass().getResourceAsStream("/" + resourceName));
    // The header is one count byte plus four bytes per offset; with count 10, 41 bytes are skipped
    // before adding offsets[entryIndex].
    stream.skipBytes((count << 2) + 1 + offsets[entryIndex]);
    index = entryIndex;
    return stream;
  }

  public final void close()
  {
    try
    {
      stream.close();
    }
    catch (Exception ignored)
    {
    }

    stream = null;
  }

  public final DataInputStream nextStream()
  {
    index++;
    return stream;
  }

  public final Image readImage()
  {
    try
    {
      Image image = null;
      // Assumes the stream is at the start of entry index; the next offset gives the byte count to
      // read.
      byte[] buffer = new byte[offsets[index + 1] - offsets[index]];
      stream.readFully(buffer);
      image = Image.createImage(buffer, 0, buffer.length);
      index++;
      return image;
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }

  public final int getFrameSize(int frame)
  {
    return offsets[frame + 1] - offsets[frame];
  }

  public final void clearCache()
  {
    currentImage = null;
    for (short slot = 0; slot < cacheSize; slot++)
    {
      cacheKeys[slot] = -1;
      lruOrder[slot] = slot;
      cache[slot] = null;
    }
  }

  public final Image getImage(int frame)
  {
    int cacheIndex = -1;
    currentImage = null;

    if (cacheSize > 0)
    {
      // Look up in cache
      short slot = 0;
      while (true)
      {
        if (slot >= cacheSize)
        {
          // Not found — evict LRU
          short targetSlot = 0;
          for (short s = 0; s < cacheSize; s++)
          {
            if (lruOrder[s] == 0)
            {
              targetSlot = s;
              break;
            }
          }
          cache[targetSlot] = decodeImage(frame);
          cacheKeys[targetSlot] = (short)frame;
          cacheIndex = targetSlot;
          break;
        }
        if (cacheKeys[slot] == frame)
        {
          cacheIndex = slot;
          break;
        }
        slot++;
      }

      // Update LRU
      short oldRank = lruOrder[cacheIndex];
      lruOrder[cacheIndex] = cacheSize;
      for (short s = 0; s < cacheSize; s++)
      {
        if (lruOrder[s] > oldRank)
          lruOrder[s]--;
      }
      currentImage = cache[cacheIndex];
    }
    else
    {
      currentImage = decodeImage(frame);
    }
    return currentImage;
  }

  private Image decodeImage(int frame)
  {
    Image image = null;
    try
    {
      int offset = offsets[frame];
      int size = offsets[frame + 1] - offsets[frame];
      // An empty entry gives null, and so does any decoding exception caught below.
      if (size == 0)
        return null;
      image = Image.createImage(data, offset, size);
    }
    catch (Exception ignored)
    {
    }
    return image;
  }

  public final int getSpriteWidth(int frame)
  {
    // Only preloaded entries can be inspected; entries at or past limit report 0.
    if (frame >= limit)
      return 0;
    int offset = offsets[frame];
    return data[offset + 19] & 0xFF;
  }

  public final int getSpriteHeight(int frame)
  {
    if (frame >= limit)
      return 0;
    int offset = offsets[frame];
    return data[offset + 23] & 0xFF;
  }

  public final int getPackedValue(int unused)
  {
    // The argument is ignored; the value always comes from entry 97, as a big-endian int built
    // from its bytes 20 to 23.
    if (97 >= limit)
      return 0;
    int offset = offsets[97];
    return (data[offset + 23] & 0xFF) | (data[offset + 22] & 0xFF) << 8 | (data[offset + 21] & 0xFF) << 16 | (data[offset + 20] & 0xFF) << 24;
  }

  // Rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T)thrown;
  }
}
