/*
 * Runs the port and at-sea screens of a trading game as one mode machine. setMode switches `mode`
 * and zeroes the per-screen counters. paint draws the current mode, and for most modes it also
 * reads MainCanvas.frameKey and acts on it in the same call. handleInput covers the remaining port
 * menus. update moves the ship, scrolls the sea view, changes the weather and steps both script
 * VMs. A modal box from showDialog draws over any mode, and while it is open the mode body and
 * handleInput are skipped; most game state sits in ScriptVm.registers, cityPanel and player, which
 * this class reads and changes in place.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MainScreen {
    /**
     * Current screen number. Change it only through setMode, which also saves previousMode, raises
     * modeChanged and zeroes the per-screen counters. paint and handleInput switch on it, and a
     * value with no case draws and handles nothing.
     */
    public int mode;
    StartScreen startScreen;
    BinImageBank backdrop;
    /**
     * Main image bank. getImage(n) returns image n and also leaves it in currentImage. drawFrame,
     * drawHud and the tab bars read currentImage right after a getImage call, so another getImage
     * in between would change what they draw or measure.
     */
    BinImageBank sprites;
    BinImageBank mapView;
    /**
     * Fleet, cargo and supply state. Index 0 of every boat array is the player's own ship here.
     * boatDmgCur[0] is the count that wages and daily rations are worked out from, boatHpCur[0]
     * holds the hull points the shipyard repairs, and reserve is the stock used up each day at
     * sea.
     */
    BattleField player;
    /**
     * Scrolling sea view. update shifts its offsetX/offsetY and its tile origin so the ship stays
     * inside a centre band, and draw and drawOverlay paint it under every at-sea screen.
     */
    Sprite2 cursor;
    /**
     * Port state shared with ShopScreen. current is the city index, cursorIndex the highlighted
     * menu row and scroll the port-menu row saved while a sub-screen is open. selected is the list
     * row, frame the trade quantity and flag the offered ship row.
     */
    ShopScreen cityPanel;
    /**
     * Main script tables filled by loadScript and handed to each ScriptVm built in resetScript.
     * scriptOffsets has scriptLength + 1 entries, and the last one is scriptSize; scriptCodes is
     * one byte longer than scriptArgs and scriptValues.
     */
    private int scriptLength;
    private int scriptSize;
    private short[] scriptOffsets;
    private byte[] scriptCodes;
    private byte[] scriptArgs;
    private byte[] scriptValues;
    /**
     * Frames since the last setMode or showDialog. Most screens ignore keys until it passes 2, so
     * a screen does not read keys on its first frames; several screens also use it as their
     * animation clock.
     */
    int frameCount;
    /**
     * Shrink counter for the caption ellipse of mode 65. It counts up only after the caption text
     * has been shown in full.
     */
    private int fadeCount;
    int idleCount;
    /**
     * Highlighted row for the tab bars, the rumor and discovery lists, the card browser tabs, the
     * sea menus and the choice menu; setMode puts it back to 0.
     */
    private int selection;
    /**
     * Second cursor, zeroed by setMode: the discovery entry shown in the card browser, the upgrade
     * category in mode 82 and a scratch row value in the ship list.
     */
    private int entryIndex;
    /**
     * Raised by setMode and cleared by the first mode-24 frame, so that frame paints the whole
     * screen without the half-screen clip.
     */
    public boolean modeChanged;
    public int previousMode;
    /**
     * Set once the round offered in mode 32 has been paid for, and it lowers the per-unit price of
     * the mode-32 quantity prompt from 10 to 5. Opening card 2 clears it again; loadCity leaves it
     * alone.
     */
    public boolean hasDiscount = false;
    /**
     * While true, paint skips the mode body and draws only paintDialog, and handleInput returns at
     * once.
     */
    public boolean dialogOpen;
    private StringBuffer dialogTitle = new StringBuffer();
    private StringBuffer dialogText = new StringBuffer();
    /**
     * Total glyphs of title and text. Dialogs that close by themselves (dialogStep 12 in port, and
     * any dialog over mode 41) stay up for dialogLength + 7 frames.
     */
    private int dialogLength;
    /**
     * Width of one wide glyph in MainCanvas.font, used to centre captions and to size menus four
     * glyphs wide. It is computed when the class loads, so MainCanvas.font must already exist by
     * then.
     */
    public static final int charWidth = MainCanvas.font.stringWidth("攻");
    /**
     * Chooses which keys paintDialog answers and what they do. Callers set it either before or
     * after showDialog, because paintDialog only reads it on later frames.
     */
    public int dialogStep;
    /**
     * Added to image 140 for the portrait drawn above the left end of the at-sea dialog box.
     */
    public int dialogPhase = 0;
    /**
     * True while sailing on the sea view (set by enterCity) and false inside a port (set by
     * loadCity). Modes 16, 20 and 24, the info screens and several back keys branch on it.
     */
    boolean inCity = false;
    /**
     * handleInput ignores its first three calls after setMode or showDialog.
     */
    private int inputDelay = 0;
    /**
     * At-sea frames since the last day change; paint moves the calendar on each time it reaches
     * 50.
     */
    int dayTick;
    /**
     * Frames spent at sea with reserve at 0. After more than 50 of them, boatDmgCur[0] drops.
     */
    private int hungerTick;
    /**
     * Days per month, indexed by registers[1] − 1, so that register must stay in 1..12 whenever a
     * day passes. February always has 28 days.
     */
    private byte[] daysPerMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    /**
     * 0 for clear weather, 1 to 3 for the three particle effects. Values 2 and 3 double the daily
     * ration, and the HUD draws image 180 + weather.
     */
    int weather = 0;
    /**
     * Frames until update may change the weather again. setWeather and the clearing step both set
     * it to 300.
     */
    private int weatherTimer = 0;
    /**
     * Particle arrays, sized by setWeather: one particle for weather 1 and twenty for weather 2
     * and 3. particleType picks between two images and two speeds.
     */
    private int particleCount;
    private int[] particleX;
    private int[] particleY;
    private int[] particleType;
    /**
     * Units of reserve that the dialogStep-4 dialog of mode 57 will buy at 5 each.
     */
    private int hireCount = 0;
    /**
     * Three two-glyph labels, sliced as substring(2i, 2i + 2) by drawCharacterInfo.
     */
    private String statLabels = "资产爵位功勋";
    /**
     * discoveryNames index of the rumor being read; its text is dialogueTexts entry
     * sceneLineStart[68 + newsIndex].
     */
    private int newsIndex = 0;
    /**
     * Ending caption built by setMode(19) from the date registers and messages entry 41.
     */
    private String endingText;
    /**
     * Three three-glyph labels, sliced as substring(3i, 3i + 3) by drawCityStats.
     */
    private String cityLabels = "工业度商业度投资额";
    /**
     * List of small indexes kept as chars: cargo slot numbers for the sell list of mode 40, or
     * table indexes for the rumor and discovery lists. Nothing in this class creates it, so it
     * must be set before those modes open.
     */
    public StringBuffer itemList;
    /**
     * Entry count and paging of itemList for the rumor and discovery lists, five rows per page.
     */
    private int listSize;
    private int pageCount;
    private int pageIndex;
    /**
     * Four two-glyph tab labels for the card browser, one for each find type 0..3.
     */
    private String menuLabels = "珍禽异兽奇宝仙草";
    /**
     * Four two-glyph labels for ship stats, used by drawShipInfo and the ship purchase panel.
     */
    String shipLabels = "耐久水手载重火力";
    /**
     * True while the at-sea command bar slides back out after the back key.
     */
    private boolean fadingOut = false;
    /**
     * Lines of the quantity prompt: boxText goes in the coloured box and headerText is centred
     * above it.
     */
    private StringBuffer boxText;
    private StringBuffer headerText;
    /**
     * Quantity prompt state. inputDigits holds up to four typed digits, with −1 marking an empty
     * slot, and inputLength is the slot the next digit goes into. inputValue is the last number
     * getInputNumber read, tradeQuantity the price per unit and tradeIsBuy picks the sign shown
     * before the total.
     */
    private int inputValue = 0;
    private int[] inputDigits = new int[4];
    private int inputLength = 0;
    private int tradeQuantity = 0;
    private boolean tradeIsBuy = false;
    /**
     * Text tables read by index. sceneLineStart values are also used as dialogueTexts indexes, so
     * the scene data and the text tables must come from matching resources.
     */
    public ItemNames dialogueTexts;
    public ItemNames noticeTexts;
    public ItemNames characterNames;
    public ItemNames discoveryNames;
    public ItemNames cardDescriptions;
    public ItemNames cityNames;
    public ItemNames messages;
    /**
     * First laid-out line shown by drawTypewriterText; confirm keys add 2 to page through a long
     * text.
     */
    private int textScroll;
    private int speakerId;
    /**
     * 0 puts the speaker's portrait and text in the lower half of the screen; any other value puts
     * them in the upper half.
     */
    private int speakerSide;
    /**
     * Result of the last ItemNames.layout call: element 0 is the line count and elements 1..n hold
     * the glyph count of each line. Every text screen shares it, so whatever draws text must have
     * laid out that same text last.
     */
    private byte[] lineLengths;
    private String currentText;
    /**
     * Glyphs revealed so far. drawTypewriterText adds one per call, and mode 65 adds one per
     * frame.
     */
    private int revealedChars = 0;
    /**
     * Set by drawTypewriterText once the second visible row or the last line is drawn in full;
     * modes 24 and 48 read it on the next frame.
     */
    private boolean textComplete = false;
    /**
     * Offset from image 140 for the portrait beside showTalk text.
     */
    private int portraitIndex;
    /**
     * Bank 6 of eventScript. Slot 0 receives the chosen row, slot 6 the choice count and slots 8
     * onward the choice text indexes.
     */
    private int[] extraStats;
    public ItemNames choiceTexts;
    /**
     * Scene tables from loadScenes. For scene s, lines sceneLineStart[s] to sceneLineStart[s] +
     * sceneLineCounts[s] − 1 index speakerIds, speakerSides and dialogueTexts, and portraitIds
     * maps a speaker id to an offset from image 140.
     */
    private int sceneCount;
    private int portraitCount;
    private byte[] portraitIds;
    private int lineCount;
    private byte[] speakerIds;
    private byte[] speakerSides;
    private short[] sceneLineStart;
    private byte[] sceneLineCounts;
    private int lineIndex;
    private int sceneIndex;
    /**
     * Argument passed to cityPanel.drawAnimation on port screens. It is mostly refreshed from
     * cityPanel.getKind() when the port menu comes back.
     */
    int focusCity;
    /**
     * Offset from image 140 for the portrait of whoever runs the open port screen.
     */
    int focusImage;
    /**
     * mainScript comes from resetScript and eventScript from loadEventScript. update steps both in
     * mode 16, and many menus enter or run eventScript directly.
     */
    ScriptVm mainScript;
    ScriptVm eventScript;
    /**
     * Both VMs are bound to these same arrays, as arrays 3 and 4. Before eventScript.enter(1 + city),
     * slotValues[0] carries a reason code: 0 in loadCity, 1 after a sale, 3 in enterCity, and 5,
     * 6, 7 or 8 from the city menu. flagValues[0] and flagValues[3] are read by modes 24 and 66.
     */
    int[] slotValues = new int[4];
    int[] flagValues = new int[5];
    /**
     * Crosshair position in mode 67, moved 8 per key and kept within 0..508 across and 0..444
     * down.
     */
    private int mapScrollX = 0;
    private int mapScrollY = 0;

    /**
     * Sets only the start screen and the two prompt buffers. Nothing in this class creates the
     * image banks, player, cursor, cityPanel, itemList, text tables or scripts, so all of them
     * must be assigned before the first paint.
     */
    public MainScreen(StartScreen startScreen) {
        this.startScreen = startScreen;
        boxText = new StringBuffer();
        headerText = new StringBuffer();
    }

    /**
     * Reads the main script: an unsigned count N, then N + 1 signed offsets whose last value is
     * the total size, then the code, argument and value blocks. Example: N = 2 with offsets 0, 5,
     * 9 reads 10 code bytes, 9 argument bytes and 9 value bytes. A size above 32767 reads back
     * negative, and the array allocation then throws.
     */
    public final void loadScript(DataInputStream stream) throws IOException {
        scriptLength = stream.readUnsignedShort();
        scriptOffsets = new short[scriptLength + 1];
        for (int i = 0; i <= scriptLength; i++) {
            scriptOffsets[i] = stream.readShort();
        }
        scriptSize = scriptOffsets[scriptLength];
        scriptCodes = new byte[scriptSize + 1];
        scriptArgs = new byte[scriptSize];
        scriptValues = new byte[scriptSize];
        stream.readFully(scriptCodes);
        stream.readFully(scriptArgs);
        stream.readFully(scriptValues);
    }

    /**
     * Switches screen. The shared counters are zeroed first, so every screen starts with its key
     * guard and animation at 0. The switch then builds whatever data a screen needs before its
     * first paint.
     */
    public final void setMode(int mode) {
        previousMode = this.mode;
        this.mode = mode;
        modeChanged = true;
        frameCount = 0;
        fadeCount = 0;
        idleCount = 0;
        selection = 0;
        entryIndex = 0;
        inputDelay = 0;
        switch (this.mode) {
            case 16:
                // Back in a port, the menu row saved in scroll when a card was opened is restored.
                // At sea nothing more is done.
                if (!inCity) {
                    cityPanel.cursorIndex = cityPanel.scroll;
                    return;
                }
                break;
            case 19:
                textScroll = 0;
                // The day is shown as register 2 + 1 because the day register counts from 0. The
                // caption is laid out 236 pixels wide for drawTypewriterText.
                endingText = new StringBuffer().append(ScriptVm.registers[0]).append("年").append(ScriptVm.registers[1])
                        .append("月").append(ScriptVm.registers[2] + 1).append("日，").append(messages.get(41))
                        .toString();
                lineLengths = ItemNames.layout(endingText, 236, 8);
                return;
            case 24:
                // Plays soundTwo only for a scene that starts in port while flagValues[0] is 0.
                // Case 24 then falls into case 34 and returns.
                if (flagValues[0] == 0 && !inCity) {
                    MainCanvas.playOnce(startScreen.soundTwo);
                }
                lineIndex = 0;
                revealedChars = 0;
                textComplete = false;
            case 34:
                return;
            case 32:
                return;
            case 40: {
                cityPanel.selected = 0;
                // Sell list: one char for each cargo slot 0..3 that holds anything, so
                // itemList.charAt(selected) is a slot number. With cargo in slots 0 and 2 the list
                // is {0, 2}.
                itemList.delete(0, itemList.length());
                for (int i = 0; i < 4; i++) {
                    if (player.slotCounts[i] > 0) {
                        itemList.append((char) i);
                    }
                }
                break;
            }
            case 41:
                // All four digits are marked empty with −1, which getInputNumber and the prompt
                // display treat as the end of the number.
                inputValue = 0;
                inputLength = 0;
                for (int i = 0; i < inputDigits.length; i++) {
                    inputDigits[i] = -1;
                }
                break;
            case 48:
                revealedChars = 0;
                textComplete = false;
                return;
            case 53:
                // The rumor list holds the indexes of the non-zero entries of
                // BattleField.findTimers.
                buildItemList(BattleField.findTimers, 5);
                return;
            case 54:
                // selection is 0 at this point, so the browser opens on the first flagged entry of
                // type 0 and lays out its description.
                if (findFirstMatch(selection, BattleField.findTypes, BattleField.findFlags) >= 0) {
                    entryIndex = findFirstMatch(selection, BattleField.findTypes, BattleField.findFlags);
                    lineLengths = ItemNames.layout(cardDescriptions.get(entryIndex), 192, 8);
                }
                textScroll = 0;
                return;
            case 56:
                textScroll = 0;
                // The rumor text comes from scene slot 68 + newsIndex of sceneLineStart and is
                // laid out 192 pixels wide.
                lineLengths = ItemNames.layout(dialogueTexts.get(sceneLineStart[68 + newsIndex]), 192, 8);
                break;
            case 66:
                computeTextPages();
                return;
            case 67:
                // Before the overview map opens, the cached images of sprites, backdrop and the
                // player's bank are dropped, and the crosshair starts at the ship's world
                // position.
                sprites.clearCache();
                backdrop.clearCache();
                player.sprites.clearCache();
                mapScrollX = player.worldX();
                mapScrollY = player.worldY();
                return;
            case 80:
            case 85:
            case 86:
            case 87:
            case 88:
                // The trade and bank screens start with a quantity of 0 and no arrow flash.
                cityPanel.frame = 0;
                cityPanel.leftIcon = 0;
                cityPanel.rightIcon = 0;
                return;
            case 84:
                // The discovery report lists the entries of BattleField.findFound that are still
                // non-zero.
                buildItemList(BattleField.findFound, 5);
                return;
            default:
                break;
        }
    }

    private void setDialogTitle(String s) {
        dialogTitle.delete(0, dialogTitle.length());
        dialogTitle.append(s);
    }

    private void setDialogText(String s) {
        dialogText.delete(0, dialogText.length());
        dialogText.append(s);
    }

    /**
     * Opens the box that paintDialog draws. Zeroing frameCount restarts its key guard and its
     * auto-close count, and zeroing inputDelay makes handleInput wait again once the box closes.
     */
    public final void showDialog(String s, String s1) {
        setDialogTitle(s);
        setDialogText(s1);
        dialogLength = dialogTitle.length() + dialogText.length();
        dialogOpen = true;
        inputDelay = 0;
        frameCount = 0;
    }

    /**
     * Same effect as showDialog; the system menus use it for their dialogStep-7 prompt.
     */
    public final void showPrompt(String s, String s1) {
        setDialogTitle(s);
        setDialogText(s1);
        dialogLength = dialogTitle.length() + dialogText.length();
        dialogOpen = true;
        inputDelay = 0;
        frameCount = 0;
    }

    /**
     * Draws the dialog over the current screen and handles its keys. At sea the sea view, ship and
     * HUD are repainted underneath, and dialogStep alone picks the key handling. In port the mode
     * under the dialog picks it, except dialogStep 12, which closes by itself. Each frame adds one
     * to frameCount, and every branch ignores keys on the first frames.
     */
    private void paintDialog(Graphics g) {
        frameCount++;
        boolean showLeft = true;
        boolean showRight = true;
        if (inCity) {
            cursor.draw(g);
            player.draw(g);
            cursor.drawOverlay(g);
            drawHud(g);
            drawWeather(g);
            switch (dialogStep) {
                // Confirm keys are −6, −5 and 53 and back is −7. Step 0: confirm enters the port
                // at player.cityIndex through loadCity, and back closes the box and sets
                // player.promptCooldown to 50.
                case 0:
                    if (frameCount >= 2) {
                        if (MainCanvas.frameKey == -6 || MainCanvas.frameKey == -5 || MainCanvas.frameKey == 53) {
                            loadCity(player.cityIndex);
                        }
                        if (MainCanvas.frameKey == -7) {
                            dialogOpen = false;
                            player.promptCooldown = 50;
                        }
                    }
                    break;
                // Steps 1, 10 and 11 are notices: only a confirm key closes them, and no back
                // label is drawn. paint uses steps 10 and 11 for its low-supply and crew-loss
                // messages.
                case 1:
                case 10:
                case 11:
                    showRight = false;
                    if (frameCount >= 2 && (MainCanvas.frameKey == -6 || MainCanvas.frameKey == -5 || MainCanvas.frameKey == 53)) {
                        dialogOpen = false;
                        player.promptCooldown = 50;
                    }
                    break;
                // Step 7 is the prompt opened from the sea system menu. Confirm moves the start
                // screen to state 2 and resets to mode 16, and back returns to mode 69.
                case 7:
                    if (frameCount >= 2) {
                        if (MainCanvas.frameKey == -6 || MainCanvas.frameKey == -5 || MainCanvas.frameKey == 53) {
                            dialogOpen = false;
                            startScreen.setNextState(2);
                            setMode(16);
                        }
                        if (MainCanvas.frameKey == -7) {
                            dialogOpen = false;
                            setMode(69);
                        }
                    }
                    break;
                // Step 8 answers only the back key and hides the confirm label.
                case 8:
                    showLeft = false;
                    if (frameCount >= 2 && MainCanvas.frameKey == -7) {
                        dialogOpen = false;
                        player.promptCooldown = 50;
                    }
                    break;
                // Step 9 runs event entry 28 + player.parkIndex on confirm. Back closes it with
                // the same cooldown as step 0.
                case 9:
                    if (frameCount >= 2) {
                        if (MainCanvas.frameKey == -6 || MainCanvas.frameKey == -5 || MainCanvas.frameKey == 53) {
                            eventScript.enter(28 + player.parkIndex);
                            dialogOpen = false;
                        }
                        if (MainCanvas.frameKey == -7) {
                            dialogOpen = false;
                            player.promptCooldown = 50;
                        }
                    }
                    break;
                // At sea, step 12 closes on back only; in port the same step closes by itself.
                case 12:
                    showLeft = false;
                    if (frameCount >= 2 && MainCanvas.frameKey == -7) {
                        dialogOpen = false;
                    }
                    break;
                // Step 13 closes only on −6 and hides the back label.
                case 13:
                    showRight = false;
                    if (frameCount >= 2 && MainCanvas.frameKey == -6) {
                        dialogOpen = false;
                    }
                    break;
                default:
                    break;
            }
            // Portrait 140 + dialogPhase is anchored BOTTOM|LEFT at y 224, so it stands on top of
            // the box, which fills the last 96 rows of the 240×320 screen.
            g.drawImage(sprites.getImage(140 + dialogPhase), 4, 224, 36);
            drawFrame(g, 0, 224, 240, 96);
            g.setColor(0);
            String title = dialogTitle.toString();
            String text = dialogText.toString();
            // Title and text are centred at x 120 with anchor TOP|HCENTER, and a divider line is
            // drawn below them.
            g.drawString(title, 120, 241, 17);
            g.drawString(text, 120, 259, 17);
            g.setColor(12159317);
            g.drawLine(9, 285, 231, 285);
            g.setColor(0);
            if (showLeft) {
                StartScreen.drawLeftKey("确定");
            }
            if (showRight) {
                StartScreen.drawRightKey("返回");
                return;
            }
        } else {
            // In port the key handling depends on the mode under the dialog. dialogStep 12 instead
            // closes after dialogLength + 7 frames and shows no key labels.
            if (dialogStep != 12) {
                switch (mode) {
                    // Mode 20 handles only step 7, the prompt of the port system bar. Confirm
                    // leaves for start-screen state 2, and back re-enters mode 20 with its
                    // counters reset.
                    case 20:
                        if (frameCount >= 2) {
                            switch (dialogStep) {
                                case 7:
                                    if (MainCanvas.frameKey == -6 || MainCanvas.frameKey == -5 || MainCanvas.frameKey == 53) {
                                        dialogOpen = false;
                                        startScreen.setNextState(2);
                                    }
                                    if (MainCanvas.frameKey == -7) {
                                        dialogOpen = false;
                                        setMode(20);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 32:
                        // In mode 32 the dialog text sits on a filled panel.
                        g.setColor(5799564);
                        g.fillRect(9, 242, 222, 69);
                        switch (dialogStep) {
                            // Step 2 is a shortage notice that confirm closes.
                            case 2:
                                if (frameCount > 2 && (MainCanvas.frameKey == -6 || MainCanvas.frameKey == -5 || MainCanvas.frameKey == 53)) {
                                    dialogOpen = false;
                                }
                                showLeft = true;
                                showRight = false;
                                break;
                            case 3:
                                if (frameCount > 2) {
                                    if (MainCanvas.frameKey == -6 || MainCanvas.frameKey == -5 || MainCanvas.frameKey == 53) {
                                        // Step 3 pays for the offered round. The cost is city
                                        // value 0 doubled and divided by 128, so a value of 640
                                        // costs 10. If the balance covers it, the discount is set
                                        // and the city's event entry runs with reason code 6; if
                                        // not, the box turns into the step-2 notice.
                                        int cost = (cityPanel.getValue(cityPanel.current, 0) << 1) / 128;
                                        if (ScriptVm.registers[5] >= cost) {
                                            ScriptVm.registers[5] -= cost;
                                            hasDiscount = true;
                                            dialogOpen = false;
                                            slotValues[0] = 6;
                                            eventScript.enter(1 + cityPanel.current);
                                        } else {
                                            showDialog(messages.get(8), "");
                                            dialogStep = 2;
                                        }
                                    }
                                    if (MainCanvas.frameKey == -7) {
                                        dialogOpen = false;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 41:
                        // Dialogs over mode 41 close by themselves after dialogLength + 7 frames.
                        // With a 4-glyph title and a 6-glyph text that is the 17th frame.
                        if (frameCount >= dialogLength + 3 + 4) {
                            dialogOpen = false;
                            return;
                        }
                        showLeft = false;
                        showRight = false;
                        break;
                    case 57:
                        switch (dialogStep) {
                            // Step 4 confirms buying hireCount units of reserve at 5 each.
                            // Capacity is checked before money, so when both fall short the
                            // capacity notice (step 6) wins. On success showTalk switches to mode
                            // 48 with previousMode 57, so the talk returns to the mode-57 tabs.
                            case 4: {
                                if (frameCount > 2) {
                                    if (MainCanvas.frameKey == -6 || MainCanvas.frameKey == -5 || MainCanvas.frameKey == 53) {
                                        int cost = 5 * hireCount;
                                        if (hireCount <= player.freeCapacity()) {
                                            if (ScriptVm.registers[5] >= cost) {
                                                ScriptVm.registers[5] -= cost;
                                                player.reserve += hireCount;
                                                MainCanvas.playOnce(null);
                                                setMode(57);
                                                showTalk(messages.get(21), focusImage);
                                                dialogOpen = false;
                                            } else {
                                                showDialog(messages.get(8), "");
                                                dialogStep = 5;
                                            }
                                        } else {
                                            showDialog(messages.get(9), "");
                                            dialogStep = 6;
                                        }
                                    }
                                    if (MainCanvas.frameKey == -7) {
                                        dialogOpen = false;
                                    }
                                }
                                break;
                            }
                            // Steps 5 and 6 are the money and capacity notices, closed by confirm.
                            case 5:
                            case 6:
                                if (frameCount > 2 && (MainCanvas.frameKey == -6 || MainCanvas.frameKey == -5 || MainCanvas.frameKey == 53)) {
                                    dialogOpen = false;
                                }
                                showLeft = true;
                                showRight = false;
                                break;
                            default:
                                break;
                        }
                        break;
                    // Dialogs over mode 80, such as the refused-buy notice, close on confirm.
                    case 80:
                        if (frameCount > 2 && (MainCanvas.frameKey == -6 || MainCanvas.frameKey == -5 || MainCanvas.frameKey == 53)) {
                            dialogOpen = false;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                if (frameCount >= dialogLength + 3 + 4) {
                    dialogOpen = false;
                    return;
                }
                showLeft = false;
                showRight = false;
            }
            // Box, divider and key labels are drawn the same way as at sea, without the portrait.
            drawFrame(g, 0, 224, 240, 96);
            g.setColor(0);
            String title = dialogTitle.toString();
            String text = dialogText.toString();
            g.drawString(title, 120, 241, 17);
            g.drawString(text, 120, 259, 17);
            g.setColor(12159317);
            g.drawLine(9, 285, 231, 285);
            g.setColor(0);
            if (showLeft) {
                StartScreen.drawLeftKey("确定");
            }
            if (showRight) {
                StartScreen.drawRightKey("返回");
            }
        }
    }

    /**
     * Draws s four times at one-pixel offsets in a fixed outline colour, then once on top in a
     * fixed fill colour, giving a one-pixel outline. It is used for highlighted menu rows and the
     * at-sea hint.
     */
    private static void drawHighlightText(Graphics g, String s, int x, int y, int anchor) {
        g.setColor(9062144);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(16776192);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Draws a framed panel from three images: 129 for the corners, 130 for the left and right
     * edges and 131 for the top and bottom edges. The inside is filled 4 pixels in from each side,
     * and the edges are tiled inside a clip so the last tile is cut short before the corners. The
     * corners are drawn last. The clip is then reset to the full 240×320 screen, so any clip the
     * caller set is lost.
     */
    public final void drawFrame(Graphics g, int x, int y, int w, int h) {
        sprites.getImage(129);
        int cornerW = sprites.currentImage.getWidth();
        int cornerH = sprites.currentImage.getHeight();
        g.setColor(16048051);
        g.fillRect(x + 4, y + 4, w - 8, h - 8);
        sprites.getImage(130);
        int sideW = sprites.currentImage.getWidth();
        int sideH = sprites.currentImage.getHeight();
        int rowY = y + cornerH;
        // The side loop reads sprites.currentImage, which is still image 130 from the getImage
        // just above. Example: with y 224, h 96 and an 8-pixel corner, the sides are tiled from
        // row 232 up to row 312.
        g.setClip(x, rowY, w, h - cornerH * 2);
        for (; rowY < y + h - cornerH; rowY += sideH) {
            g.drawImage(sprites.currentImage, x, rowY, 20);
            MainCanvas.drawSprite(sprites.currentImage, x + w - sideW, rowY, 2);
        }
        sprites.getImage(131);
        int edgeW = sprites.currentImage.getWidth();
        int edgeH = sprites.currentImage.getHeight();
        int colX = x + cornerW;
        g.setClip(colX, y, w - cornerW * 2, h);
        for (; colX < x + w - cornerW; colX += edgeW) {
            g.drawImage(sprites.currentImage, colX, y, 20);
            MainCanvas.drawSprite(sprites.currentImage, colX, y + h - edgeH, 3);
        }
        g.setClip(0, 0, 240, 320);
        // The corners use image 129 again. It is drawn plain at the top left and through
        // MainCanvas.drawSprite, with 2, 1 and 3 as the last argument, for the other three.
        sprites.getImage(129);
        g.drawImage(sprites.currentImage, x, y, 20);
        MainCanvas.drawSprite(sprites.currentImage, x + w - cornerW, y, 2);
        MainCanvas.drawSprite(sprites.currentImage, x, y + h - cornerH, 1);
        MainCanvas.drawSprite(sprites.currentImage, x + w - cornerW, y + h - cornerH, 3);
    }

    /**
     * Per-frame entry point. It paints the current mode and, for most modes, reads
     * MainCanvas.frameKey and acts on it in the same call. An open dialog is painted last, over
     * everything.
     */
    public final void paint(Graphics g) {
        if (!dialogOpen) {
            modes: switch (this.mode) {
                // Mode 16 serves two screens. At sea (inCity) it runs the calendar, supplies and
                // crew upkeep every frame; in port it is the city's card menu.
                case 16: {
                    if (inCity) {
                        cursor.draw(g);
                        player.draw(g);
                        cursor.drawOverlay(g);
                        drawHud(g);
                        drawWeather(g);
                        // A day passes every 50 at-sea frames with no dialog open, because paint
                        // skips this body while one is.
                        dayTick++;
                        if (dayTick == 50) {
                            dayTick = 0;
                            // City growth: each city whose value 2 is at least 10000 moves 10000
                            // out of it into 100 of value 1 and 50 of value 0, one step per day.
                            // The writes go to shopState[i * 3 .. i * 3 + 2], while the tests read
                            // getValue(i, 0..2). Example: 25000 becomes 15000 and then 5000 over
                            // two days. Values 0 and 1 are capped at 9999.
                            for (int i = 0; i < cityPanel.shopCount; i++) {
                                if (cityPanel.getValue(i, 2) >= 10000) {
                                    cityPanel.shopState[i * 3 + 1] += 100;
                                    cityPanel.shopState[i * 3] += 50;
                                    cityPanel.shopState[i * 3 + 2] -= 10000;
                                }
                                if (cityPanel.getValue(i, 0) > 9999) {
                                    cityPanel.shopState[i * 3] = 9999;
                                }
                                if (cityPanel.getValue(i, 1) > 9999) {
                                    cityPanel.shopState[i * 3 + 1] = 9999;
                                }
                            }
                            ScriptVm.registers[2]++;
                            int ration;
                            // The daily ration is boatDmgCur[0] / 20 with a minimum of 1, and it
                            // is doubled in weather 2 and 3. Example: 65 gives 3 a day, or 6 in
                            // weather 2 or 3. reserve is never left below 0.
                            if ((ration = player.boatDmgCur[0] / 20) < 1) {
                                ration = 1;
                            }
                            if (weather < 2) {
                                player.reserve -= ration;
                            } else {
                                player.reserve -= ration << 1;
                            }
                            if (player.reserve <= 0) {
                                player.reserve = 0;
                            }
                            // Warns each day once reserve is at or below two rations; with a
                            // ration of 3 that means 6 or less. While the dialog is open this body
                            // does not run.
                            if (player.reserve <= ration << 1) {
                                dialogStep = 10;
                                showDialog("食水快耗尽了！", "找港口补给吧。");
                                dialogPhase = 2;
                            }
                            // Month end. registers[2] counts from 0, so in month 2 the day
                            // reaching 28 starts month 3.
                            if (ScriptVm.registers[2] >= daysPerMonth[ScriptVm.registers[1] - 1]) {
                                ScriptVm.registers[2] = 0;
                                ScriptVm.registers[1]++;
                                // Each month every city's ratio moves 3 toward 100 and stops
                                // there: 112 becomes 109, and 98 becomes 100.
                                for (int i = 0; i < cityPanel.shopCount; i++) {
                                    if (cityPanel.ratios[i] >= 100) {
                                        cityPanel.ratios[i] -= 3;
                                        if (cityPanel.ratios[i] < 100) {
                                            cityPanel.ratios[i] = 100;
                                        }
                                    } else {
                                        cityPanel.ratios[i] += 3;
                                        if (cityPanel.ratios[i] > 100) {
                                            cityPanel.ratios[i] = 100;
                                        }
                                    }
                                }
                                // Monthly wages are 5 per unit of boatDmgCur[0], and registers[6]
                                // grows by 1 % rounded down, so amounts under 100 earn nothing. If
                                // the balance cannot cover the wages it is set to 0. Example: 40
                                // units cost 200, and 12345 in registers[6] earns 123.
                                int wages = player.boatDmgCur[0] * 5;
                                int interest = ScriptVm.registers[6] / 100;
                                ScriptVm.registers[6] += interest;
                                ScriptVm.registers[5] -= wages;
                                // dialogStep 12 makes this an at-sea notice closed by the back
                                // key. When interest was paid, the title is replaced by the
                                // interest line.
                                dialogStep = 12;
                                showDialog("", "支付工资" + wages + "两");
                                if (interest > 0) {
                                    setDialogTitle("收到" + formatMoney(interest) + "两息钱");
                                }
                                if (ScriptVm.registers[5] < 0) {
                                    setDialogText("没钱支付工资");
                                    ScriptVm.registers[5] = 0;
                                }
                                // Month 13 wraps to 1 and adds one to both registers[0] and
                                // registers[4].
                                if (ScriptVm.registers[1] == 13) {
                                    ScriptVm.registers[1] = 1;
                                    ScriptVm.registers[0]++;
                                    ScriptVm.registers[4]++;
                                }
                            }
                        }
                        // While reserve is empty, hungerTick counts frames. Past 50 of them,
                        // boatDmgCur[0] loses a twentieth of its maximum, so a maximum of 100
                        // loses 5 each time. At 0, start-screen effect 2 plays; otherwise a notice
                        // appears only when the remaining count is even.
                        if (player.reserve <= 0) {
                            hungerTick++;
                            player.reserve = 0;
                        }
                        if (hungerTick > 50) {
                            player.boatDmgCur[0] -= player.boatDmgMax[0] / 20;
                            hungerTick = 0;
                            if (player.boatDmgCur[0] <= 0) {
                                player.boatDmgCur[0] = 0;
                                startScreen.effects.play(2, false, false);
                            } else if ((player.boatDmgCur[0] & 1) == 0) {
                                dialogStep = 11;
                                showDialog("由于疲劳过度，", "有水手过世了。");
                                dialogPhase = 2;
                            }
                        }
                        // Hint text drawn over the sea view at the bottom centre.
                        drawHighlightText(g, "右键补给", 120, 297, 17);
                        break;
                    }
                    // Port card menu. The ShopScreen input is handled inline, and it reaches this
                    // screen's state through shop.game.
                    drawBackground(g);
                    cityPanel.drawAnimation(focusCity, 115);
                    ShopScreen shop = cityPanel;
                    // For the first two frames only the cards are drawn and no key is read.
                    if (shop.game.frameCount < 2) {
                        shop.game.frameCount++;
                        shop.drawSlots(g);
                    } else {
                        switch (MainCanvas.frameKey) {
                            // Back plays start-screen effect 8 and stays on the menu.
                            case -7:
                                shop.game.startScreen.effects.play(8, false, false);
                                shop.drawSlots(g);
                                break;
                            case -6:
                            case -5:
                            case 53: {
                                // Confirm opens the card under elemIndex, and getShopIcon gives its
                                // kind. The cursor is saved into shop.scroll and reset to 0.
                                // setMode(16) restores it from scroll on the way back.
                                int index = shop.cursorIndex;
                                int card = shop.getShopIcon(index);
                                cards: {
                                    // Cards 3, 4, 5, 6 and 8 store the card in shop.cursor, set
                                    // focusCity and focusImage from the slot, and switch to modes
                                    // 35, 33, 34, 36 and 37. Cards 5 and 8 then open a talk, which
                                    // moves to mode 48 and comes back to that mode. Any other
                                    // value only saves the cursor below.
                                    switch (card) {
                                        // Card 1 runs the city's event entry at once with reason
                                        // code 5. The slot values are recorded only if that run
                                        // switched the mode to 38.
                                        case 1:
                                            shop.game.slotValues[0] = 5;
                                            shop.game.eventScript.enter(1 + shop.current);
                                            shop.game.eventScript.run();
                                            if (shop.game.mode == 38) {
                                                shop.cursor = card;
                                                shop.game.focusCity = shop.getSlotValue(index);
                                                shop.game.focusImage = shop.getLevelValue(index);
                                            }
                                            break cards;
                                        // Card 2 opens mode 32, clears the discount and runs the
                                        // event entry with reason code 8. The talk appears only if
                                        // the script finished in that same run.
                                        case 2:
                                            shop.cursor = card;
                                            shop.game.focusCity = shop.getSlotValue(index);
                                            shop.game.focusImage = shop.getLevelValue(index);
                                            shop.game.setMode(32);
                                            shop.game.hasDiscount = false;
                                            shop.game.slotValues[0] = 8;
                                            shop.game.eventScript.enter(1 + shop.game.cityPanel.current);
                                            shop.game.eventScript.run();
                                            if (shop.game.eventScript.finished) {
                                                shop.game.showTalk("喝点什么么？", 14);
                                            }
                                            break;
                                        case 3:
                                            shop.cursor = card;
                                            shop.game.focusCity = shop.getSlotValue(index);
                                            shop.game.focusImage = shop.getLevelValue(index);
                                            shop.game.setMode(35);
                                            break;
                                        case 4:
                                            shop.cursor = card;
                                            shop.game.focusCity = shop.getSlotValue(index);
                                            shop.game.focusImage = shop.getLevelValue(index);
                                            shop.game.setMode(33);
                                            break;
                                        case 5:
                                            shop.cursor = card;
                                            shop.game.focusCity = shop.getSlotValue(index);
                                            shop.game.focusImage = shop.getLevelValue(index);
                                            shop.game.setMode(34);
                                            shop.game.showTalk("我们价格很公道。", 16);
                                            break;
                                        case 6:
                                            shop.cursor = card;
                                            shop.game.focusCity = shop.getSlotValue(index);
                                            shop.game.focusImage = shop.getLevelValue(index);
                                            shop.game.setMode(36);
                                            break;
                                        case 8:
                                            shop.cursor = card;
                                            shop.game.focusCity = shop.getSlotValue(index);
                                            shop.game.focusImage = shop.getLevelValue(index);
                                            shop.game.setMode(37);
                                            shop.game.showTalk("要出海么？可得仔细准备好哦。", 12);
                                            break;
                                        // Card 9 opens the port system bar (mode 20) and stores
                                        // the city index, not the card, in shop.cursor.
                                        case 9:
                                            shop.cursor = shop.current;
                                            shop.game.focusCity = shop.getSlotValue(index);
                                            shop.game.focusImage = shop.getLevelValue(index);
                                            shop.game.setMode(20);
                                            break;
                                        // Card 10 opens mode 81 and runs the event entry with
                                        // reason code 7, with slotValues[1] set to city value 0.
                                        case 10:
                                            shop.cursor = card;
                                            shop.game.focusCity = shop.getSlotValue(index);
                                            shop.game.focusImage = shop.getLevelValue(index);
                                            shop.game.setMode(81);
                                            shop.game.slotValues[0] = 7;
                                            shop.game.slotValues[1] = shop.getValue(shop.current, 0);
                                            shop.game.eventScript.enter(1 + shop.current);
                                            shop.game.eventScript.run();
                                            break;
                                        // Card 22 opens the port info tabs (mode 55) and, like
                                        // card 9, stores the city index in shop.cursor.
                                        case 22:
                                            shop.cursor = shop.current;
                                            shop.game.focusCity = shop.getSlotValue(index);
                                            shop.game.focusImage = shop.getLevelValue(index);
                                            shop.game.setMode(55);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                shop.scroll = shop.cursorIndex;
                                shop.cursorIndex = 0;
                                break;
                            }
                            // Right moves the cursor on, and moves it back if it reaches 8 or
                            // lands on an icon of 0. The cursor therefore stops on the last filled
                            // position before the first empty one.
                            case -4:
                            case 54:
                                MainCanvas.playOnce(shop.game.startScreen.soundBack);
                                shop.cursorIndex++;
                                if (shop.game.mode == 16) {
                                    if (shop.cursorIndex < 8 && shop.getShopIcon(shop.cursorIndex) != 0) {
                                        shop.drawSlots(g);
                                        break;
                                    }
                                    shop.cursorIndex--;
                                    shop.drawSlots(g);
                                    break;
                                }
                                if (shop.cursorIndex < 8 && shop.getSlotIcon(shop.cursorIndex) != 0) {
                                    shop.drawSlots(g);
                                    break;
                                }
                                shop.cursorIndex--;
                                shop.drawSlots(g);
                                break;
                            case -3:
                            case 52:
                                MainCanvas.playOnce(shop.game.startScreen.soundBack);
                                shop.cursorIndex--;
                                if (shop.cursorIndex < 0) {
                                    shop.cursorIndex = 0;
                                }
                                shop.drawSlots(g);
                                break;
                            default:
                                shop.drawSlots(g);
                                break;
                        }
                    }
                    drawPlayerStats(g);
                    // Label drawn at the bottom-right corner (anchor BOTTOM|RIGHT) in red with a
                    // white outline.
                    drawOutlinedText(g, "充值", 240, 315, 16711680, 16777215, 40);
                    break;
                }
                // Ending screen. Back hands control to start-screen state 2 at any time. Black
                // bars grow 8 rows a frame from top and bottom until each is 64 rows, and then the
                // caption types out between them.
                case 19: {
                    if (MainCanvas.frameKey == -7) {
                        startScreen.setNextState(2);
                    }
                    frameCount++;
                    cursor.draw(g);
                    player.draw(g);
                    drawWeather(g);
                    g.setColor(0);
                    // Example: frame 3 draws 24-row bars; from frame 8 on they stay at 64 rows.
                    if (frameCount << 3 < 64) {
                        g.setColor(0);
                        g.fillRect(0, 0, 240, frameCount << 3);
                        g.fillRect(0, 320 - (frameCount << 3), 240, frameCount << 3);
                    } else {
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 64);
                        g.fillRect(0, 256, 240, 64);
                        drawTypewriterText(g, endingText, 2, 84, 16777215, true, 4);
                    }
                    StartScreen.drawRightButton("结束", 16503595, 3887717);
                    break;
                }
                // At sea, mode 20 is the slide-up command bar over the sea view; in port it is the
                // four-tab system bar.
                case 20:
                    if (inCity) {
                        cursor.draw(g);
                        player.draw(g);
                        cursor.drawOverlay(g);
                        drawHud(g);
                        drawSeaCommandBar(g);
                        break;
                    }
                    drawBackground(g);
                    cityPanel.drawAnimation(focusCity, 115);
                    drawPlayerStats(g);
                    drawQuadTabBar(g);
                    break;
                case 22:
                    drawBackground(g);
                    cityPanel.drawAnimation(focusCity, 115);
                    break;
                case 23:
                    drawBackground(g);
                    break;
                // Scene dialogue opened by startScene. Back skips the rest of the scene once the
                // visible text is complete. Confirm pages two rows at a time, and past the last
                // row it moves to the next line of the scene or ends the scene.
                case 24: {
                    int key = MainCanvas.frameKey;
                    switch (key) {
                        case -7:
                            if (textComplete) {
                                closeOverlay();
                                // For scene 3, when readPacked(36228, 1) is 0, closing also holds
                                // the ship and calls player.retreat.
                                if (sceneIndex == 3 && MainCanvas.readPacked(36228, 1) == 0) {
                                    player.promptCooldown = 50;
                                    player.retreat();
                                }
                            }
                            break;
                        case -6:
                        case -5:
                        case 53:
                            if (textComplete) {
                                textScroll += 2;
                                revealedChars = 0;
                                if (textScroll >= lineLengths[0]) {
                                    // The next line is entry sceneLineStart[sceneIndex] +
                                    // lineIndex. With a start of 10 and a count of 3, the scene
                                    // shows entries 10, 11 and 12 and then closes through
                                    // closeOverlay.
                                    lineIndex++;
                                    textComplete = false;
                                    if (lineIndex < sceneLineCounts[sceneIndex]) {
                                        speakerId = speakerIds[sceneLineStart[sceneIndex] + lineIndex];
                                        speakerSide = speakerSides[sceneLineStart[sceneIndex] + lineIndex];
                                        currentText = null;
                                        lineLengths = null;
                                        currentText = characterNames.get(speakerId) + "：" + dialogueTexts.get(sceneLineStart[sceneIndex] + lineIndex);
                                        lineLengths = ItemNames.layout(currentText, 100, 7);
                                        textScroll = 0;
                                    } else {
                                        closeOverlay();
                                        // Ending the scene by confirm applies the same scene-3
                                        // rule as the back key.
                                        if (sceneIndex == 3 && MainCanvas.readPacked(36228, 1) == 0) {
                                            player.promptCooldown = 50;
                                            player.retreat();
                                        }
                                    }
                                    textComplete = false;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // After the first frame only the half of the screen that holds the speaker is
                    // repainted: side 0 clips to the lower half, any other side to the upper half.
                    if (!modeChanged) {
                        if (speakerSide == 0) {
                            g.setClip(0, 160, 240, 320);
                        } else {
                            g.setClip(0, 0, 240, 160);
                        }
                    } else {
                        modeChanged = false;
                    }
                    if (inCity) {
                        cursor.draw(g);
                        player.draw(g);
                        drawWeather(g);
                    } else {
                        drawBackground(g);
                        cityPanel.drawAnimation(focusCity, 115);
                    }
                    int portraitX;
                    int textX;
                    int portraitY;
                    int textY;
                    // Side 0 puts the portrait at the lower left with the text beside it. Other
                    // sides put the portrait at the upper right with the text on the left.
                    if (speakerSide == 0) {
                        portraitX = 40;
                        textX = 70;
                        portraitY = 272;
                        textY = 252;
                    } else {
                        portraitX = 200;
                        textX = 35;
                        portraitY = 48;
                        textY = 28;
                    }
                    // A negative speaker id draws no portrait.
                    if (speakerId >= 0) {
                        g.drawImage(sprites.getImage(140 + portraitIds[speakerId]), portraitX, portraitY, 3);
                    }
                    drawTypewriterText(g, currentText, textX, textY, 16777215, true, 2);
                    g.setClip(0, 0, 240, 320);
                    break;
                }
                case 32:
                    drawBackground(g);
                    cityPanel.drawAnimation(focusCity, 115);
                    cityPanel.drawSlots(g);
                    g.drawImage(sprites.getImage(140 + focusImage), 200, 48, 3);
                    // In mode 32, eventScript is stepped once per frame while the screen is shown.
                    eventScript.run();
                    break;
                case 33:
                    drawBackground(g);
                    cityPanel.drawAnimation(focusCity, 115);
                    g.drawImage(sprites.getImage(140 + focusImage), 200, 48, 3);
                    cityPanel.drawSlots(g);
                    break;
                case 34:
                    drawBackground(g);
                    cityPanel.drawAnimation(focusCity, 115);
                    g.drawImage(sprites.getImage(140 + focusImage), 200, 48, 3);
                    cityPanel.drawSlots(g);
                    break;
                case 35:
                case 36:
                case 38:
                case 81:
                    drawBackground(g);
                    cityPanel.drawAnimation(focusCity, 115);
                    cityPanel.drawSlots(g);
                    g.drawImage(sprites.getImage(140 + focusImage), 200, 48, 3);
                    break;
                case 37:
                    drawBackground(g);
                    cityPanel.drawAnimation(focusCity, 115);
                    g.drawImage(sprites.getImage(140 + focusImage), 200, 48, 3);
                    cityPanel.drawSlots(g);
                    break;
                // Mode 39 draws the buy list of the port's stock (true), and mode 40 draws the
                // sell list built from itemList (false).
                case 39:
                    drawBackground(g);
                    cityPanel.drawItemList(g, true);
                    break;
                case 40:
                    drawBackground(g);
                    cityPanel.drawItemList(g, false);
                    break;
                case 41:
                    drawQuantityInput(g);
                    break;
                // Talk text from showTalk. When the previous frame's drawTypewriterText marked the
                // visible rows complete, the talk ends and the screen it came from returns. Back
                // ends it at once, and confirm pages two rows and ends it after the last row.
                // Returning to the port menu refreshes focusCity from getKind.
                case 48: {
                    if (textComplete) {
                        if (previousMode == 16) {
                            focusCity = cityPanel.getKind();
                        }
                        setMode(previousMode);
                        return;
                    }
                    if (frameCount < 2) {
                        frameCount++;
                    } else {
                        switch (MainCanvas.frameKey) {
                            case -7:
                                if (previousMode == 16) {
                                    focusCity = cityPanel.getKind();
                                }
                                setMode(previousMode);
                                break;
                            case -6:
                            case -5:
                            case 53:
                                textScroll += 2;
                                revealedChars = 0;
                                if (textScroll >= lineLengths[0]) {
                                    if (previousMode == 16) {
                                        focusCity = cityPanel.getKind();
                                    }
                                    setMode(previousMode);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    drawBackground(g);
                    cityPanel.drawAnimation(focusCity, 115);
                    drawTypewriterText(g, currentText, 35, 28, 16777215, true, 2);
                    g.drawImage(sprites.getImage(140 + portraitIndex), 200, 48, 3);
                    break;
                }
                case 50:
                    drawCharacterInfo(g);
                    break;
                case 51:
                    drawShipInfo(g);
                    break;
                case 52:
                    drawCityStats(g);
                    break;
                case 53:
                    drawRumorList(g);
                    break;
                case 54:
                    drawCardBrowser(g);
                    break;
                case 55:
                    drawBackground(g);
                    cityPanel.drawAnimation(focusCity, 115);
                    drawPlayerStats(g);
                    drawSextTabBar(g);
                    break;
                // Rumor detail opened from mode 53. Back restores the port-menu row from scroll
                // and returns to the list, which setMode(53) rebuilds from findTimers.
                case 56: {
                    switch (MainCanvas.frameKey) {
                        case -7:
                            cityPanel.cursorIndex = cityPanel.scroll;
                            setMode(previousMode);
                            break;
                        default:
                            break;
                    }
                    g.drawImage(sprites.getImage(124), 0, 0, 20);
                    g.drawImage(sprites.getImage(128), 120, 14, 17);
                    // The header is the find name followed by a fixed suffix, and the body comes
                    // from the same scene slot that setMode(56) laid out.
                    drawOutlinedText(g, discoveryNames.get(newsIndex) + "传闻", 120, 14, 16763227, 3886181, 17);
                    drawTypewriterText(g, dialogueTexts.get(sceneLineStart[68 + newsIndex]), 27, 109, 14221039, false, 5);
                    StartScreen.drawRightButton("返回", 16503595, 3887717);
                    break;
                }
                case 57:
                    drawBackground(g);
                    cityPanel.drawAnimation(focusCity, 115);
                    g.drawImage(sprites.getImage(140 + focusImage), 200, 48, 3);
                    drawQuintTabBar(g);
                    break;
                // Mode 64 hands the frame to the BattleField: its input first, then its HUD, then
                // its tick.
                case 64:
                    player.onInput();
                    player.drawHud(g);
                    player.tick();
                    break;
                // Caption from showCaption. The ellipse radius grows 4 per frame until frame 13
                // (radius 52), and then the text appears one glyph per frame. The whole text stays
                // for 4 more frames, then the ellipse shrinks 4 per frame. At radius 0,
                // closeOverlay returns to mode 16 and runs the event script.
                case 65: {
                    drawBackground(g);
                    cityPanel.drawAnimation(focusCity, 115);
                    int radius;
                    if (16 * frameCount <= 200) {
                        frameCount++;
                        radius = 4 * frameCount;
                    } else if (revealedChars >= currentText.length() + 4) {
                        fadeCount++;
                        // fadeCount counts the shrink frames, so the radius is 4 × (13 −
                        // fadeCount) and reaches 0 after 13 of them.
                        if ((radius = 4 * (frameCount - fadeCount)) <= 0) {
                            closeOverlay();
                        }
                    } else {
                        radius = 4 * frameCount;
                    }
                    g.setColor(15850672);
                    g.fillArc(120 - radius * 2, 160 - radius, radius * 4, radius * 2, 0, 360);
                    g.setColor(12159317);
                    g.drawArc(120 - radius * 2, 160 - radius, radius * 4, radius * 2, 0, 360);
                    if (16 * frameCount >= 200) {
                        // The text is centred by treating every glyph as charWidth wide: 8 glyphs
                        // at 12 pixels start at x 72. While the ellipse shrinks, revealedChars is
                        // past length + 4, so no text is drawn.
                        int textX = 240 - currentText.length() * charWidth >> 1;
                        g.setColor(12159317);
                        if (revealedChars <= currentText.length()) {
                            if (revealedChars != 0 && currentText != "") {
                                g.drawSubstring(currentText, 0, revealedChars, textX, 151, 20);
                            }
                        } else if (revealedChars <= currentText.length() + 4) {
                            g.drawString(currentText, textX, 151, 20);
                        }
                        revealedChars++;
                    }
                    break;
                }
                case 66:
                    drawTextPages(g);
                    break;
                // Overview map. Direction keys are taken from MainCanvas.keyPressed whenever it
                // holds one of them, so they act while it reports them; other keys come from
                // frameKey. Back returns to mode 20.
                case 67: {
                    int key = MainCanvas.frameKey;
                    switch (MainCanvas.keyPressed) {
                        case -4:
                        case -3:
                        case -2:
                        case -1:
                        case 50:
                        case 52:
                        case 54:
                        case 56:
                            key = MainCanvas.keyPressed;
                            break;
                        default:
                            break;
                    }
                    switch (key) {
                        case -7:
                            setMode(20);
                            sprites.clearCache();
                            return;
                        case -4:
                        case 54:
                            mapScrollX += 8;
                            if (mapScrollX >= 508) {
                                mapScrollX = 508;
                            }
                            break;
                        case -3:
                        case 52:
                            mapScrollX -= 8;
                            if (mapScrollX < 0) {
                                mapScrollX = 0;
                            }
                            break;
                        case -2:
                        case 56:
                            mapScrollY += 8;
                            if (mapScrollY >= 444) {
                                mapScrollY = 444;
                            }
                            break;
                        case -1:
                        case 50:
                            mapScrollY -= 8;
                            if (mapScrollY < 0) {
                                mapScrollY = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    MainCanvas.fillScreen(0);
                    g.drawImage(sprites.getImage(216), 0, 0, 20);
                    // Ship marker: the tile position × 16 plus boatPixel >> 5, scaled from a 256 ×
                    // 224 field to 240 × 320. Example: mapX 10 and boatPixelX 320 give 170, which
                    // is drawn at x 159.
                    int shipX = ((player.mapX << 4) + (player.boatPixelX[0] >> 5)) * 240 / 256;
                    int shipY = ((player.mapY << 4) + (player.boatPixelY[0] >> 5)) * 320 / 224;
                    g.drawImage(sprites.getImage(133), shipX, shipY, 3);
                    // The crosshair uses half the scroll value with the same scaling, so
                    // mapScrollX 508 lands at x 238.
                    int markX = (mapScrollX >> 1) * 240 / 256;
                    int markY = (mapScrollY >> 1) * 320 / 224;
                    g.setColor(16711680);
                    g.drawLine(markX - 3, markY, markX + 3, markY);
                    g.drawLine(markX, markY - 3, markX, markY + 3);
                    // The current scroll values are printed at the top centre.
                    drawOutlinedText(g, "" + mapScrollX + "," + mapScrollY, 120, 4, 16777215, 0, 17);
                    StartScreen.drawLeftButton("", 16503595, 3887717);
                    StartScreen.drawRightButton("返回", 16503595, 3887717);
                    break;
                }
                // Modes 68 and 69 are the at-sea info and system menus, drawn over the sea view
                // without the ship.
                case 68:
                    cursor.draw(g);
                    cursor.drawOverlay(g);
                    drawHud(g);
                    drawSeaInfoMenu(g);
                    StartScreen.drawLeftButton("", 16503595, 3887717);
                    StartScreen.drawRightButton("返回", 16503595, 3887717);
                    break;
                case 69:
                    cursor.draw(g);
                    cursor.drawOverlay(g);
                    drawHud(g);
                    drawSeaSystemMenu(g);
                    StartScreen.drawLeftButton("", 16503595, 3887717);
                    StartScreen.drawRightButton("返回", 16503595, 3887717);
                    break;
                case 72:
                    drawChoiceMenu(g);
                    break;
                // Find banner opened by discover(). It slides in from the right over 8 frames,
                // holds until frame 24, slides out to the left by frame 32 and then returns to
                // mode 16. Example: frame 4 gives an offset of 60, and frame 28 gives −60.
                case 73: {
                    frameCount++;
                    int offset;
                    if (frameCount < 8) {
                        offset = (8 - frameCount) * 120 / 8;
                    } else if (frameCount < 24) {
                        offset = 0;
                    } else {
                        if (frameCount >= 32) {
                            setMode(16);
                            break;
                        }
                        offset = -(frameCount - 8 - 16) * 120 / 8;
                    }
                    cursor.draw(g);
                    cursor.drawOverlay(g);
                    drawHud(g);
                    drawWeather(g);
                    // The picture is image 105 + findStates for the find in player.parkIndex,
                    // which is also the name shown.
                    int image = 105 + BattleField.findStates[player.parkIndex];
                    int boxX = offset + 30;
                    drawFrame(g, boxX, 80, 180, 120);
                    g.setColor(12159317);
                    g.drawLine(boxX + 9, 129, boxX + 180 - 9, 129);
                    g.setColor(0);
                    g.drawString("发现" + discoveryNames.get(player.parkIndex) + "！", offset + 120, 96, 17);
                    g.drawImage(sprites.getImage(image), offset + 120, 159, 3);
                    break;
                }
                // Trade quantity panel for a buy (previousMode 39) or a sell (previousMode 40);
                // shop.frame holds the quantity. Left and right are read from keyPressed when it
                // holds one of them.
                case 80: {
                    ShopScreen shop = cityPanel;
                    shop.game.frameCount++;
                    int key = MainCanvas.frameKey;
                    switch (MainCanvas.keyPressed) {
                        case -4:
                        case -3:
                        case 52:
                        case 54:
                            key = MainCanvas.keyPressed;
                            break;
                        default:
                            break;
                    }
                    switch (key) {
                        case -7:
                            shop.game.setMode(shop.game.previousMode);
                            break modes;
                        // Only −6 and −5 confirm here. A buy takes goods from the port stock at
                        // the buy price. A sell maps the selected list row through itemList to a
                        // cargo slot and then to that slot's goods id.
                        case -6:
                        case -5: {
                            int goodsId;
                            int price;
                            if (shop.game.previousMode == 39) {
                                goodsId = shop.getStockItem(shop.selected);
                                price = shop.game.cityPanel.getPrice(goodsId, true);
                            } else {
                                goodsId = shop.game.player.slotIds[shop.game.itemList.charAt(shop.selected)];
                                price = shop.game.cityPanel.getPrice(goodsId, false);
                            }
                            // Only a quantity above 0 trades. A buy charges quantity × price and
                            // raises the city ratio by 1, up to 130; if addSlotAmount returns
                            // false nothing is charged and a notice opens. A sell pays quantity ×
                            // price, runs the event entry with reason code 1 and lowers the ratio
                            // by 1, down to 70. The break to the end of paint skips drawing the
                            // panel on that frame.
                            if (shop.game.frameCount > 2) {
                                if (shop.frame != 0) {
                                    if (shop.game.previousMode == 39) {
                                        if (shop.game.player.addSlotAmount(goodsId, shop.frame)) {
                                            ScriptVm.registers[5] -= shop.frame * price;
                                            shop.ratios[shop.current]++;
                                            MainCanvas.playOnce(null);
                                            if (shop.frame != 0) {
                                                if (shop.ratios[shop.current] > 130) {
                                                    shop.ratios[shop.current] = 130;
                                                }
                                                shop.game.setMode(shop.game.previousMode);
                                                break modes;
                                            }
                                            break;
                                        }
                                        shop.game.showDialog("只能装四种货物", "");
                                        break;
                                    }
                                    shop.game.player.removeSlotAmount(goodsId, shop.frame);
                                    ScriptVm.registers[5] += shop.frame * price;
                                    if (shop.frame != 0) {
                                        MainCanvas.playOnce(null);
                                        shop.game.slotValues[0] = 1;
                                        shop.game.eventScript.enter(1 + shop.current);
                                        shop.ratios[shop.current]--;
                                        if (shop.ratios[shop.current] < 70) {
                                            shop.ratios[shop.current] = 70;
                                        }
                                    }
                                    shop.game.setMode(shop.game.previousMode);
                                }
                                break modes;
                            }
                            break;
                        }
                        case -4:
                        case 54: {
                            // A step up is undone if a buy would cost more than the balance or
                            // need more than the free capacity, or if a sell would exceed the
                            // amount held. A step that stands sets rightIcon to 4 to flash the
                            // arrow.
                            shop.frame++;
                            if (shop.game.previousMode == 39) {
                                int goodsId = shop.getStockItem(shop.selected);
                                int price = shop.game.cityPanel.getPrice(goodsId, true);
                                if (shop.frame * price > ScriptVm.registers[5]) {
                                    shop.frame--;
                                    break;
                                }
                                if (shop.frame > shop.game.player.freeCapacity()) {
                                    shop.frame--;
                                    break;
                                }
                                shop.rightIcon = 4;
                                break;
                            }
                            short goodsId = shop.game.player.slotIds[shop.game.itemList.charAt(shop.selected)];
                            if (shop.frame > shop.game.player.getSlotCount(goodsId)) {
                                shop.frame--;
                                break;
                            }
                            shop.rightIcon = 4;
                            break;
                        }
                        case -3:
                        case 52:
                            // The quantity never goes below 0, and a step down flashes the left
                            // arrow.
                            shop.frame--;
                            if (shop.frame < 0) {
                                shop.frame = 0;
                                break;
                            }
                            shop.leftIcon = 4;
                            break;
                        // Key 50 jumps to the largest quantity. For a buy that is the balance
                        // divided by the price, capped at the free capacity: a balance of 1000 at
                        // price 30 gives 33, and 20 free slots cut it to 20. For a sell it is
                        // everything held. A price of 0 would throw ArithmeticException here.
                        case 50: {
                            if (shop.game.previousMode == 39) {
                                int goodsId = shop.getStockItem(shop.selected);
                                int price = shop.game.cityPanel.getPrice(goodsId, true);
                                shop.frame = ScriptVm.registers[5] / price;
                                if (shop.frame > shop.game.player.freeCapacity()) {
                                    shop.frame = shop.game.player.freeCapacity();
                                }
                                break;
                            }
                            short goodsId = shop.game.player.slotIds[shop.game.itemList.charAt(shop.selected)];
                            shop.frame = shop.game.player.getSlotCount(goodsId);
                            break;
                        }
                        default:
                            break;
                    }
                    // Goods and price are looked up again so the panel shows the values left by
                    // this frame's keys.
                    int goodsId;
                    int price;
                    if (shop.game.previousMode == 39) {
                        goodsId = shop.getStockItem(shop.selected);
                        price = shop.getPrice(goodsId, true);
                    } else {
                        goodsId = shop.game.player.slotIds[shop.game.itemList.charAt(shop.selected)];
                        price = shop.getPrice(goodsId, false);
                    }
                    shop.game.drawFrame(g, 0, 174, 240, 146);
                    g.setColor(0);
                    g.drawString(shop.names.get(goodsId), 15, 188, 20);
                    g.drawString("价格" + price + "  " + shop.ratios[shop.current] + "%", 15 + charWidth * 3 + 5, 188, 20);
                    // Arrow flash: while leftIcon or rightIcon counts down from 4, odd counts
                    // shift that arrow 2 pixels outward, giving two blinks over four frames.
                    int shiftLeft = 0;
                    if (shop.leftIcon > 0) {
                        if ((shop.leftIcon & 1) == 1) {
                            shiftLeft = 2;
                        }
                        shop.leftIcon--;
                    }
                    g.drawImage(shop.game.sprites.getImage(123), 16 - shiftLeft, 208, 20);
                    int shiftRight = 0;
                    if (shop.rightIcon > 0) {
                        if ((shop.rightIcon & 1) == 1) {
                            shiftRight = 2;
                        }
                        shop.rightIcon--;
                    }
                    MainCanvas.drawMirrored(shop.game.sprites.getImage(123), shiftRight + 224, 208, 24);
                    g.drawString(shop.frame + "", 120, 208, 17);
                    if (shop.game.previousMode == 39) {
                        g.drawString("花费" + formatMoney(shop.frame * price), 15, 228, 20);
                    } else {
                        g.drawString("收入" + formatMoney(shop.frame * price), 15, 228, 20);
                    }
                    g.drawString("资产" + formatMoney(ScriptVm.registers[5]), 125, 228, 20);
                    // The load line shows the result of the trade: used plus quantity for a buy,
                    // used minus quantity for a sell.
                    if (shop.game.previousMode == 39) {
                        g.drawString("载重 " + (shop.game.player.capacity - shop.game.player.freeCapacity() + shop.frame) + "/" + shop.game.player.capacity, 15, 246, 20);
                    } else {
                        g.drawString("载重 " + (shop.game.player.capacity - shop.game.player.freeCapacity() - shop.frame) + "/" + shop.game.player.capacity, 15, 246, 20);
                    }
                    g.drawString("按2全部交易", 120, 266, 17);
                    StartScreen.drawLeftButton("确定", 16503595, 3887717);
                    StartScreen.drawRightButton("返回", 16503595, 3887717);
                    break;
                }
                case 82:
                    drawUpgradeMenu(g);
                    break;
                case 84:
                    drawDiscoveryReport(g);
                    break;
                case 85:
                    cityPanel.drawUpgrade(g);
                    break;
                case 86:
                    cityPanel.drawInvest(g);
                    break;
                case 87:
                case 88:
                    cityPanel.drawBank(g);
                    break;
                case 89:
                    drawShipyardMenu(g);
                    break;
                // Ship purchase confirmation for row shop.flag. Rows 0, 1 and 2 cost 30000, 100000
                // and 300000, and any other row costs 0.
                case 96: {
                    ShopScreen shop = cityPanel;
                    shop.game.frameCount++;
                    int choice = shop.flag;
                    int listPrice = 0;
                    switch (choice) {
                        case 0:
                            listPrice = 30000;
                            break;
                        case 1:
                            listPrice = 100000;
                            break;
                        case 2:
                            listPrice = 300000;
                            break;
                        default:
                            break;
                    }
                    int cost = listPrice;
                    if (shop.game.frameCount > 2) {
                        int key = MainCanvas.frameKey;
                        switch (MainCanvas.keyPressed) {
                            case -4:
                            case -3:
                            case 52:
                            case 54:
                                key = MainCanvas.keyPressed;
                                break;
                            default:
                                break;
                        }
                        switch (key) {
                            case -7:
                                shop.game.setMode(89);
                                shop.game.frameCount = 0;
                                break modes;
                            case -6:
                            case -5:
                            case 53:
                                if (ScriptVm.registers[5] >= cost) {
                                    // Rows above 0 are refused while MainCanvas.readPacked(36228,
                                    // 10) returns 0; start-screen effect 10 plays instead and
                                    // nothing is paid.
                                    if (shop.flag > 0 && MainCanvas.readPacked(36228, 10) == 0) {
                                        shop.game.startScreen.effects.play(10, false, false);
                                        break modes;
                                    }
                                    ScriptVm.registers[5] -= cost;
                                    // setBoatType receives flag + 1 as the boat type, so type 0 is
                                    // never bought here. The four upgrade bonuses are cleared
                                    // after the swap.
                                    shop.game.player.setBoatType(0, shop.flag + 1);
                                    shop.game.player.boltHp = 0;
                                    shop.game.player.boostSize = 0;
                                    shop.game.player.boostPower = 0;
                                    shop.game.player.bonusCapacity = 0;
                                    // The city ratio rises by 1, up to 130, as after a market buy.
                                    // The ship list then comes back with a notice that closes by
                                    // itself.
                                    shop.ratios[shop.current]++;
                                    MainCanvas.playOnce(null);
                                    if (shop.ratios[shop.current] > 130) {
                                        shop.ratios[shop.current] = 130;
                                    }
                                    shop.game.setMode(89);
                                    shop.game.dialogStep = 12;
                                    shop.game.showDialog("船已更换，可在", "船只情报察看");
                                    shop.game.frameCount = 0;
                                    break modes;
                                }
                                // When money is short, the notice opens over this panel and the
                                // panel stays open.
                                shop.game.dialogStep = 12;
                                shop.game.showDialog("您的钱不够", "");
                                break;
                            default:
                                break;
                        }
                    }
                    shop.game.drawFrame(g, 0, 192, 240, 128);
                    g.setColor(0);
                    g.drawString(shop.game.messages.get(54 + shop.flag), 120, 206, 17);
                    // The four stats are shown for boat type flag + 1. Label 0 goes with stat 0,
                    // label 1 with stat 1, label 2 with stat 3 and label 3 with stat 2.
                    g.drawString(shop.game.shipLabels.substring(0, 2) + shop.game.player.getBoatShort(shop.flag + 1, 0), 15, 226, 20);
                    g.drawString(shop.game.shipLabels.substring(2, 4) + shop.game.player.getBoatShort(shop.flag + 1, 1), 135, 226, 20);
                    g.drawString(shop.game.shipLabels.substring(4, 6) + shop.game.player.getBoatShort(shop.flag + 1, 3), 15, 246, 20);
                    g.drawString(shop.game.shipLabels.substring(6, 8) + shop.game.player.getBoatShort(shop.flag + 1, 2), 135, 246, 20);
                    g.drawString("价格 " + formatMoney(cost), 15, 266, 20);
                    g.drawString("资产 " + formatMoney(ScriptVm.registers[5]), 125, 266, 20);
                    StartScreen.drawLeftButton("确定", 16503595, 3887717);
                    StartScreen.drawRightButton("返回", 16503595, 3887717);
                    break;
                }
                default:
                    break;
            }
        }
        // Tested again after the body, so a dialog opened by this frame's keys is drawn in the
        // same frame.
        if (dialogOpen) {
            paintDialog(g);
        }
    }

    /**
     * Key handling for the port menus, the market lists, the quantity prompt and mode 81; other
     * modes read their keys inside paint. Nothing happens while a dialog is open or during the
     * first three calls after setMode or showDialog. At sea in mode 16 the key goes straight to
     * player.onKey.
     */
    public final void handleInput() {
        if (dialogOpen) {
            return;
        }
        if (inputDelay < 3) {
            inputDelay++;
            return;
        }
        input: switch (mode) {
            case 16:
                if (inCity && !dialogOpen) {
                    player.onKey(MainCanvas.frameKey);
                    return;
                }
                break;
            // Mode 32 menu, three rows. Row 0 offers the paid round as dialogStep 3, at city value
            // 0 × 2 / 128. Row 1 opens a quantity prompt priced 5 with the discount or 10 without.
            // Row 2 returns to the port menu.
            case 32: {
                switch (MainCanvas.frameKey) {
                    case -7:
                        cityPanel.cursor = cityPanel.current;
                        focusCity = cityPanel.getKind();
                        setMode(16);
                        break input;
                    case -6:
                    case -5:
                    case 53:
                        MainCanvas.playOnce(null);
                        switch (cityPanel.cursorIndex) {
                            case 0:
                                dialogStep = 3;
                                showDialog(messages.get(19) + ((cityPanel.getValue(cityPanel.current, 0) << 1) / 128) + messages.get(20), "");
                                return;
                            case 1: {
                                int price = hasDiscount ? 5 : 10;
                                startQuantityPrompt(messages.get(17) + price + messages.get(20), messages.get(6), price, false);
                                return;
                            }
                            case 2:
                                cityPanel.cursor = cityPanel.current;
                                focusCity = cityPanel.getKind();
                                setMode(16);
                                break;
                            default:
                                break;
                        }
                        break input;
                    // Right moves down the rows and stops at the last one; left stops at 0. The
                    // other menus below follow the same pattern with their own row counts.
                    case -4:
                    case 54: {
                        MainCanvas.playOnce(startScreen.soundBack);
                        cityPanel.cursorIndex++;
                        if (cityPanel.cursorIndex >= 3) {
                            cityPanel.cursorIndex--;
                        }
                        break;
                    }
                    case -3:
                    case 52:
                        cityPanel.cursorIndex--;
                        MainCanvas.playOnce(startScreen.soundBack);
                        if (cityPanel.cursorIndex < 0) {
                            cityPanel.cursorIndex = 0;
                            break input;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            // Mode 33 has two rows: row 0 shows a talk with portrait offset 19, and row 1 returns
            // to the port menu.
            case 33: {
                switch (MainCanvas.frameKey) {
                    case -7:
                        cityPanel.cursor = cityPanel.current;
                        focusCity = cityPanel.getKind();
                        setMode(16);
                        break input;
                    case -6:
                    case -5:
                    case 53:
                        switch (cityPanel.cursorIndex) {
                            case 0:
                                showTalk("安心睡吧，天大的事明天再想", 19);
                                return;
                            case 1:
                                cityPanel.cursor = cityPanel.current;
                                focusCity = cityPanel.getKind();
                                setMode(16);
                                break;
                            default:
                                break;
                        }
                        break input;
                    case -4:
                    case 54: {
                        MainCanvas.playOnce(startScreen.soundBack);
                        cityPanel.cursorIndex++;
                        if (cityPanel.cursorIndex >= 2) {
                            cityPanel.cursorIndex--;
                        }
                        break;
                    }
                    case -3:
                    case 52:
                        cityPanel.cursorIndex--;
                        MainCanvas.playOnce(startScreen.soundBack);
                        if (cityPanel.cursorIndex < 0) {
                            cityPanel.cursorIndex = 0;
                            break input;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            // Mode 34: row 0 opens the buy list on its first row, row 1 opens the sell list that
            // setMode(40) builds from the cargo slots, and row 2 returns.
            case 34: {
                ShopScreen shop = cityPanel;
                switch (MainCanvas.frameKey) {
                    case -7:
                        shop.cursor = shop.current;
                        shop.game.focusCity = shop.getKind();
                        shop.game.setMode(16);
                        break input;
                    case -6:
                    case -5:
                    case 53:
                        MainCanvas.playOnce(null);
                        switch (shop.cursorIndex) {
                            case 0:
                                shop.selected = 0;
                                shop.game.setMode(39);
                                return;
                            case 1:
                                shop.game.setMode(40);
                                return;
                            case 2:
                                shop.cursor = shop.current;
                                shop.game.focusCity = shop.getKind();
                                shop.game.setMode(16);
                                break;
                            default:
                                break;
                        }
                        break input;
                    case -4:
                    case 54: {
                        MainCanvas.playOnce(shop.game.startScreen.soundBack);
                        shop.cursorIndex++;
                        if (shop.cursorIndex >= 3) {
                            shop.cursorIndex--;
                        }
                        break;
                    }
                    case -3:
                    case 52:
                        MainCanvas.playOnce(shop.game.startScreen.soundBack);
                        shop.cursorIndex--;
                        if (shop.cursorIndex < 0) {
                            shop.cursorIndex = 0;
                            break input;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            // Mode 36 rows open modes 87, 88 and 86, or return; cityPanel.drawBank and drawInvest
            // draw those screens.
            case 36: {
                switch (MainCanvas.frameKey) {
                    case -7:
                        cityPanel.cursor = cityPanel.current;
                        focusCity = cityPanel.getKind();
                        setMode(16);
                        break input;
                    case -6:
                    case -5:
                    case 53:
                        MainCanvas.playOnce(null);
                        switch (cityPanel.cursorIndex) {
                            case 0:
                                setMode(87);
                                return;
                            case 1:
                                setMode(88);
                                return;
                            case 2:
                                setMode(86);
                                return;
                            case 3:
                                cityPanel.cursor = cityPanel.current;
                                focusCity = cityPanel.getKind();
                                setMode(16);
                                break;
                            default:
                                break;
                        }
                        break input;
                    case -4:
                    case 54: {
                        MainCanvas.playOnce(startScreen.soundBack);
                        cityPanel.cursorIndex++;
                        if (cityPanel.cursorIndex >= 4) {
                            cityPanel.cursorIndex--;
                        }
                        break;
                    }
                    case -3:
                    case 52:
                        cityPanel.cursorIndex--;
                        MainCanvas.playOnce(startScreen.soundBack);
                        if (cityPanel.cursorIndex < 0) {
                            cityPanel.cursorIndex = 0;
                            break input;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            // Mode 37: row 0 sets sail through enterCity, row 1 opens the mode-57 tabs, and row 2
            // returns.
            case 37: {
                switch (MainCanvas.frameKey) {
                    case -7:
                        cityPanel.cursor = cityPanel.current;
                        focusCity = cityPanel.getKind();
                        setMode(16);
                        break input;
                    case -6:
                    case -5:
                    case 53:
                        MainCanvas.playOnce(null);
                        switch (cityPanel.cursorIndex) {
                            case 0:
                                enterCity();
                                return;
                            case 1:
                                setMode(57);
                                return;
                            case 2:
                                cityPanel.cursor = cityPanel.current;
                                focusCity = cityPanel.getKind();
                                setMode(16);
                                break;
                            default:
                                break;
                        }
                        break input;
                    case -4:
                    case 54: {
                        MainCanvas.playOnce(startScreen.soundBack);
                        cityPanel.cursorIndex++;
                        if (cityPanel.cursorIndex >= 3) {
                            cityPanel.cursorIndex--;
                        }
                        break;
                    }
                    case -3:
                    case 52:
                        MainCanvas.playOnce(startScreen.soundBack);
                        cityPanel.cursorIndex--;
                        if (cityPanel.cursorIndex < 0) {
                            cityPanel.cursorIndex = 0;
                            break input;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            // Mode 38 rows: 0 opens the discovery report (84), rows 1 to 3 open modes 86, 87 and
            // 88, and row 4 returns.
            case 38: {
                switch (MainCanvas.frameKey) {
                    case -7:
                        cityPanel.cursor = cityPanel.current;
                        focusCity = cityPanel.getKind();
                        setMode(16);
                        break input;
                    case -6:
                    case -5:
                    case 53:
                        MainCanvas.playOnce(null);
                        switch (cityPanel.cursorIndex) {
                            case 0:
                                setMode(84);
                                return;
                            case 1:
                                setMode(86);
                                return;
                            case 2:
                                setMode(87);
                                return;
                            case 3:
                                setMode(88);
                                return;
                            case 4:
                                cityPanel.cursor = cityPanel.current;
                                focusCity = cityPanel.getKind();
                                setMode(16);
                                break;
                            default:
                                break;
                        }
                        break input;
                    case -4:
                    case 54: {
                        MainCanvas.playOnce(startScreen.soundBack);
                        cityPanel.cursorIndex++;
                        if (cityPanel.cursorIndex >= 5) {
                            cityPanel.cursorIndex--;
                        }
                        break;
                    }
                    case -3:
                    case 52:
                        cityPanel.cursorIndex--;
                        MainCanvas.playOnce(startScreen.soundBack);
                        if (cityPanel.cursorIndex < 0) {
                            cityPanel.cursorIndex = 0;
                            break input;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            // Buy list. Confirm opens the quantity panel, and back returns to mode 34. The row
            // count is getTier of the city, so a value 1 of 2000 allows rows 0 to 2.
            case 39:
                switch (MainCanvas.frameKey) {
                    case -7:
                        setMode(34);
                        return;
                    case -6:
                    case -5:
                    case 53:
                        MainCanvas.playOnce(null);
                        setMode(80);
                        return;
                    case -2:
                    case 56:
                        MainCanvas.playOnce(startScreen.soundBack);
                        cityPanel.selected++;
                        if (cityPanel.selected >= getTier(cityPanel.current)) {
                            cityPanel.selected--;
                            return;
                        }
                        break;
                    case -1:
                    case 50:
                        cityPanel.selected--;
                        MainCanvas.playOnce(startScreen.soundBack);
                        if (cityPanel.selected < 0) {
                            cityPanel.selected = 0;
                            return;
                        }
                        break;
                    default:
                        return;
                }
                break;
            // Sell list. Confirm opens the quantity panel only when player.hasSlots() is true;
            // otherwise the key does nothing.
            case 40:
                switch (MainCanvas.frameKey) {
                    case -7:
                        setMode(34);
                        return;
                    case -6:
                    case -5:
                    case 53:
                        if (player.hasSlots()) {
                            MainCanvas.playOnce(null);
                            setMode(80);
                            return;
                        }
                        break;
                    case -2:
                    case 56:
                        MainCanvas.playOnce(startScreen.soundBack);
                        cityPanel.selected = MainCanvas.nextIndex(cityPanel.selected, itemList.length(), true);
                        return;
                    case -1:
                    case 50:
                        MainCanvas.playOnce(startScreen.soundBack);
                        cityPanel.selected = MainCanvas.previousIndex(cityPanel.selected, itemList.length(), true);
                        return;
                    default:
                        return;
                }
                break;
            // Quantity prompt. Here 53 is the digit 5, so only −6 confirms; −7 cancels back to the
            // screen that opened the prompt.
            case 41:
                switch (MainCanvas.frameKey) {
                    case -7:
                        inputValue = 0;
                        setMode(previousMode);
                        return;
                    case -6: {
                        // From mode 32. When tradeQuantity equals 10 with the discount or 20
                        // without, the number entered is taken off boatDmgCur[0] and charged at
                        // tradeQuantity each. Otherwise it is added, with the money check made
                        // before the boatDmgMax[0] limit. Example: 12 at 10 each with a balance of
                        // 100 fails with message 8. A refusal keeps the prompt open under a notice
                        // that closes by itself.
                        switch (previousMode) {
                            case 32:
                                if (tradeQuantity == (hasDiscount ? 10 : 20)) {
                                    if (getInputNumber() > player.boatDmgCur[0]) {
                                        showDialog(messages.get(15), "");
                                        break;
                                    }
                                    if (getInputNumber() * tradeQuantity > ScriptVm.registers[5]) {
                                        showDialog(messages.get(8), "");
                                        break;
                                    }
                                    player.boatDmgCur[0] -= getInputNumber();
                                    ScriptVm.registers[5] -= getInputNumber() * tradeQuantity;
                                    setMode(previousMode);
                                    break;
                                }
                                if (getInputNumber() * tradeQuantity > ScriptVm.registers[5]) {
                                    showDialog(messages.get(8), "");
                                    break;
                                }
                                if (player.boatDmgCur[0] + getInputNumber() <= player.boatDmgMax[0]) {
                                    ScriptVm.registers[5] -= getInputNumber() * tradeQuantity;
                                    player.boatDmgCur[0] += getInputNumber();
                                    setMode(previousMode);
                                    break;
                                }
                                showDialog(messages.get(13), "");
                                break;
                            // From mode 57. Money is checked before free capacity, and the number
                            // entered is added to reserve at tradeQuantity each.
                            case 57:
                                if (getInputNumber() * tradeQuantity > ScriptVm.registers[5]) {
                                    showDialog(messages.get(8), "");
                                    break;
                                }
                                if (getInputNumber() > player.freeCapacity()) {
                                    showDialog(messages.get(9), "");
                                    break;
                                }
                                ScriptVm.registers[5] -= getInputNumber() * tradeQuantity;
                                MainCanvas.playOnce(null);
                                player.reserve += getInputNumber();
                                setMode(previousMode);
                                break;
                            default:
                                break;
                        }
                        MainCanvas.playOnce(null);
                        return;
                    }
                    case 42:
                        // Star clears the last digit typed and leaves inputLength on its slot. Below
                        // four digits that is the slot before inputLength, never below slot 0.
                        if (inputLength >= 1 && inputDigits[inputLength] == -1) {
                            inputLength--;
                        }
                        inputDigits[inputLength] = -1;
                        break;
                    // Digits arrive as character codes 48..57. Once four digits fill the slots,
                    // inputLength stays at 3, so a fifth digit replaces the fourth: typing 1, 2,
                    // 3, 4, 5 shows 1235.
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                        if (inputLength <= 3) {
                            inputDigits[inputLength] = MainCanvas.frameKey - 48;
                            inputLength++;
                            if (inputLength > 3) {
                                inputLength = 3;
                                return;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Mode 81 menu: row 0 upgrades (mode 82), row 1 repairs, row 2 buys a ship (mode 89),
            // and row 3 returns.
            case 81: {
                switch (MainCanvas.frameKey) {
                    case -7:
                        cityPanel.cursor = cityPanel.current;
                        focusCity = cityPanel.getKind();
                        setMode(16);
                        break input;
                    case -6:
                    case -5:
                    case 53:
                        MainCanvas.playOnce(null);
                        switch (cityPanel.cursorIndex) {
                            case 0:
                                setMode(82);
                                break;
                            case 1: {
                                int cost;
                                // Repair cost is the missing hull points × getUpgradePrice(4), so
                                // 30 missing at 12 costs 360. A cost of 0 only shows a notice.
                                // Otherwise the hull is restored in full, or a shortage notice
                                // opens.
                                if ((cost = (player.boatHpMax[0] - player.boatHpCur[0]) * cityPanel.getUpgradePrice(4)) == 0) {
                                    dialogStep = 12;
                                    showDialog("船没事", "不用修了。");
                                    break;
                                }
                                if (ScriptVm.registers[5] >= cost) {
                                    ScriptVm.registers[5] -= cost;
                                    player.boatHpCur[0] = player.boatHpMax[0];
                                    dialogStep = 12;
                                    showDialog("修理花费", cost + "两");
                                    break;
                                }
                                dialogStep = 12;
                                showDialog("您的钱不够", "");
                                break;
                            }
                            case 2:
                                setMode(89);
                                break;
                            case 3:
                                cityPanel.cursor = cityPanel.current;
                                focusCity = cityPanel.getKind();
                                setMode(16);
                                break input;
                            default:
                                break input;
                        }
                        break;
                    case -4:
                    case 54: {
                        MainCanvas.playOnce(startScreen.soundBack);
                        cityPanel.cursorIndex++;
                        if (cityPanel.cursorIndex >= 4) {
                            cityPanel.cursorIndex--;
                        }
                        break;
                    }
                    case -3:
                    case 52:
                        cityPanel.cursorIndex--;
                        MainCanvas.playOnce(startScreen.soundBack);
                        if (cityPanel.cursorIndex < 0) {
                            cityPanel.cursorIndex = 0;
                            break input;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Buy-list row count from city value 1: above 5000 gives 4, above 1500 gives 3, above 500
     * gives 2, and anything else gives 1. Example: exactly 500 gives 1, and 501 gives 2.
     */
    public final int getTier(int type) {
        int value;
        if ((value = cityPanel.getValue(type, 1)) > 5000) {
            return 4;
        }
        if (value > 1500) {
            return 3;
        }
        if (value > 500) {
            return 2;
        }
        return 1;
    }

    /**
     * Leaves the port for the sea view. The day and hunger counters restart, and mode 16 is set
     * after inCity is already true. The fleet and the view are both placed at the port's shop
     * coordinates × 16, and the city's event entry runs with reason code 3.
     */
    public final void enterCity() {
        inCity = true;
        dayTick = 0;
        hungerTick = 0;
        setMode(16);
        player.initFleet(cityPanel.getShopX(cityPanel.current) << 4, cityPanel.getShopY(cityPanel.current) << 4, 0);
        cursor.moveTo(cityPanel.getShopX(cityPanel.current) << 4, cityPanel.getShopY(cityPanel.current) << 4);
        player.promptCooldown = 50;
        slotValues[0] = 3;
        eventScript.enter(1 + cityPanel.current);
        // Track 0 plays nothing and 1 to 3 pick a tune. Any other value leaves the current tune
        // as it is.
        int track;
        if (startScreen.musicIndex == 0) {
            track = 0;
        } else if (startScreen.musicIndex == 1) {
            track = MainCanvas.randomInt(1, 6);
        } else {
            track = MainCanvas.randomInt(1, 3);
        }
        switch (track) {
            case 1:
                MainCanvas.playLoop(startScreen.soundZero);
                return;
            case 2:
                MainCanvas.playLoop(startScreen.soundSix);
                return;
            case 3:
                MainCanvas.playLoop(startScreen.soundEight);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the digits of s from the strip image player.sprites fontSet + 46, taking the row at
     * digit × height. Other characters, such as a minus sign, are skipped without moving on. Each
     * digit moves width + 1 pixels, so "12" with width 7 is drawn at x and x + 8. It always draws
     * on MainCanvas.graphics.
     */
    public final void drawNumber(String s, int x, int y, int width, int height, int fontSet) {
        int offset = 0;
        for (int i = 0; i < s.length(); i++) {
            int digit;
            if ((digit = s.charAt(i) - 48) >= 0 && digit <= 9) {
                StartScreen.drawClippedImage(MainCanvas.graphics, player.sprites.getImage(fontSet + 46), x + offset, y, 0, height * digit, width, height);
                offset += width + 1;
            }
        }
    }

    /**
     * Per-frame logic, used only in mode 16. At sea with no dialog it moves the ship, scrolls the
     * view and changes the weather. In port or at sea, and even with a dialog open, it then steps
     * mainScript and eventScript when they exist.
     */
    public final void update() {
        switch (this.mode) {
            case 16:
                if (inCity && !dialogOpen) {
                    player.update();
                    int shipX = player.boatPixelX[0];
                    int shipY = player.boatPixelY[0];
                    int oldOffsetX = cursor.offsetX;
                    int oldOffsetY = cursor.offsetY;
                    int screenX = cursor.screenX(shipX);
                    int screenY = cursor.screenY(shipY);
                    // keep the ship inside the centre band of the screen
                    if (screenX < 104) {
                        Sprite2 map = cursor;
                        // The band is x 104..135 and y 136..183, and the view moves at most 8
                        // pixels across or 4 down per frame. offsetX stays in (−32, 0]: passing 0
                        // scrolls one tile left and takes 16 off. Example: a ship at x 90 gives a
                        // step of 8, so offsetX −4 becomes 4, the tiles shift, and offsetX ends at
                        // −12.
                        int step = Math.min(104 - screenX, 8);
                        map.offsetX += step;
                        if (map.offsetX > 0) {
                            if (map.tileX > 0) {
                                map.scrollX(-1);
                                map.offsetX -= 16;
                            } else {
                                map.offsetX = 0;
                            }
                        }
                    }
                    if (screenX >= 136) {
                        Sprite2 map = cursor;
                        int step = Math.min(screenX - 136, 8);
                        map.offsetX -= step;
                        if (map.offsetX <= -32) {
                            // Scrolling right or down stops at columns − 17 and rows − 22 tiles,
                            // where the offset is held at −32.
                            if (map.tileX + 17 < map.columns) {
                                map.scrollX(1);
                                map.offsetX += 16;
                            } else {
                                map.offsetX = -32;
                            }
                        }
                    }
                    if (screenY < 136) {
                        Sprite2 map = cursor;
                        int step = Math.min(136 - screenY, 4);
                        map.offsetY += step;
                        if (map.offsetY > 0) {
                            if (map.tileY > 0) {
                                map.scrollY(-1);
                                map.offsetY -= 16;
                            } else {
                                map.offsetY = 0;
                            }
                        }
                    }
                    if (screenY >= 184) {
                        Sprite2 map = cursor;
                        int step = Math.min(screenY - 184, 4);
                        map.offsetY -= step;
                        if (map.offsetY <= -32) {
                            if (map.tileY + 22 < map.rows) {
                                map.scrollY(1);
                                map.offsetY += 16;
                            } else {
                                map.offsetY = -32;
                            }
                        }
                    }
                    if (oldOffsetX == cursor.offsetX && oldOffsetY == cursor.offsetY) {}
                    // Weather cycle. When the timer runs out, active weather clears for 300
                    // frames. Clear weather rolls randomInt(0, 5) and starts weather randomInt(1,
                    // 3) when the roll is 1; otherwise it waits another 300 frames.
                    if (weatherTimer > 0) {
                        weatherTimer--;
                    } else if (weather != 0) {
                        weather = 0;
                        weatherTimer = 300;
                    } else {
                        int roll;
                        if ((roll = MainCanvas.randomInt(0, 5)) == 1) {
                            setWeather(MainCanvas.randomInt(1, 3));
                        } else {
                            weatherTimer = 300;
                        }
                    }
                }
                if (mainScript != null) {
                    mainScript.run();
                }
                if (eventScript != null) {
                    eventScript.run();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Short money text. Above 10000 it shows whole ten-thousands with the 万 suffix, capped at 999万
     * above 9999999; 10000 and below print in full. Example: 123456 gives 12万, and 10000 gives
     * 10000.
     */
    public static String formatMoney(int amount) {
        if (amount > 10000) {
            if (amount > 9999999) {
                return "999万";
            }
            return new StringBuffer().append(amount / 10000).append("万").toString();
        }
        return new StringBuffer().append(amount).append("").toString();
    }

    /**
     * Moves and draws the weather particles on every paint. Weather 1 drifts left by (5 + 4 ×
     * type) >> 1, which is 2 or 4 pixels, and down by 1, wrapping at the left edge with y folded
     * into 0..105; it uses backdrop images 54 + type. Weather 2 moves 5 or 9 pixels right and
     * down, using images 174 + type. Weather 3 moves 5 or 9 down and 10 or 18 left, using images
     * 176 + type. Both wrap across 240 and down 320.
     */
    private void drawWeather(Graphics g) {
        switch (weather) {
            case 0:
                return;
            case 1:
                for (int i = 0; i < particleCount; i++) {
                    particleY[i]++;
                    particleX[i] -= 5 + (particleType[i] << 2) >> 1;
                    if (particleX[i] < 0) {
                        particleX[i] += 240;
                        particleY[i] %= 106;
                    }
                    g.drawImage(backdrop.getImage(54 + particleType[i]), particleX[i], particleY[i], 3);
                }
                break;
            case 2:
                for (int i = 0; i < particleCount; i++) {
                    particleY[i] += 5 + (particleType[i] << 2);
                    particleX[i] += 5 + (particleType[i] << 2);
                    if (particleX[i] > 240) {
                        particleX[i] -= 240;
                    }
                    particleY[i] %= 320;
                    g.drawImage(sprites.getImage(174 + particleType[i]), particleX[i], particleY[i], 3);
                }
                break;
            case 3:
                for (int i = 0; i < particleCount; i++) {
                    particleY[i] += 5 + (particleType[i] << 2);
                    particleX[i] -= 5 + (particleType[i] << 2) << 1;
                    if (particleX[i] < 0) {
                        particleX[i] += 240;
                    }
                    particleY[i] %= 320;
                    g.drawImage(sprites.getImage(176 + particleType[i]), particleX[i], particleY[i], 3);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts weather and its 300-frame timer. Weather 1 uses one particle starting at x 240.
     * Weather 2 and 3 use twenty, placed at x randomInt(0, 160) and y randomInt(0, 213). Any other
     * value keeps the old particle arrays.
     */
    public final void setWeather(int weather) {
        this.weather = weather;
        weatherTimer = 300;
        switch (this.weather) {
            case 1:
                particleCount = 1;
                particleX = new int[particleCount];
                particleY = new int[particleCount];
                particleType = new int[particleCount];
                for (int i = 0; i < particleCount; i++) {
                    particleX[i] = 240;
                    particleY[i] = MainCanvas.randomInt(106, 213);
                    particleType[i] = MainCanvas.randomInt(0, 1);
                }
                break;
            case 2:
            case 3:
                particleCount = 20;
                particleX = new int[particleCount];
                particleY = new int[particleCount];
                particleType = new int[particleCount];
                for (int i = 0; i < particleCount; i++) {
                    particleX[i] = MainCanvas.randomInt(0, 160);
                    particleY[i] = MainCanvas.randomInt(0, 213);
                    particleType[i] = MainCanvas.randomInt(0, 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Full-screen backdrop: image 124 at the top-left corner.
     */
    public final void drawBackground(Graphics g) {
        g.drawImage(sprites.getImage(124), 0, 0, 20);
    }

    /**
     * Port system bar with four tabs. Tab 0 returns to the port menu, tab 1 moves the start screen
     * to state 8 with confirmFlag set, and tab 2 moves it to state 3. Tab 3 opens the dialogStep-7
     * prompt with portrait offset 3. Keys are ignored until frameCount passes 2.
     */
    private void drawQuadTabBar(Graphics g) {
        idleCount++;
        if (frameCount > 2) {
            switch (MainCanvas.frameKey) {
                case -7:
                    cityPanel.cursor = cityPanel.current;
                    focusCity = cityPanel.getKind();
                    setMode(16);
                    break;
                case -6:
                case -5:
                case 53:
                    MainCanvas.playOnce(null);
                    switch (selection) {
                        case 0:
                            cityPanel.cursor = cityPanel.current;
                            focusCity = cityPanel.getKind();
                            setMode(16);
                            break;
                        case 1:
                            startScreen.confirmFlag = true;
                            startScreen.setNextState(8);
                            break;
                        case 2:
                            startScreen.setNextState(3);
                            break;
                        case 3:
                            dialogStep = 7;
                            showPrompt(messages.get(39), "");
                            dialogPhase = 3;
                            break;
                        default:
                            break;
                    }
                    break;
                case -4:
                case 54:
                    MainCanvas.playOnce(startScreen.soundBack);
                    selection = MainCanvas.nextIndex(selection, 4, true);
                    break;
                case -3:
                case 52:
                    MainCanvas.playOnce(startScreen.soundBack);
                    selection = MainCanvas.previousIndex(selection, 4, true);
                    break;
                default:
                    break;
            }
        } else {
            frameCount++;
        }
        // Tabs are spaced 22 pixels apart from x 35. The selected tab uses image 55 and is raised
        // 10 pixels, and the others use image 54; the icons are 87 + i.
        int x = 0;
        for (int i = 0; i < 4; i++) {
            int lift;
            if (i == selection) {
                lift = 10;
                sprites.getImage(55);
            } else {
                sprites.getImage(54);
                lift = 0;
            }
            g.drawImage(sprites.currentImage, x + 35, 235 - lift, 20);
            sprites.getImage(i + 87);
            g.drawImage(sprites.currentImage, x + 48, 266 - lift, 3);
            x += 22;
        }
    }

    /**
     * Mode-57 tabs. Rows 0 and 1 offer 5 or 10 × max(boatDmgCur[0] / 20, 1) units, and row 2
     * offers the free capacity, all at 5 each through dialogStep 4. Row 3 asks for a number at 5
     * each, and row 4 returns to mode 37. Example: 65 gives 3, so row 0 offers 15 units for 75.
     */
    private void drawQuintTabBar(Graphics g) {
        idleCount++;
        if (frameCount > 2) {
            switch (MainCanvas.frameKey) {
                case -7:
                    setMode(37);
                    break;
                case -6:
                case -5:
                case 53:
                    MainCanvas.playOnce(null);
                    switch (selection) {
                        case 0: {
                            int crew;
                            if ((crew = player.boatDmgCur[0] / 20) < 1) {
                                crew = 1;
                            }
                            hireCount = crew * 5;
                            dialogStep = 4;
                            showDialog(messages.get(22), (hireCount * 5) + messages.get(20));
                            break;
                        }
                        case 1: {
                            int crew;
                            if ((crew = player.boatDmgCur[0] / 20) < 1) {
                                crew = 1;
                            }
                            hireCount = crew * 10;
                            dialogStep = 4;
                            showDialog(messages.get(22), (hireCount * 5) + messages.get(20));
                            break;
                        }
                        case 2:
                            hireCount = player.freeCapacity();
                            dialogStep = 4;
                            showDialog(messages.get(22), (hireCount * 5) + messages.get(20));
                            break;
                        case 3:
                            startQuantityPrompt(messages.get(23), messages.get(24), 5, false);
                            break;
                        case 4:
                            setMode(37);
                            break;
                        default:
                            break;
                    }
                    break;
                case -4:
                case 54:
                    MainCanvas.playOnce(startScreen.soundBack);
                    selection = MainCanvas.nextIndex(selection, 5, true);
                    break;
                case -3:
                case 52:
                    MainCanvas.playOnce(startScreen.soundBack);
                    selection = MainCanvas.previousIndex(selection, 5, true);
                    break;
                default:
                    break;
            }
        } else {
            frameCount++;
        }
        int x = 0;
        for (int i = 0; i < 5; i++) {
            int lift;
            if (i == selection) {
                sprites.getImage(55);
                lift = 10;
            } else {
                sprites.getImage(54);
                lift = 0;
            }
            g.drawImage(sprites.currentImage, x + 35, 235 - lift, 20);
            // The fifth tab uses image 62; the others use 83 + i.
            if (i == 4) {
                sprites.getImage(62);
            } else {
                sprites.getImage(i + 83);
            }
            g.drawImage(sprites.currentImage, x + 48, 266 - lift, 3);
            x += 22;
        }
    }

    /**
     * Port info tabs of mode 55. Tab 0 returns to the port menu, and the rest open ship info,
     * character info, rumors, the card browser and city stats (modes 51, 50, 53, 54 and 52). Icons
     * are 91 + i.
     */
    private void drawSextTabBar(Graphics g) {
        idleCount++;
        if (frameCount > 2) {
            switch (MainCanvas.frameKey) {
                case -7:
                    cityPanel.cursor = cityPanel.current;
                    focusCity = cityPanel.getKind();
                    setMode(16);
                    break;
                case -6:
                case -5:
                case 53:
                    MainCanvas.playOnce(null);
                    switch (selection) {
                        case 0:
                            cityPanel.cursor = cityPanel.current;
                            focusCity = cityPanel.getKind();
                            setMode(16);
                            return;
                        case 1:
                            setMode(51);
                            return;
                        case 2:
                            setMode(50);
                            return;
                        case 3:
                            setMode(53);
                            return;
                        case 4:
                            setMode(54);
                            return;
                        case 5:
                            setMode(52);
                            return;
                        default:
                            break;
                    }
                    break;
                case -4:
                case 54:
                    MainCanvas.playOnce(startScreen.soundBack);
                    selection = MainCanvas.nextIndex(selection, 6, true);
                    break;
                case -3:
                case 52:
                    MainCanvas.playOnce(startScreen.soundBack);
                    selection = MainCanvas.previousIndex(selection, 6, true);
                    break;
                default:
                    break;
            }
        } else {
            frameCount++;
        }
        int x = 0;
        for (int i = 0; i < 6; i++) {
            int lift;
            if (i == selection) {
                sprites.getImage(55);
                lift = 10;
            } else {
                sprites.getImage(54);
                lift = 0;
            }
            g.drawImage(sprites.currentImage, x + 35, 235 - lift, 20);
            sprites.getImage(i + 91);
            g.drawImage(sprites.currentImage, x + 48, 266 - lift, 3);
            x += 22;
        }
    }

    /**
     * Returns the nearest matching index below start, or start itself when none matches. Callers
     * compare the result with start to learn whether they are already at the first match.
     */
    private int findPrevMatch(int start, int type, byte[] types, byte[] flags) {
        int i = start;
        i--;
        for (; i >= 0; i--) {
            if (matchesAt(i, type, types, flags)) {
                return i;
            }
        }
        return start;
    }

    /**
     * Returns the nearest matching index above start, bounded by flags.length, or start itself
     * when none matches.
     */
    private int findNextMatch(int start, int type, byte[] types, byte[] flags) {
        int i = start;
        i++;
        for (; i < flags.length; i++) {
            if (matchesAt(i, type, types, flags)) {
                return i;
            }
        }
        return start;
    }

    /**
     * Returns the first matching index, or −1 when the type has no flagged entry.
     */
    private int findFirstMatch(int type, byte[] types, byte[] flags) {
        for (int i = 0; i < flags.length; i++) {
            if (matchesAt(i, type, types, flags)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An entry matches when its index is within flags, its flag is non-zero and its type equals
     * type. types must be at least as long as flags.
     */
    private static boolean matchesAt(int index, int type, byte[] types, byte[] flags) {
        if (index >= flags.length) {
            return false;
        }
        if (index < 0) {
            return false;
        }
        if (flags[index] == 0) {
            return false;
        }
        if (types[index] != type) {
            return false;
        }
        return true;
    }

    /**
     * Character info. Back restores the port-menu row and returns. The rows show the balance
     * through formatMoney, the text from messages entry 46 + registers[8], and the plain number in
     * registers[7].
     */
    private void drawCharacterInfo(Graphics g) {
        switch (MainCanvas.frameKey) {
            case -7:
                cityPanel.cursorIndex = cityPanel.scroll;
                setMode(previousMode);
                break;
            default:
                break;
        }
        g.drawImage(sprites.getImage(124), 0, 0, 20);
        drawOutlinedText(g, "人物情报", 120, 14, 16763227, 3886181, 17);
        g.drawImage(sprites.getImage(140), 120, 46, 17);
        drawOutlinedText(g, characterNames.get(0), 120, 90, 16754762, 6644539, 17);
        int y = 155;
        for (int i = 0; i < 3; i++) {
            drawOutlinedText(g, statLabels.substring(i << 1, (i + 1) << 1), 24, y, 16504619, 3887461, 20);
            switch (i) {
                case 0:
                    drawOutlinedText(g, formatMoney(ScriptVm.registers[5]), 149, 155, 16777215, 3887461, 20);
                    break;
                case 1: {
                    int rank = ScriptVm.registers[8];
                    drawOutlinedText(g, messages.get(rank + 46), 149, 188, 16777215, 3887461, 20);
                    break;
                }
                default: {
                    int merit = ScriptVm.registers[7];
                    drawOutlinedText(g, merit + "", 149, 221, 16777215, 3887461, 20);
                    break;
                }
            }
            y += 33;
        }
        StartScreen.drawRightButton("返回", 16503595, 3887717);
    }

    /**
     * Counts lines for the text pages of mode 66. Each of the first flagValues[3] texts (scene
     * slots 46 onward) is laid out 192 wide and followed by one blank line, the last blank is
     * dropped, and pages hold 15 lines, rounded up. Example: texts of 4, 6 and 5 lines give 17
     * lines and 2 pages. With flagValues[3] at 0 the count is −1 and pageCount ends at 1.
     */
    private void computeTextPages() {
        startScreen.pageIndex = 0;
        startScreen.lineCount = 0;
        for (int i = 0; i < flagValues[3]; i++) {
            lineLengths = ItemNames.layout(dialogueTexts.get(sceneLineStart[i + 46]), 192, 6);
            startScreen.lineCount += lineLengths[0] + 1;
        }
        startScreen.lineCount--;
        startScreen.pageCount = startScreen.lineCount / 15;
        if (startScreen.lineCount % 15 != 0) {
            startScreen.pageCount++;
        }
    }

    private void drawTextPages(Graphics g) {
        switch (MainCanvas.frameKey) {
            case -7:
                setMode(previousMode);
                break;
            case -4:
            case 54:
                MainCanvas.playOnce(startScreen.soundBack);
                startScreen.pageIndex = MainCanvas.nextIndex(startScreen.pageIndex, startScreen.pageCount, false);
                break;
            case -3:
            case 52:
                MainCanvas.playOnce(startScreen.soundBack);
                startScreen.pageIndex = MainCanvas.previousIndex(startScreen.pageIndex, startScreen.pageCount, false);
                break;
            default:
                break;
        }
        g.drawImage(sprites.getImage(124), 0, 0, 20);
        int y = 12;
        int line = 0;
        for (int i = 0; i < flagValues[3]; i++) {
            String text = dialogueTexts.get(sceneLineStart[i + 46]);
            lineLengths = ItemNames.layout(text, 192, 8);
            g.setColor(16777215);
            int start = 0;
            boolean shown = false;
            int row = 0;
            while (row < lineLengths[0]) {
                if (line >= startScreen.pageIndex * 15 && line < (startScreen.pageIndex + 1) * 15 && line < startScreen.lineCount) {
                    shown = true;
                    g.drawSubstring(text, start, lineLengths[row + 1], 25, y, 20);
                    y += 18;
                    line++;
                } else {
                    line++;
                }
                row++;
                // start moves on by the glyph count of the row just drawn or skipped, so the
                // substrings stay aligned even for hidden rows.
                start += lineLengths[row];
            }
            if (shown) {
                y += 18;
            }
            line++;
        }
        g.setColor(16503595);
        // Arrows show when earlier or later pages exist.
        if (startScreen.pageIndex > 0) {
            g.drawImage(sprites.getImage(123), 5, 160, 20);
        }
        if (startScreen.pageIndex < startScreen.pageCount - 1) {
            MainCanvas.drawMirrored(sprites.getImage(123), 234, 160, 24);
        }
        StartScreen.drawRightButton("返回", 16503595, 3887717);
    }

    /**
     * City stats for cityPanel.current: values 0 and 1 as plain numbers, value 2 through
     * formatMoney. Back restores the port-menu row and returns.
     */
    private void drawCityStats(Graphics g) {
        switch (MainCanvas.frameKey) {
            case -7:
                cityPanel.cursorIndex = cityPanel.scroll;
                setMode(previousMode);
                break;
            default:
                break;
        }
        g.drawImage(sprites.getImage(124), 0, 0, 20);
        drawOutlinedText(g, "城市情报", 120, 14, 16763227, 3886181, 17);
        drawOutlinedText(g, cityNames.get(cityPanel.current), 120, 47, 16754762, 6644539, 17);
        int y = 76;
        for (int i = 0; i < 3; i++) {
            drawOutlinedText(g, cityLabels.substring(i * 3, (i + 1) * 3), 24, y, 16504619, 3887461, 20);
            int value = cityPanel.getValue(cityPanel.current, i);
            if (i != 2) {
                drawOutlinedText(g, value + "", 149, y, 16777215, 3887461, 20);
            } else {
                drawOutlinedText(g, formatMoney(value), 149, 142, 16777215, 3887461, 20);
            }
            y += 33;
        }
        StartScreen.drawRightButton("返回", 16503595, 3887717);
    }

    /**
     * Rebuilds itemList from the indexes of non-zero values, stored as chars, and resets the page
     * and the selection to 0.
     */
    private void buildItemList(int[] values, int perPage) {
        if (itemList.length() != 0) {
            itemList.delete(0, itemList.length());
        }
        for (int i = 0; i < values.length; i++) {
            if (values[i] != 0) {
                itemList.append((char) i);
            }
        }
        listSize = itemList.length();
        // Pages hold five entries, so 7 entries give 2 pages.
        pageCount = listSize / 5;
        if (listSize % 5 != 0) {
            pageCount++;
        }
        pageIndex = 0;
        selection = 0;
    }

    /**
     * Rumor list. Back goes to the sea info menu (68) at sea, or to the port info tabs (55) in
     * port. Confirm opens the selected rumor, kept as its table index. Moving the selection past
     * the five rows of the current page moves the page along: with 7 entries, going from row 4 to
     * row 5 turns to page 1.
     */
    private void drawRumorList(Graphics g) {
        switch (MainCanvas.frameKey) {
            case -7:
                MainCanvas.playOnce(null);
                if (inCity) {
                    setMode(68);
                    break;
                }
                setMode(55);
                break;
            case -6:
            case -5:
            case 53:
                MainCanvas.playOnce(null);
                if (listSize > 0) {
                    newsIndex = itemList.charAt(selection);
                    setMode(56);
                }
                break;
            case -2:
            case 56:
                MainCanvas.playOnce(startScreen.soundBack);
                if (listSize == 0) {
                    return;
                }
                selection = MainCanvas.nextIndex(selection, listSize, false);
                if (selection >= (pageIndex + 1) * 5) {
                    pageIndex = MainCanvas.nextIndex(pageIndex, pageCount, false);
                }
                break;
            case -1:
            case 50:
                MainCanvas.playOnce(startScreen.soundBack);
                if (listSize == 0) {
                    return;
                }
                selection = MainCanvas.previousIndex(selection, listSize, false);
                if (selection < pageIndex * 5) {
                    pageIndex = MainCanvas.previousIndex(pageIndex, pageCount, false);
                }
                break;
            default:
                break;
        }
        g.drawImage(sprites.getImage(124), 0, 0, 20);
        // An empty list shows only a notice and the back label.
        if (listSize == 0) {
            g.setColor(0);
            g.drawString("无传闻", 120, 140, 17);
            StartScreen.drawRightButton("返回", 16503595, 3887717);
            return;
        }
        int y = 54;
        int first = pageIndex * 5;
        for (int i = 0; i < 5 && i + first < listSize; i++) {
            char entry = itemList.charAt(i + first);
            if (selection == i + first) {
                g.drawImage(sprites.getImage(126), 120, y, 17);
            } else {
                g.drawImage(sprites.getImage(125), 120, y, 17);
            }
            g.setColor(16773376);
            g.drawString(discoveryNames.get(entry) + "传闻", 120, y + 2, 17);
            y += 48;
        }
        // Up and down arrows show while rows exist before or after the selection.
        if (selection > 0) {
            MainCanvas.drawSprite(sprites.getImage(123), 113, 10, 5);
        }
        if (selection < listSize - 1) {
            MainCanvas.drawSprite(sprites.getImage(123), 113, 292, 6);
        }
        StartScreen.drawRightButton("返回", 16503595, 3887717);
    }

    /**
     * Discovery report; confirm turns in the selected find. The find is cleared from findFound,
     * registers[7] gains its size and the balance gains size² × 2500, so size 3 adds 3 and 22500.
     * If registers[7] reaches costTable[registers[8]] while registers[8] is below 7, registers[8]
     * rises and event entry 55 runs with the new value as its reason code. Otherwise a notice that
     * closes by itself shows both gains. The list is then rebuilt, which puts selection and page
     * back to 0.
     */
    private void drawDiscoveryReport(Graphics g) {
        frameCount++;
        if (frameCount > 2) {
            switch (MainCanvas.frameKey) {
                case -7:
                    MainCanvas.playOnce(null);
                    setMode(38);
                    break;
                case -6:
                case -5:
                case 53:
                    MainCanvas.playOnce(null);
                    if (listSize > 0) {
                        char entry = itemList.charAt(selection);
                        BattleField.findFound[entry] = 0;
                        ScriptVm.registers[7] += BattleField.findSizes[entry];
                        ScriptVm.registers[5] += BattleField.findSizes[entry] * BattleField.findSizes[entry] * 2500;
                        if (ScriptVm.registers[7] >= player.costTable[ScriptVm.registers[8]] && ScriptVm.registers[8] < 7) {
                            ScriptVm.registers[8]++;
                            slotValues[0] = ScriptVm.registers[8];
                            eventScript.enter(55);
                            eventScript.run();
                        } else {
                            dialogStep = 12;
                            showDialog("获得功勋值" + BattleField.findSizes[entry],
                                    "获得赏金" + formatMoney(BattleField.findSizes[entry] * BattleField.findSizes[entry] * 2500));
                            MainCanvas.playOnce(startScreen.soundOne);
                        }
                        buildItemList(BattleField.findFound, 5);
                    }
                    break;
                case -2:
                case 56:
                    MainCanvas.playOnce(startScreen.soundBack);
                    if (listSize == 0) {
                        return;
                    }
                    selection = MainCanvas.nextIndex(selection, listSize, false);
                    if (selection >= (pageIndex + 1) * 5) {
                        pageIndex = MainCanvas.nextIndex(pageIndex, pageCount, false);
                    }
                    break;
                case -1:
                case 50:
                    MainCanvas.playOnce(startScreen.soundBack);
                    if (listSize == 0) {
                        return;
                    }
                    selection = MainCanvas.previousIndex(selection, listSize, false);
                    if (selection < pageIndex * 5) {
                        pageIndex = MainCanvas.previousIndex(pageIndex, pageCount, false);
                    }
                    break;
                default:
                    break;
            }
        }
        g.drawImage(sprites.getImage(124), 0, 0, 20);
        if (listSize == 0) {
            g.setColor(0);
            g.drawString("暂无新发现", 120, 140, 17);
            StartScreen.drawRightButton("返回", 16503595, 3887717);
            return;
        }
        int y = 54;
        int first = pageIndex * 5;
        for (int i = 0; i < 5 && i + first < listSize; i++) {
            char entry = itemList.charAt(i + first);
            if (selection == i + first) {
                g.drawImage(sprites.getImage(126), 120, y, 17);
            } else {
                g.drawImage(sprites.getImage(125), 120, y, 17);
            }
            g.setColor(16773376);
            g.drawString(discoveryNames.get(entry) + "发现", 120, y + 2, 17);
            y += 48;
        }
        if (selection > 0) {
            MainCanvas.drawSprite(sprites.getImage(123), 113, 10, 5);
        }
        if (selection < listSize - 1) {
            MainCanvas.drawSprite(sprites.getImage(123), 113, 292, 6);
        }
        StartScreen.drawLeftButton("报告", 16503595, 3887717);
        StartScreen.drawRightButton("返回", 16503595, 3887717);
    }

    /**
     * Card browser over the four find types. Left and right change the type within 0..3, reset the
     * scroll only when the type changed, and jump to the first flagged entry of that type. Up and
     * down step to the previous or next flagged entry of the same type, and 53 scrolls the
     * description 3 lines while more remain. A type with no entries keeps the old entryIndex but
     * shows only a notice.
     */
    private void drawCardBrowser(Graphics g) {
        switch (MainCanvas.frameKey) {
            case -7:
                cityPanel.cursorIndex = cityPanel.scroll;
                setMode(previousMode);
                return;
            case -4:
            case 54:
                selection++;
                if (selection > 3) {
                    selection = 3;
                } else {
                    textScroll = 0;
                }
                if (findFirstMatch(selection, BattleField.findTypes, BattleField.findFlags) >= 0) {
                    entryIndex = findFirstMatch(selection, BattleField.findTypes, BattleField.findFlags);
                    lineLengths = ItemNames.layout(cardDescriptions.get(entryIndex), 192, 8);
                }
                break;
            case -3:
            case 52:
                selection--;
                if (selection < 0) {
                    selection = 0;
                } else {
                    textScroll = 0;
                }
                if (findFirstMatch(selection, BattleField.findTypes, BattleField.findFlags) >= 0) {
                    entryIndex = findFirstMatch(selection, BattleField.findTypes, BattleField.findFlags);
                    lineLengths = ItemNames.layout(cardDescriptions.get(entryIndex), 192, 8);
                }
                break;
            case -2:
            case 56:
                entryIndex = findNextMatch(entryIndex, selection, BattleField.findTypes, BattleField.findFlags);
                lineLengths = ItemNames.layout(cardDescriptions.get(entryIndex), 192, 8);
                textScroll = 0;
                break;
            case -1:
            case 50:
                entryIndex = findPrevMatch(entryIndex, selection, BattleField.findTypes, BattleField.findFlags);
                lineLengths = ItemNames.layout(cardDescriptions.get(entryIndex), 192, 8);
                textScroll = 0;
                break;
            case 53:
                if (textScroll + 3 < lineLengths[0]) {
                    textScroll += 3;
                }
                break;
            default:
                break;
        }
        g.drawImage(sprites.getImage(124), 0, 0, 20);
        int x = 11;
        for (int i = 0; i < 4; i++) {
            g.setColor(5780758);
            g.drawRect(x, 14, 54, 34);
            g.setColor(15395006);
            g.drawRect(x + 1, 15, 52, 32);
            if (i == selection) {
                drawOutlinedText(g, menuLabels.substring(i << 1, (i << 1) + 2), x + 27, 21, 16774656, 7363130, 17);
            } else {
                drawOutlinedText(g, menuLabels.substring(i << 1, (i << 1) + 2), x + 27, 21, 13087544, 6575430, 17);
            }
            x += 54;
        }
        // Arrows appear where findPrevMatch or findNextMatch finds another entry, which shows as a
        // result different from entryIndex.
        if (findFirstMatch(selection, BattleField.findTypes, BattleField.findFlags) >= 0) {
            drawOutlinedText(g, discoveryNames.get(entryIndex), 120, 122, 16754762, 6644539, 17);
            g.drawImage(sprites.getImage(105 + BattleField.findStates[entryIndex]), 120, 98, 3);
            if (entryIndex != findPrevMatch(entryIndex, selection, BattleField.findTypes, BattleField.findFlags)) {
                MainCanvas.drawSprite(sprites.getImage(123), 63, 78, 5);
            }
            if (entryIndex != findNextMatch(entryIndex, selection, BattleField.findTypes, BattleField.findFlags)) {
                MainCanvas.drawSprite(sprites.getImage(123), 203, 100, 6);
            }
            drawTypewriterText(g, cardDescriptions.get(entryIndex), 27, 178, 14221039, false, 3);
        } else {
            drawOutlinedText(g, "暂无发现", 120, 122, 16754762, 6644539, 17);
        }
        StartScreen.drawRightButton("返回", 16503595, 3887717);
    }

    /**
     * Ship info. Back goes to the sea info menu at sea; in port it restores the port-menu row and
     * returns. boatDmgCur[0] is drawn in red while under a third of its maximum, so with a maximum
     * of 90 it is red at 29 or less.
     */
    private void drawShipInfo(Graphics g) {
        switch (MainCanvas.frameKey) {
            case -7:
                if (inCity) {
                    setMode(68);
                    break;
                }
                cityPanel.cursorIndex = cityPanel.scroll;
                setMode(previousMode);
                break;
            default:
                break;
        }
        g.drawImage(sprites.getImage(124), 0, 0, 20);
        drawOutlinedText(g, "船只情报", 120, 14, 16763227, 3886181, 17);
        g.drawImage(player.sprites.getImage(3 + player.boatTypes[0] * 5), 120, 96, 3);
        drawOutlinedText(g, shipLabels.substring(0, 2), 24, 126, 16504619, 3887461, 20);
        drawOutlinedText(g, player.boatHpCur[0] + "/" + player.boatHpMax[0], 149, 126, 16777215, 3887461, 20);
        drawOutlinedText(g, shipLabels.substring(2, 4), 24, 152, 16504619, 3887461, 20);
        if (player.boatDmgCur[0] < player.boatDmgMax[0] / 3) {
            drawOutlinedText(g, player.boatDmgCur[0] + "/" + player.boatDmgMax[0], 149, 152, 16711680, 3887461, 20);
        } else {
            drawOutlinedText(g, player.boatDmgCur[0] + "/" + player.boatDmgMax[0], 149, 152, 16777215, 3887461, 20);
        }
        drawOutlinedText(g, shipLabels.substring(4, 6), 24, 178, 16504619, 3887461, 20);
        drawOutlinedText(g, (player.capacity - player.freeCapacity()) + "/" + player.capacity, 149, 178, 16777215, 3887461, 20);
        drawOutlinedText(g, shipLabels.substring(6, 8), 24, 204, 16504619, 3887461, 20);
        drawOutlinedText(g, player.boatDamage[0] + "", 149, 204, 16777215, 3887461, 20);
        // Cargo row: each of the four slots that holds something shows its goods icon (184 +
        // itemIcons) and its count, 54 pixels apart.
        for (int i = 0; i < 4; i++) {
            short goodsId = player.slotIds[i];
            short count;
            if ((count = player.slotCounts[i]) != 0) {
                g.drawImage(sprites.getImage(184 + cityPanel.itemIcons[goodsId]), 9 + i * 54, 233, 20);
                drawNumber(count + "", 9 + i * 54 + 22, 238, 7, 11, 1);
            }
        }
        StartScreen.drawRightButton("返回", 16503595, 3887717);
    }

    /**
     * Text with a one-pixel outline: the outline colour at four offsets, then the main colour on
     * top.
     */
    public static void drawOutlinedText(Graphics g, String s, int x, int y, int color, int outline, int anchor) {
        g.setColor(outline);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Port header with portrait 140, the age, the balance and the year. The age is registers[0]
     * minus a fixed 1480.
     */
    public final void drawPlayerStats(Graphics g) {
        g.drawImage(sprites.getImage(140), 40, 48, 3);
        drawOutlinedText(g, (ScriptVm.registers[0] - 1501 + 21) + "岁", 71, 28, 16776883, 3232874, 20);
        drawOutlinedText(g, ScriptVm.registers[5] + "两", 120, 50, 16772233, 3232874, 20);
        g.setColor(1859779);
        // The year is drawn plain and then outlined at the same spot, so the outlined copy covers
        // the plain one.
        g.drawString(ScriptVm.registers[0] + "年", 151, 28, 20);
        drawOutlinedText(g, ScriptVm.registers[0] + "年", 151, 28, 16777215, 3232874, 20);
        g.drawImage(sprites.getImage(168), 87, 49, 20);
    }

    /**
     * At-sea info menu with two rows (messages 33 and 34), which open ship info and rumors; back
     * returns to mode 20. Confirm here is −6 or 53, not −5.
     */
    private void drawSeaInfoMenu(Graphics g) {
        switch (MainCanvas.frameKey) {
            case -7:
                setMode(20);
                break;
            case -6:
            case 53:
                switch (selection) {
                    case 0:
                        setMode(51);
                        break;
                    case 1:
                        setMode(53);
                        break;
                    default:
                        break;
                }
                break;
            case -2:
            case 56:
                selection = MainCanvas.nextIndex(selection, 2, true);
                break;
            case -1:
            case 50:
                selection = MainCanvas.previousIndex(selection, 2, true);
                break;
            default:
                break;
        }
        int y = 240;
        // The width fits four glyphs plus 26 pixels of border, and rows are 18 pixels apart.
        int width = 26 + (charWidth << 2);
        drawFrame(g, 2, 240, width, 62);
        for (int i = 0; i < 2; i++) {
            if (i == selection) {
                drawHighlightText(g, messages.get(i + 33), 2 + (width >> 1), y + 9 + 4, 17);
            } else {
                drawOutlinedText(g, messages.get(i + 33), 2 + (width >> 1), y + 9 + 4, 16777215, 0, 17);
            }
            y += 18;
        }
    }

    /**
     * At-sea system menu. Rows 0 and 1 hand over to start-screen states 8 and 3. Back, and row 2
     * once it has opened its prompt, fall through to setMode(20), so that prompt sits over mode 20
     * and its back key returns here through mode 69. Direction keys and all other keys leave
     * through the label and skip that call.
     */
    private void drawSeaSystemMenu(Graphics g) {
        if (dialogOpen) {
            return;
        }
        keys: {
            switch (MainCanvas.frameKey) {
                case -7:
                    break;
                case -6:
                case -5:
                case 53:
                    switch (selection) {
                        case 0:
                            startScreen.confirmFlag = true;
                            startScreen.setNextState(8);
                            return;
                        case 1:
                            startScreen.setNextState(3);
                            return;
                        case 2:
                            dialogStep = 7;
                            showPrompt(messages.get(39), "");
                            dialogPhase = 3;
                            break;
                        default:
                            break;
                    }
                    break;
                case -2:
                case 56:
                    selection = MainCanvas.nextIndex(selection, 3, true);
                    break keys;
                case -1:
                case 50:
                    selection = MainCanvas.previousIndex(selection, 3, true);
                    break keys;
                default:
                    break keys;
            }
            setMode(20);
        }
        int width = 26 + (charWidth << 2);
        int y = 222;
        drawFrame(g, 2, 222, width, 80);
        for (int i = 0; i < 3; i++) {
            if (i == selection) {
                drawHighlightText(g, messages.get(i + 36), 2 + (width >> 1), y + 9 + 4, 17);
            } else {
                drawOutlinedText(g, messages.get(i + 36), 2 + (width >> 1), y + 9 + 4, 16777215, 0, 17);
            }
            y += 18;
        }
    }

    /**
     * At-sea command bar. Its four buttons slide up from the bottom over 8 frames, and keys are
     * read only after that. Back starts the slide-out by setting fadingOut with frameCount at 8,
     * and at 0 the screen returns to mode 16. Confirm opens mode 66 + selection: text pages, map,
     * info menu or system menu.
     */
    private void drawSeaCommandBar(Graphics g) {
        if (frameCount > 8) {
            switch (MainCanvas.frameKey) {
                case -7:
                    if (!fadingOut) {
                        fadingOut = true;
                        frameCount = 8;
                    }
                    break;
                case -6:
                case -5:
                case 53: {
                    // Row 1 while MainCanvas.readPacked(36228, 3) is 0 or less: a byte counter
                    // kept through readLastByte and writeLastByte at 37777 goes up by one per try.
                    // From the fifth try on, start-screen effect 3 plays instead of opening mode
                    // 67.
                    if (selection == 1 && MainCanvas.readPacked(36228, 3) <= 0) {
                        int tries = MainCanvas.readLastByte(37777);
                        tries++;
                        MainCanvas.writeLastByte((byte) tries, 37777);
                        if (tries >= 5) {
                            startScreen.effects.play(3, false, false);
                            break;
                        }
                        setMode(66 + selection);
                        break;
                    }
                    setMode(66 + selection);
                    break;
                }
                case -2:
                case 56:
                    selection = MainCanvas.nextIndex(selection, 4, true);
                    break;
                case -1:
                case 50:
                    selection = MainCanvas.previousIndex(selection, 4, true);
                    break;
                default:
                    break;
            }
        }
        if (fadingOut) {
            frameCount--;
            if (frameCount <= 0) {
                fadingOut = false;
                setMode(16);
            }
        } else {
            frameCount++;
        }
        g.drawImage(sprites.getImage(138), 2, 302, 20);
        if (frameCount < 8) {
            for (int i = 0; i < 4; i++) {
                // The slide offset is (8 − frameCount) × distance / 8, where the distance runs
                // from the button's resting row to row 302. Button 0 at frame 4 is 58 pixels below
                // its resting row of 186.
                int slide = (8 - frameCount) * (302 - (186 + i * 29)) / 8;
                g.drawImage(sprites.getImage(136), 2, 186 + i * 29 + slide, 20);
                g.drawImage(sprites.getImage(i + 132), 23, 201 + i * 29 + slide, 3);
            }
        } else {
            for (int i = 0; i < 4; i++) {
                g.drawImage(sprites.getImage(136), 2, 186 + i * 29, 20);
                g.drawImage(sprites.getImage(i + 132), 23, 201 + i * 29, 3);
                if (selection == i) {
                    drawOutlinedText(g, messages.get(25 + selection), 48, 192 + i * 29, 16777215, 0, 20);
                }
            }
        }
        StartScreen.drawRightButton("返回", 16503595, 3887717);
    }

    /**
     * Sea HUD: the date digits with separator images 217, 218 and 219, and the weather icon.
     * Outside modes 20 and 67 to 69 it also draws two bars and the reserve count. The month and
     * the day each get 16 pixels, room for two digits.
     */
    public final void drawHud(Graphics g) {
        if (mode != 72) {
            g.drawImage(sprites.getImage(137), 2, 302, 20);
        }
        drawNumber(ScriptVm.registers[0] + "", 4, 4, 7, 11, 1);
        g.drawImage(sprites.getImage(217), 37, 3, 20);
        int monthX = 37 + (sprites.currentImage.getWidth() + 1);
        drawNumber(ScriptVm.registers[1] + "", monthX, 4, 7, 11, 1);
        monthX += 16;
        g.drawImage(sprites.getImage(218), monthX, 3, 20);
        int dayX = monthX + (sprites.currentImage.getWidth() + 1);
        drawNumber((ScriptVm.registers[2] + 1) + "", dayX, 4, 7, 11, 1);
        dayX += 16;
        g.drawImage(sprites.getImage(219), dayX, 3, 20);
        g.drawImage(sprites.getImage(180 + weather), 4, 20, 20);
        if (mode != 20 && mode != 67 && mode != 68 && mode != 69) {
            g.drawImage(sprites.getImage(171), 194, 260, 20);
            g.drawImage(sprites.getImage(172), 192, 278, 20);
            g.drawImage(sprites.getImage(173), 192, 296, 20);
            g.setColor(0);
            g.drawRect(216, 266, 20, 4);
            g.drawRect(216, 284, 20, 4);
            // The bars show boatDmgCur/boatDmgMax and boatHpCur/boatHpMax. reserve turns red when
            // under a tenth of boatDmgCur[0], so with 60 it is red below 6.
            player.fillBar(g, 217, 267, 19, 3, player.boatDmgMax[0], player.boatDmgCur[0], 8516352);
            player.fillBar(g, 217, 285, 19, 3, player.boatHpMax[0], player.boatHpCur[0], 16773120);
            if (player.reserve < player.boatDmgCur[0] / 10) {
                g.setColor(16711680);
                g.drawString(player.reserve + "", 213, 298, 20);
                return;
            }
            drawHighlightText(g, player.reserve + "", 213, 298, 20);
        }
    }

    /**
     * Reads the digits up to the first empty slot: 4, 2, −1, −1 gives 42, and an empty slot in the
     * middle ends the number there.
     */
    private int getInputNumber() {
        inputValue = 0;
        for (int i = 0; i < inputDigits.length && inputDigits[i] != -1; i++) {
            inputValue = inputValue * 10 + inputDigits[i];
        }
        return inputValue;
    }

    /**
     * Quantity prompt screen from startQuantityPrompt. It shows the header, the box text, the
     * typed digits, the balance and the total count × tradeQuantity, with + when tradeIsBuy is set
     * and − otherwise.
     */
    private void drawQuantityInput(Graphics g) {
        drawFrame(g, 0, 0, 240, 320);
        g.setColor(12951155);
        g.drawLine(9, 75, 231, 75);
        g.setColor(14989430);
        g.drawLine(9, 76, 231, 76);
        g.setColor(12159317);
        g.fillRect(9, 78, 222, 30);
        g.setColor(16774459);
        g.drawString(boxText.toString(), 23, 82, 20);
        g.setColor(10516799);
        g.drawString(headerText.toString(), 120, 32, 17);
        g.setColor(10516799);
        g.drawRect(132, 78, 81, 26);
        g.setColor(16777215);
        g.fillRect(133, 79, 79, 24);
        g.setColor(0);
        String digits = "";
        for (int i = 0; i < inputDigits.length && inputDigits[i] != -1; i++) {
            digits = digits + inputDigits[i] + "";
        }
        g.drawString(digits, 139, 82, 20);
        g.setColor(10516799);
        g.drawString(messages.get(4), 35, 133, 20);
        g.drawString(messages.get(5), 35, 181, 20);
        g.setColor(0);
        g.drawString(formatMoney(ScriptVm.registers[5]) + " 两", 115, 133, 20);
        if (tradeIsBuy) {
            g.drawString("+" + formatMoney(getInputNumber() * tradeQuantity) + " 两", 115, 181, 20);
        } else {
            g.drawString("-" + formatMoney(getInputNumber() * tradeQuantity) + " 两", 115, 181, 20);
        }
        g.setColor(12951155);
        g.drawLine(9, 219, 231, 219);
        g.setColor(14989430);
        g.drawLine(9, 220, 231, 220);
        g.setColor(10516799);
        g.drawString(messages.get(0), 120, 225, 17);
        g.drawString(messages.get(1), 120, 245, 17);
        StartScreen.drawLeftButton("确定", 16503595, 3887717);
        StartScreen.drawRightButton("返回", 16503595, 3887717);
    }

    /**
     * Draws up to maxRows rows of text from lineLengths, starting at line textScroll, 18 pixels
     * apart. When animate is true each call reveals one more glyph, and each row is limited by
     * revealedChars minus the glyphs of the visible rows before it. Once the second visible row or
     * the last line is drawn whole, textComplete is set. Example: lines of 5 and 3 glyphs show 5
     * and 1 with revealedChars at 6; at 8 both are whole and textComplete is set.
     */
    private void drawTypewriterText(Graphics g, String text, int x, int y, int color, boolean animate, int maxRows) {
        revealedChars++;
        textComplete = false;
        int start = 0;
        g.setColor(color);
        int shownChars = 0;
        int line = 0;
        int row = 0;
        while (row < maxRows && line < lineLengths[0]) {
            if (line >= textScroll) {
                int count;
                if (animate) {
                    if (revealedChars - shownChars < lineLengths[line + 1]) {
                        count = revealedChars - shownChars;
                    } else {
                        count = lineLengths[line + 1];
                        if (row == 1 || line == lineLengths[0] - 1) {
                            textComplete = true;
                        }
                    }
                } else {
                    count = lineLengths[line + 1];
                    if (row == 1 || line == lineLengths[0] - 1) {
                        textComplete = true;
                    }
                }
                // A row after a partly revealed one can get a negative count, which is raised to
                // 0.
                if (count < 0) {
                    count = 0;
                }
                String part;
                // Offsets past the end of text draw an empty row instead of throwing.
                if (start <= text.length() && start + count <= text.length()) {
                    part = text.substring(start, start + count);
                } else {
                    part = "";
                }
                drawOutlinedText(g, part, x, y + row * 18, 16777215, 3232874, 20);
                shownChars += lineLengths[line + 1];
                row++;
            }
            line++;
            // start moves past every line, shown or skipped, so hidden lines keep the later
            // substrings aligned.
            start += lineLengths[line];
        }
    }

    /**
     * Starts scene sceneIndex on its first line. lineIndex is 0 here, so the | leaves the start
     * index unchanged. setMode(24) then resets lineIndex, revealedChars and textComplete, and in
     * port with flagValues[0] at 0 it plays soundTwo.
     */
    public final void startScene(int sceneIndex, int city) {
        this.sceneIndex = sceneIndex;
        focusCity = city;
        lineIndex = 0;
        speakerId = speakerIds[sceneLineStart[sceneIndex]];
        speakerSide = speakerSides[sceneLineStart[sceneIndex]];
        currentText = characterNames.get(speakerId) + "：" + dialogueTexts.get(sceneLineStart[this.sceneIndex] | lineIndex);
        lineLengths = ItemNames.layout(currentText, 100, 7);
        textScroll = 0;
        textComplete = false;
        setMode(24);
    }

    /**
     * Shows text beside portrait 140 + portraitIndex in mode 48. previousMode becomes the caller's
     * mode, and the talk returns to it when it ends.
     */
    public final void showTalk(String text, int portraitIndex) {
        this.currentText = text;
        this.portraitIndex = portraitIndex;
        lineLengths = ItemNames.layout(this.currentText, 100, 7);
        textScroll = 0;
        setMode(48);
    }

    /**
     * Shows a centred caption in mode 65. revealedChars is zeroed after setMode because setMode
     * does not reset it for mode 65.
     */
    public final void showCaption(int scene, int city) {
        focusCity = city;
        currentText = dialogueTexts.get(sceneLineStart[scene]);
        setMode(65);
        revealedChars = 0;
    }

    /**
     * Fills bank 6 of eventScript with a count of 3 and the three text indexes in slots 8 to 10,
     * then opens the choice menu, which writes the picked row into slot 0.
     */
    public final void showChoices(int first, int second, int third) {
        eventScript.setSlot(6, 6, 3);
        eventScript.setSlot(6, 8, first);
        eventScript.setSlot(6, 9, second);
        eventScript.setSlot(6, 10, third);
        setMode(72);
    }

    /**
     * Records find index and shows the banner (mode 73). Finds with a size above 2 are not
     * recorded while MainCanvas.readPacked(36228, 11) returns 0; start-screen effect 11 plays
     * instead.
     */
    public final void discover(int index) {
        if (BattleField.findSizes[index] > 2 && MainCanvas.readPacked(36228, 11) == 0) {
            startScreen.effects.play(11, false, false);
            return;
        }
        BattleField.findFlags[index] = 1;
        BattleField.findFound[index] = 1;
        setMode(73);
        MainCanvas.playOnce(startScreen.soundOne);
    }

    /**
     * Choice menu over the sea view. Confirm writes the row into bank slot 0 and runs eventScript,
     * and up and down move over the count held in slot 6. The box is four glyphs plus 20 wide and
     * count × 18 + 20 high, centred across and ending 20 pixels above the bottom: 3 choices give a
     * box 74 high at y 226. The selected row is drawn in cyan.
     */
    private void drawChoiceMenu(Graphics g) {
        frameCount++;
        if (frameCount > 2) {
            switch (MainCanvas.frameKey) {
                case -6:
                case -5:
                case 53:
                    eventScript.setSlot(6, 0, selection);
                    eventScript.run();
                    break;
                case -2:
                case 56:
                    selection = MainCanvas.nextIndex(selection, eventScript.getSlot(6, 6), false);
                    break;
                case -1:
                case 50:
                    selection = MainCanvas.previousIndex(selection, eventScript.getSlot(6, 6), false);
                    break;
                default:
                    break;
            }
        }
        cursor.draw(g);
        cursor.drawOverlay(g);
        drawHud(g);
        drawWeather(g);
        int count;
        int height = (count = eventScript.getSlot(6, 6)) * 18 + 20;
        int width = (charWidth << 2) + 20;
        int x = 240 - width >> 1;
        int y = 320 - height - 20;
        drawFrame(g, x, y, width, height);
        y += 10;
        for (int i = 0; i < count; i++) {
            g.setColor(0);
            if (i == selection) {
                g.setColor(65535);
            }
            g.drawString(choiceTexts.get(eventScript.getSlot(6, i + 8)), 120, y, 17);
            y += 18;
        }
        StartScreen.drawLeftButton("执行", 16503595, 3887717);
        StartScreen.drawRightButton("", 16503595, 3887717);
    }

    /**
     * Reads the scene data: a signed byte count of portrait ids and then the ids, a signed byte
     * scene count and a short line count. Then come one short start index per scene, one byte line
     * count per scene, and an id byte and a side byte for each line. Counts are read as signed, so
     * values above 127 come back negative and the allocation throws.
     */
    public final void loadScenes(DataInputStream stream) throws IOException {
        portraitCount = stream.readByte();
        portraitIds = new byte[portraitCount];
        stream.readFully(portraitIds);
        sceneCount = stream.readByte();
        lineCount = stream.readShort();
        speakerIds = new byte[lineCount];
        speakerSides = new byte[lineCount];
        sceneLineStart = new short[sceneCount];
        sceneLineCounts = new byte[sceneCount];
        for (int i = 0; i < sceneCount; i++) {
            sceneLineStart[i] = stream.readShort();
        }
        stream.readFully(sceneLineCounts);
        for (int i = 0; i < lineCount; i++) {
            speakerIds[i] = stream.readByte();
            speakerSides[i] = stream.readByte();
        }
    }

    /**
     * Sets the prompt text and the per-unit price, then opens mode 41. tradeIsBuy is set to false
     * here on every call, so the total is shown with a minus sign.
     */
    private void startQuantityPrompt(String header, String box, int price, boolean buying) {
        headerText.delete(0, headerText.length());
        headerText.append(header);
        boxText.delete(0, boxText.length());
        boxText.append(box);
        this.tradeQuantity = price;
        tradeIsBuy = false;
        setMode(41);
    }

    /**
     * Builds a new main VM from the tables loadScript read, so loadScript must run first, and
     * binds slotValues and flagValues as arrays 3 and 4.
     */
    public final void resetScript() {
        mainScript = new ScriptVm(this);
        mainScript.load(scriptLength, scriptOffsets, scriptCodes, scriptArgs, scriptValues);
        mainScript.setBank(3, slotValues);
        mainScript.setBank(4, flagValues);
    }

    /**
     * Builds eventScript from the same layout loadScript reads. Arrays 3 and 4 are the same slotValues
     * and flagValues given to mainScript, so both VMs and this class share them. Array 6 is a
     * fresh 12-int block that the choice menu uses.
     */
    public final void loadEventScript(DataInputStream stream) throws IOException {
        eventScript = new ScriptVm(this);
        int count;
        short[] offsets = new short[(count = stream.readUnsignedShort()) + 1];
        for (int i = 0; i <= count; i++) {
            offsets[i] = stream.readShort();
        }
        short size;
        // codes gets one byte more than args and values, the same layout loadScript reads.
        byte[] codes = new byte[(size = offsets[count]) + 1];
        byte[] args = new byte[size];
        byte[] values = new byte[size];
        stream.readFully(codes);
        stream.readFully(args);
        stream.readFully(values);
        eventScript.load(count, offsets, codes, args, values);
        eventScript.setBank(3, slotValues);
        eventScript.setBank(4, flagValues);
        extraStats = new int[12];
        eventScript.setBank(6, extraStats);
    }

    /**
     * Returns to mode 16 and then steps eventScript once in the same frame; scenes, captions and
     * talks end through here.
     */
    private void closeOverlay() {
        setMode(16);
        eventScript.run();
    }

    /**
     * Upgrade category menu: four rows from messages 42 to 45, with entryIndex kept in 0..3.
     * Confirm stores the row in cityPanel.category and opens mode 85.
     */
    private void drawUpgradeMenu(Graphics g) {
        frameCount++;
        if (frameCount > 2) {
            switch (MainCanvas.frameKey) {
                case -7:
                    setMode(81);
                    return;
                case -6:
                case -5:
                case 53:
                    cityPanel.category = entryIndex;
                    setMode(85);
                    break;
                case -2:
                case 56:
                    entryIndex++;
                    if (entryIndex >= 4) {
                        entryIndex = 3;
                    }
                    break;
                case -1:
                case 50:
                    entryIndex--;
                    if (entryIndex < 0) {
                        entryIndex = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        drawBackground(g);
        drawOutlinedText(g, "选择升级种类", 120, 14, 16763227, 3886181, 17);
        g.drawImage(player.sprites.getImage(3 + player.boatTypes[0] * 5), 120, 96, 3);
        int y = 126;
        for (int i = 0; i < 4; i++) {
            if (i == entryIndex) {
                g.setColor(12951155);
                g.fillRect(9, y, 222, 30);
            }
            drawOutlinedText(g, "升级" + messages.get(i + 42), 120, y, 16777215, 3232874, 17);
            y += 30;
        }
        StartScreen.drawLeftButton("确定", 16503595, 3887717);
        StartScreen.drawRightButton("返回", 16503595, 3887717);
    }

    /**
     * Ship type list: rows 0..2 stand for boat types 1..3, and the row is kept in cityPanel.flag,
     * which setMode does not reset, so it persists between visits. Confirm is refused with a
     * notice while cargo is aboard, or when the current boat type is already that type or higher;
     * otherwise mode 96 asks for payment.
     */
    private void drawShipyardMenu(Graphics g) {
        frameCount++;
        if (frameCount > 2) {
            switch (MainCanvas.frameKey) {
                case -7:
                    setMode(81);
                    return;
                case -6:
                case -5:
                case 53:
                    if (!player.hasSlots()) {
                        if (player.boatTypes[0] >= cityPanel.flag + 1) {
                            dialogStep = 12;
                            showDialog("您的船比这个好", "");
                            break;
                        }
                        setMode(96);
                        break;
                    }
                    dialogStep = 12;
                    showDialog("请先卸货再买船", "");
                    break;
                case -2:
                case 56:
                    entryIndex = cityPanel.flag + 1;
                    if (entryIndex >= 3) {
                        entryIndex = 2;
                    }
                    cityPanel.flag = entryIndex;
                    break;
                case -1:
                case 50:
                    entryIndex = cityPanel.flag - 1;
                    if (entryIndex < 0) {
                        entryIndex = 0;
                    }
                    cityPanel.flag = entryIndex;
                    break;
                default:
                    break;
            }
        }
        drawBackground(g);
        drawOutlinedText(g, "选择船只种类", 120, 14, 16763227, 3886181, 17);
        g.drawImage(player.sprites.getImage(3 + (cityPanel.flag + 1) * 5), 120, 96, 3);
        int y = 126;
        for (int i = 0; i < 3; i++) {
            if (i == cityPanel.flag) {
                g.setColor(12951155);
                g.fillRect(9, y, 222, 30);
            }
            drawOutlinedText(g, messages.get(i + 54), 120, y, 16777215, 3232874, 17);
            y += 30;
        }
        StartScreen.drawLeftButton("购买", 16503595, 3887717);
        StartScreen.drawRightButton("返回", 16503595, 3887717);
    }

    /**
     * Enters a port city. It sets the city, the focus and the in-port state, opens the card menu
     * and closes any dialog, since paintDialog calls it from dialogStep 0. The city's event entry
     * runs with reason code 0, with the city's values 0 and 1 in slotValues[1] and slotValues[2].
     */
    public final void loadCity(int city) {
        cityPanel.current = city;
        cityPanel.cursor = city;
        focusCity = cityPanel.getKind();
        inCity = false;
        setMode(16);
        // setMode(16) has already copied the old scroll into cursorIndex, so both are zeroed
        // afterwards to start on the first card.
        cityPanel.cursorIndex = cityPanel.scroll = 0;
        dialogOpen = false;
        slotValues[0] = 0;
        slotValues[1] = cityPanel.getValue(cityPanel.current, 0);
        slotValues[2] = cityPanel.getValue(cityPanel.current, 1);
        eventScript.enter(1 + cityPanel.current);
        // The track is chosen as in enterCity, but the port tunes are played with playOnce;
        // musicIndex 0 gives track 0, which plays nothing.
        int track;
        if (startScreen.musicIndex == 0) {
            track = 0;
        } else if (startScreen.musicIndex == 1) {
            track = MainCanvas.randomInt(1, 6);
        } else {
            track = MainCanvas.randomInt(1, 3);
        }
        // City 0 always plays soundTwo when music is on. Other cities pick a tune at random.
        if (city == 0 && startScreen.musicIndex != 0) {
            MainCanvas.playOnce(startScreen.soundTwo);
            return;
        }
        switch (track) {
            case 1:
                MainCanvas.playOnce(startScreen.soundNine);
                return;
            case 2:
                MainCanvas.playOnce(startScreen.soundTen);
                return;
            case 3:
                MainCanvas.playOnce(startScreen.soundEleven);
                break;
            default:
                break;
        }
    }
}
