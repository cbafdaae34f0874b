import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The sea map view. A scene is 32x32 tiles of 16 px read from entry scene of the map bank: 1024
 * ground tiles (images of the 'b' bank), then 1024 overlay tiles drawn over the boats (0 for
 * none). tileX and tileY are the first tile drawn and offsetX and offsetY shift the view in
 * (-32, 0], so a world pixel appears at world + offset - (tile << 4).
 */
public final class Sprite2 {
    private MainScreen game;
    private byte[] tiles = new byte[2048];
    public int scene;
    public int offsetX;
    public int offsetY;
    public int tileX;
    public int tileY;
    public int columns = 32;
    public int rows = 32;

    public Sprite2(MainScreen game) {
        this.game = game;
    }

    public final void moveTo(int scene, int x, int y) {
        try {
            DataInputStream stream = game.mapView.openEntry(scene);
            stream.readFully(tiles);
            game.mapView.close();
        } catch (IOException e) {
        }
        this.scene = scene;
        moveTo(x, y);
    }

    // Centres the view on the pixel, held inside the scene: 17 columns and 22 rows stay drawable.
    public final void moveTo(int x, int y) {
        int left = Math.max(0, Math.min(x - 120, (columns << 4) - 240));
        int top = Math.max(0, Math.min(y - 160, (rows << 4) - 320));
        tileX = Math.min(left >> 4, columns - 17);
        tileY = Math.min(top >> 4, rows - 22);
        offsetX = (tileX << 4) - left;
        offsetY = (tileY << 4) - top;
    }

    public final void scrollX(int step) {
        tileX += step;
    }

    public final void scrollY(int step) {
        tileY += step;
    }

    public final int tileAt(int col, int row) {
        if (col < 0 || col >= columns || row < 0 || row >= rows)
            return -1;
        return tiles[row * columns + col];
    }

    public final int screenX(int px) {
        return px + offsetX - (tileX << 4);
    }

    public final int screenY(int py) {
        return py + offsetY - (tileY << 4);
    }

    public final void draw(Graphics g) {
        drawLayer(g, 0, 0);
    }

    public final void drawOverlay(Graphics g) {
        drawLayer(g, rows * columns, 1);
    }

    // Layer 0 draws every cell; the overlay skips cells holding 0.
    private void drawLayer(Graphics g, int base, int least) {
        for (int row = tileY; row < tileY + 22 && row < rows; row++) {
            for (int col = tileX; col < tileX + 17 && col < columns; col++) {
                int tile = tiles[base + row * columns + col] & 0xff;
                Image image;
                if (tile >= least && (image = game.backdrop.getImage(tile)) != null)
                    g.drawImage(image, ((col - tileX) << 4) + offsetX, ((row - tileY) << 4) + offsetY, 20);
            }
        }
    }
}
