/*
 * Stand-in for the carrier's purchase and portal service, which is a billing service and is not
 * rebuilt here. Every purchase answers unpaid (StartScreen.onPurchaseAborted), the portal says
 * that it can't be reached and returns, and the menu's exit ends the program.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Effects {
    static int activeCount;
    private static Effects current;
    int target;
    private StartScreen screen;
    private String[] texts;
    private int item = -1;

    public Effects(StartScreen screen) {
        this.screen = screen;
        current = this;
    }

    // Reads exactly its own entry of the 'r' bank: a count byte, then the texts it shows.
    public final void load(BinImageBank bank) throws IOException {
        DataInputStream stream = bank.nextStream();
        texts = new String[stream.readUnsignedByte()];
        for (int i = 0; i < texts.length; i++)
            texts[i] = stream.readUTF();
    }

    // 17413 opens the service for target (262 is the exit); 0 closes it.
    public static void play(int code) {
        if (code == 0) {
            activeCount = 0;
        } else if (current.target == 262) {
            MainCanvas.stop();
        } else {
            current.item = -1;
            activeCount = 1;
        }
    }

    public final void play(int item, boolean quiet, boolean repeat) {
        this.item = item;
        activeCount = 1;
    }

    public final void render(Graphics g) {
        MainCanvas.fillScreen(0);
        g.setColor(0xffffff);
        g.drawString(texts[item >= 0 ? 0 : 1], 120, 150 - Popup.offset, 17);
        StartScreen.drawRightKey("\u8FD4\u56DE");
        switch (MainCanvas.frameKey) {
            case -7:
            case -6:
            case -5:
            case 53:
                if (item < 0) {
                    play(0);
                } else {
                    int unpaid = item;
                    item = -1;
                    screen.onPurchaseAborted(unpaid);
                }
                break;
            default:
                break;
        }
    }
}
