import java.io.DataInputStream;
import java.io.IOException;

/**
 * A text table read from one bank entry: an unsigned short count, then that many UTF strings.
 */
public final class ItemNames {
    public int count;
    private String[] texts;

    public ItemNames(DataInputStream stream) throws IOException {
        count = stream.readUnsignedShort();
        texts = new String[count];
        for (int i = 0; i < count; i++)
            texts[i] = stream.readUTF();
    }

    public final String get(int index) {
        return texts[index];
    }

    /**
     * Breaks text into lines no wider than width pixels in the game font, at most maxLines of
     * them. Entry 0 of the result is the line count, entry k + 1 the length of line k.
     */
    public static byte[] layout(String text, int width, int maxLines) {
        byte[] lines = new byte[maxLines + 1];
        int start = 0;
        while (start < text.length() && lines[0] < maxLines) {
            int end = start + 1;
            while (end < text.length() && MainCanvas.font.substringWidth(text, start, end + 1 - start) <= width)
                end++;
            lines[++lines[0]] = (byte) (end - start);
            start = end;
        }
        return lines;
    }
}
