/*
 * Holds the shop, item, animation and map-marker tables read from data streams, and draws the shop
 * screens: the buy or sell item list, the upgrade, investment and bank amount dialogs, a row of
 * slot icons and the map markers. The load methods fill parallel arrays that the rest of the class
 * indexes by shop, item, frame or marker, so loadCities and loadItems must run before any price or
 * stock lookup. Most per-shop lookups read the shop named by current, while getKind and
 * getSlotIcon use cursor. getPrice and getUpgradePrice scale a base price by the shop's ratio and
 * its first state value. The three dialogs share the frame field as the chosen amount, take money
 * from ScriptVm.registers[5] (the bank also uses register 6), and then switch mode through
 * game.setMode.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen {
    MainScreen game;
    /**
     * Index read by getKind, which takes a shopData record, and by getSlotIcon, which takes an
     * eight-byte slotIcons group; it is separate from current.
     */
    int cursor = 0;
    /**
     * Shop whose record, stock, ratio and state the prices, dialogs and most getters read.
     */
    int current = 0;
    public int animationCount;
    public int animationFrameCount;
    /**
     * animationStart[a] is where animation a begins in animationFrames and animationLength[a] is
     * its step count; each animationFrames entry is a frame index for drawFrame.
     */
    public byte[] animationStart;
    public byte[] animationLength;
    public byte[] animationFrames;
    public byte[] shopExtra;
    // 31 bytes per shop record
    public byte[] shopData;

    /**
     * Percentage multiplier per shop, used by both price methods; resetShops sets it to 100 and
     * each upgrade purchase raises the current shop's value by one, up to 130.
     */
    public short[] ratios;

    public int shopCount;

    // three values per shop: x, y, invested money
    public int[] shopState;
    public int selectedShop;
    // eight icon slots per cursor entry
    public byte[] slotIcons;
    /**
     * Marker count set by loadMarkers; it is the length of each marker array and the loop bound in
     * findMarkerTarget and drawMarkers.
     */
    private static int cursorTime;
    /**
     * loadMarkers sets every entry to 1, and only markers holding 1 are found or drawn.
     */
    private static byte[] markerActive;
    private static byte[] markerMap;
    private static byte[] markerX;
    private static byte[] markerY;
    private static byte[] markerType;
    /**
     * Value handed back by findMarkerTarget for the marker that the boat overlaps.
     */
    private static short[] markerTarget;
    private int itemCount;
    // six prices per item, chosen by the shop's price column
    private short[] itemPrices;
    /**
     * Per-item offset added to sprite 184 to get the item's icon; each value is read as a signed
     * byte into a short.
     */
    public short[] itemIcons;
    private int stockSize;
    // four stocked items per shop
    private byte[] shopStock;
    private int spriteAnimCount;
    private byte[] spriteAnimStart;
    private byte[] spriteAnimLength;
    private int frameCount;
    private byte[] frameLeft;
    private byte[] frameTop;
    private byte[] frameRight;
    private byte[] frameBottom;
    private byte[] framePartCount;
    /**
     * framePartStart[f] is the first entry in the part arrays for frame f, and framePartCount[f]
     * is how many consecutive parts drawFrame draws.
     */
    private short[] framePartStart;
    private int partCount;
    /**
     * Zero means the part draws nothing; any other value v, read as unsigned, picks sprite image v
     * - 1.
     */
    private byte[] partImage;
    private byte[] partX;
    private byte[] partY;
    private byte[] partTransform;
    /**
     * Step within the playing animation, shared by all animations and advanced once per
     * drawAnimation call.
     */
    private int animFrame = 0;
    /**
     * Row index that drawItemList highlights.
     */
    int selected = 0;
    ItemNames names;
    /**
     * Amount chosen in the upgrade, invest and bank dialogs; right raises it, left lowers it, and
     * it never goes below zero.
     */
    int frame = 0;
    /**
     * Set to 4 when an arrow press changes frame. Each drawn frame lowers it by one, and the odd
     * values 3 and 1 shift that arrow 2 pixels outward, so the arrow jumps twice over four frames.
     */
    int leftIcon = 0;
    int rightIcon = 0;
    /**
     * Upgrade kind from 0 to 3, which picks the player stat, the base price and the boat value in
     * drawUpgrade.
     */
    int category = 0;
    int flag = 0;
    /**
     * Slot that drawSlots draws raised, with backing sprite 55.
     */
    int cursorIndex = 0;
    public int scroll = 0;

    public ShopScreen(MainScreen game) {
        this.game = game;
    }

    /**
     * Returns each shop to its loaded start. State values 0 and 1 become bytes 4 and 5 of its
     * record times 128, so a byte of 5 gives 640; invested money is cleared and the ratio goes
     * back to 100.
     */
    public final void resetShops() {
        for (int shop = 0; shop < shopCount; ++shop) {
            shopState[3 * shop] = shopData[31 * shop + 4] << 7;
            shopState[3 * shop + 1] = shopData[31 * shop + 5] << 7;
            shopState[3 * shop + 2] = 0;
            ratios[shop] = 100;
        }

    }

    /**
     * Gives 0 for a shop outside the loaded range or an index outside 0 to 2, instead of throwing.
     */
    public final int getValue(int shop, int index) {
        return shop >= 0 && shop < shopCount ? (index >= 0 && index <= 2 ? shopState[3 * shop + index] : 0) : 0;
    }

    /**
     * Stream layout is a short count, then per marker a map byte, a type byte, a short target and
     * the x and y tile bytes. The arrays are static, so every ShopScreen shares the markers.
     */
    public static void loadMarkers(DataInputStream stream) throws IOException {
        markerActive = new byte[cursorTime = stream.readShort()];
        markerMap = new byte[cursorTime];
        markerX = new byte[cursorTime];
        markerY = new byte[cursorTime];
        markerType = new byte[cursorTime];
        markerTarget = new short[cursorTime];

        for (int i = 0; i < cursorTime; ++i) {
            markerActive[i] = 1;
            markerMap[i] = stream.readByte();
            markerType[i] = stream.readByte();
            markerTarget[i] = stream.readShort();
            markerX[i] = stream.readByte();
            markerY[i] = stream.readByte();
        }

    }

    /**
     * Stream layout is a short item count and a short stock count, then per item one icon byte and
     * six short prices, then stockSize records of four stock bytes each.
     */
    public final void loadItems(DataInputStream dataInputStream) throws IOException {
        this.itemCount = dataInputStream.readShort();
        this.stockSize = dataInputStream.readShort();
        this.itemPrices = new short[this.itemCount * 6];
        this.itemIcons = new short[this.itemCount];

        for (int item = 0; item < this.itemCount; ++item) {
            this.itemIcons[item] = dataInputStream.readByte();

            for (int column = 0; column < 6; ++column) {
                this.itemPrices[item * 6 + column] = dataInputStream.readShort();
            }
        }

        // Shifting left by 2 gives four bytes per stock record; readFully throws EOFException if
        // the stream ends early.
        this.shopStock = new byte[this.stockSize << 2];
        dataInputStream.readFully(this.shopStock);
    }

    /**
     * Reads slot 0 to 3 of the current shop's stock record; for shop 2, slot 1 is shopStock[9].
     */
    public final int getStockItem(int slot) {
        return this.shopStock[slot + (this.current << 2)];
    }

    /**
     * Reads an unsigned-byte animation count with start and length columns, then an unsigned-byte
     * frame count with bound, part-count and short part-start columns, then an unsigned-short part
     * count with image, x, y and transform columns, each table stored one whole column at a time.
     */
    public final void loadAnimations(DataInputStream dataInputStream) throws IOException {
        this.spriteAnimCount = dataInputStream.readUnsignedByte();
        this.spriteAnimStart = new byte[this.spriteAnimCount];
        this.spriteAnimLength = new byte[this.spriteAnimCount];
        dataInputStream.readFully(this.spriteAnimStart);
        dataInputStream.readFully(this.spriteAnimLength);
        this.frameCount = dataInputStream.readUnsignedByte();
        this.frameLeft = new byte[this.frameCount];
        this.frameTop = new byte[this.frameCount];
        this.frameRight = new byte[this.frameCount];
        this.frameBottom = new byte[this.frameCount];
        this.framePartCount = new byte[this.frameCount];
        dataInputStream.readFully(this.frameLeft);
        dataInputStream.readFully(this.frameTop);
        dataInputStream.readFully(this.frameRight);
        dataInputStream.readFully(this.frameBottom);
        dataInputStream.readFully(this.framePartCount);
        this.framePartStart = new short[this.frameCount];

        // The short values are read one at a time because readFully only fills byte arrays.
        for (int i = 0; i < this.frameCount; i++) {
            this.framePartStart[i] = dataInputStream.readShort();
        }

        this.partCount = dataInputStream.readUnsignedShort();
        this.partImage = new byte[this.partCount];
        this.partX = new byte[this.partCount];
        this.partY = new byte[this.partCount];
        this.partTransform = new byte[this.partCount];
        dataInputStream.readFully(this.partImage);
        dataInputStream.readFully(this.partX);
        dataInputStream.readFully(this.partY);
        dataInputStream.readFully(this.partTransform);
    }

    /**
     * An unsigned-byte count n is followed by n groups of eight icon bytes, so 3 groups read 24
     * bytes.
     */
    public final void loadCards(DataInputStream dataInputStream) throws IOException {
        this.slotIcons = new byte[dataInputStream.readUnsignedByte() << 3];
        dataInputStream.readFully(this.slotIcons);
    }

    /**
     * Reads an unsigned-byte shop count and 31 bytes per shop, sizes shopState and ratios to
     * match, then calls resetShops, which needs both arrays allocated.
     */
    public final void loadCities(DataInputStream dataInputStream) throws IOException {
        this.shopCount = dataInputStream.readUnsignedByte();
        this.shopData = new byte[this.shopCount * 31];
        dataInputStream.readFully(this.shopData);
        this.shopState = new int[3 * this.shopCount];
        this.ratios = new short[this.shopCount];
        this.resetShops();
    }

    /**
     * Reads the tables that drawAnimation uses: an unsigned-byte animation count with start and
     * length columns, then an unsigned-byte count of frame-index bytes.
     */
    public final void loadStats(DataInputStream dataInputStream) throws IOException {
        this.animationCount = dataInputStream.readUnsignedByte();
        this.animationStart = new byte[this.animationCount];
        this.animationLength = new byte[this.animationCount];
        dataInputStream.readFully(this.animationStart);
        dataInputStream.readFully(this.animationLength);
        this.animationFrameCount = dataInputStream.readUnsignedByte();
        this.animationFrames = new byte[this.animationFrameCount];
        dataInputStream.readFully(this.animationFrames);
    }

    /**
     * Draws the frame's parts in order from framePartStart, each offset from (x, y) by its partX
     * and partY bytes, so later parts land on top of earlier ones.
     */
    final void drawFrame(int frameIndex, int x, int y) {
        int part = this.framePartStart[frameIndex];

        for (int i = 0; i < this.framePartCount[frameIndex]; ++i) {
            int image;
            // Masking with 255 turns the signed byte into 0 to 255, so stored values above 127
            // still pick sprites 127 to 254.
            if ((image = 255 & this.partImage[part]) != 0) {
                this.game.sprites.getImage(image - 1);
                MainCanvas.drawSprite(this.game.sprites.getImage(image - 1), x + this.partX[part], y + this.partY[part], this.partTransform[part]);
            }

            ++part;
        }

    }

    /**
     * Advances the shared step, wraps it to 0 at the animation's length, and draws the frame at
     * (45, 115). With length 3 the steps drawn go 1, 2, 0, 1, because the increment comes before
     * the first draw.
     */
    public final void drawAnimation(int animation, int unused) {
        ++this.animFrame;
        if (this.animFrame >= this.animationLength[animation]) {
            this.animFrame = 0;
        }

        this.drawFrame(this.animationFrames[this.animationStart[animation] + this.animFrame], 45, 115);
    }

    /**
     * Draws the column headings, then one 30-pixel row per entry starting at y 117, each with the
     * item's icon, name and a price from getPrice. Buying lists the current shop's stock; selling
     * lists the player's items.
     */
    public final void drawItemList(Graphics g, boolean buying) {
        g.setColor(7158827);
        g.drawString("物品", 55, 78, 20);
        g.drawString("价格", 137, 78, 20);
        int y = 117;
        String text;
        if (buying) {
            // The number of stock slots listed is game.getTier(current).
            for (int cnt = 0; cnt < this.game.getTier(this.current); ++cnt) {
                int idx = this.getStockItem(cnt);
                int price = this.getPrice(idx, true);
                // Rows are 30 pixels apart from y 117, and the row at index selected gets the
                // highlight bar.
                if (cnt == this.selected) {
                    g.setColor(12951155);
                    g.fillRect(9, y, 222, 30);
                }

                g.setColor(9268024);
                // Anchor 20 is TOP|LEFT in MIDP Graphics, so the icon's top-left corner sits at
                // (15, y).
                g.drawImage(this.game.sprites.getImage(184 + this.itemIcons[idx]), 15, y, 20);
                MainScreen.drawOutlinedText(g, this.names.get(idx), 55, y, 16777215, 3232874, 20);
                text = (new StringBuffer()).append(price).append("").toString();
                MainScreen.drawOutlinedText(g, text, 137, y, 16777215, 3232874, 20);
                y += 30;
            }
        } else {
        	for(int index = 0; index < game.itemList.length(); index++) {
        		// The highlight is drawn before the quantity test, and an entry with zero quantity
        		// takes no row, so selected counts every itemList entry.
        		if(index == this.selected) {
        			g.setColor(12951155);
        			g.fillRect(9, y, 222, 30);
        		}
        		
        		g.setColor(9268024);
        		
        		// Each itemList character indexes slotIds for the item and slotCounts for its quantity.
        		short itemId = game.player.slotIds[game.itemList.charAt(index)];
        		short qty;

                if ((qty = game.player.slotCounts[game.itemList.charAt(index)]) != 0) {
                    // getPrice halves this when the current shop stocks the item.
                    int price = this.getPrice(itemId, false);
                    g.drawImage(this.game.sprites.getImage(184 + this.itemIcons[itemId]), 15, y, 20);
                    MainScreen.drawOutlinedText(g, this.names.get(itemId), 55, y, 16777215, 3232874, 20);
                    String priceText = (new StringBuffer()).append(price).append("").toString();
                    MainScreen.drawOutlinedText(g, priceText, 137, y, 16777215, 3232874, 20);
                    y += 30;
                }
        	}
        }

        StartScreen.drawLeftButton("交易", 16503595, 3887717);
        StartScreen.drawRightButton("返回", 16503595, 3887717);
    }

    /**
     * Called once per frame. It handles keys for the amount of the current category, buys it with
     * registers[5] at getUpgradePrice's unit price, then draws the dialog. Each purchase raises
     * the shop ratio, so later upgrades there cost more.
     */
    public final void drawUpgrade(Graphics g) {
        ++this.game.frameCount;
        int unitPrice = this.getUpgradePrice(this.category);
        int currentBonus = 0;
        // currentBonus is how much of this category has already been bought.
        switch(this.category) {
        case 0:
            currentBonus = this.game.player.boltHp;
            break;
        case 1:
            currentBonus = this.game.player.boostSize;
            break;
        case 2:
            currentBonus = this.game.player.boostPower;
            break;
        case 3:
            currentBonus = this.game.player.bonusCapacity;
        }

        // Keys are read only from the third call after frameCount is set to 0.
        if (this.game.frameCount > 2) {
            int key = MainCanvas.frameKey;
            // held arrow and number keys repeat
            switch(MainCanvas.keyPressed) {
            case -4:
            case -3:
            case 52:
            case 54:
                key = MainCanvas.keyPressed;
            // The fall-through is intended: the inner switch runs for every key, with key replaced
            // by keyPressed only for the four arrow and number codes.
            default:
                switch(key) {
                case -7:
                    this.game.setMode(82);
                    this.game.frameCount = 0;
                    return;
                case -6:
                case -5:
                case 53:
                    // With nothing chosen, a confirm does nothing and returns before the dialog is
                    // drawn this frame.
                    if (this.frame == 0) {
                        return;
                    }

                    // Total cost is frame times unitPrice; with a unit price of 220 and frame 3,
                    // registers[5] must hold at least 660.
                    if (ScriptVm.registers[5] >= this.frame * unitPrice) {
                        ScriptVm.registers[5] -= this.frame * unitPrice;
                        switch(this.category) {
                        case 0:
                            this.game.player.boltHp += this.frame;
                            break;
                        case 1:
                            this.game.player.boostSize += this.frame;
                            break;
                        case 2:
                            this.game.player.boostPower += this.frame;
                            break;
                        case 3:
                            this.game.player.bonusCapacity += this.frame;
                        }

                        // updateStats can change boatHpCur[0]. It is put back so that only a
                        // category 0 upgrade keeps the new value.
                        short savedValue = this.game.player.boatHpCur[0];
                        this.game.player.updateStats();
                        if (this.category != 0) {
                            this.game.player.boatHpCur[0] = savedValue;
                        }

                        // The ratio rises by one per purchase, whatever amount was bought, and the
                        // check below caps it at 130.
                        ++this.ratios[this.current];
                        MainCanvas.playLoop(null);
                        if (this.frame == 0) {
                            break;
                        }

                        if (this.ratios[this.current] > 130) {
                            this.ratios[this.current] = 130;
                        }

                        this.game.setMode(82);
                        this.game.frameCount = 0;
                        return;
                    }

                    // Short of money, dialog step 12 shows the message, and the amount and stats
                    // stay unchanged.
                    this.game.dialogStep = 12;
                    this.game.showDialog("您的钱不够", "");
                    break;
                case -4:
                case 54:
                    ++this.frame;
                    // The cap is half the boat's base value minus what was already bought; with
                    // base 40 and 5 bought, frame stops at 15.
                    int maxAmount = this.game.player.getBoatShort(this.game.player.boatTypes[0], this.category) / 2 - currentBonus;
                    if (this.frame > maxAmount) {
                        this.frame = maxAmount;
                        break;
                    }

                    this.rightIcon = 4;
                    break;
                case -3:
                case 52:
                    --this.frame;
                    if (this.frame < 0) {
                        this.frame = 0;
                        break;
                    }

                    this.leftIcon = 4;
                }
            }
        }

        // rangeMin is the base plus the amount bought and rangeMax is one and a half times the
        // base. With base 40 and 5 bought the header shows 45-60, a span that matches the 15 the
        // cap above still allows.
        int rangeMin = this.game.player.getBoatShort(this.game.player.boatTypes[0], this.category) + currentBonus;
        int rangeMax = this.game.player.getBoatShort(this.game.player.boatTypes[0], this.category) * 3 / 2;
        this.game.drawFrame(g, 0, 192, 240, 128);
        g.setColor(0);
        String text = (new StringBuffer()).append("最大升级: ").append(rangeMin).append("-").append(rangeMax).toString();
        g.drawString(text, 15, 206, 20);
        int leftOffset = 0;
        if (this.leftIcon > 0) {
            if ((this.leftIcon & 1) == 1) {
                leftOffset = 2;
            }

            --this.leftIcon;
        }

        g.drawImage(this.game.sprites.getImage(123), 16 - leftOffset, 226, 20);
        int rightOffset = 0;
        if (this.rightIcon > 0) {
            if ((this.rightIcon & 1) == 1) {
                rightOffset = 2;
            }

            --this.rightIcon;
        }

        // Anchor 24 is TOP|RIGHT, so the mirrored arrow's right edge sits at 224 plus its nudge.
        MainCanvas.drawMirrored(this.game.sprites.getImage(123), rightOffset + 224, 226, 24);
        text = (new StringBuffer()).append(this.frame).append("").toString();
        g.drawString(text, 120, 226, 17);
        // The change line runs from rangeMin to rangeMin plus the chosen amount, labelled with
        // message 42 plus category.
        g.drawString((new StringBuffer()).append(this.game.messages.get(42 + this.category)).append("变化 ").append(rangeMin).append("-").append(rangeMin + this.frame).toString(), 15, 246, 20);
        text = (new StringBuffer()).append("花费 ").append(MainScreen.formatMoney(this.frame * unitPrice)).toString();
        g.drawString(text, 15, 266, 20);
        text = (new StringBuffer()).append("资产 ").append(MainScreen.formatMoney(ScriptVm.registers[5])).toString();
        g.drawString(text, 125, 266, 20);
        StartScreen.drawLeftButton("确定", 16503595, 3887717);
        StartScreen.drawRightButton("返回", 16503595, 3887717);
    }

    /**
     * Picks an amount in units of 10000. On confirm it moves the amount from cash in registers[5]
     * into the current shop's invested money, shopState index 2, then returns to previousMode.
     */
    public final void drawInvest(Graphics g) {
        ++this.game.frameCount;
        if (this.game.frameCount > 2) {
            // Only frameKey is read here, so unlike drawUpgrade and drawBank a held arrow does not
            // repeat.
            int key = MainCanvas.frameKey;
            switch(key) {
            case -7:
                this.game.setMode(this.game.previousMode);
                this.game.frameCount = 0;
                return;
            case -6:
            case -5:
            case 53:
                if (this.frame == 0) {
                    return;
                }

                if (ScriptVm.registers[5] >= this.frame * 10000) {
                    ScriptVm.registers[5] -= this.frame * 10000;
                    this.shopState[3 * this.current + 2] += this.frame * 10000;
                    MainCanvas.playLoop(null);
                    if (this.frame == 0) {
                        break;
                    }

                    this.game.setMode(this.game.previousMode);
                    this.game.frameCount = 0;
                    return;
                }

                this.game.dialogStep = 12;
                this.game.showDialog("您的钱不够", "");
                break;
            case -4:
            case 54:
                ++this.frame;
                // Raising past the cash rolls back, so with 35000 cash frame stops at 3.
                if (this.frame * 10000 > ScriptVm.registers[5]) {
                    --this.frame;
                    break;
                }

                this.rightIcon = 4;
                break;
            case -3:
            case 52:
                --this.frame;
                if (this.frame < 0) {
                    this.frame = 0;
                    break;
                }

                this.leftIcon = 4;
            }
        }

        this.game.drawFrame(g, 0, 192, 240, 128);
        g.setColor(0);
        // Anchor 17 is TOP|HCENTER, so the prompt is centred on x 120.
        g.drawString("输入投资额(万)", 120, 206, 17);
        int leftOffset = 0;
        if (this.leftIcon > 0) {
            if ((this.leftIcon & 1) == 1) {
                leftOffset = 2;
            }

            --this.leftIcon;
        }

        g.drawImage(this.game.sprites.getImage(123), 16 - leftOffset, 226, 20);
        int rightOffset = 0;
        if (this.rightIcon > 0) {
            if ((this.rightIcon & 1) == 1) {
                rightOffset = 2;
            }

            --this.rightIcon;
        }

        MainCanvas.drawMirrored(this.game.sprites.getImage(123), rightOffset + 224, 226, 24);
        String text = (new StringBuffer()).append(this.frame * 10000).append("").toString();
        g.drawString(text, 120, 226, 17);
        text = (new StringBuffer()).append("花费 ").append(MainScreen.formatMoney(this.frame * 10000)).toString();
        g.drawString(text, 15, 246, 20);
        text = (new StringBuffer()).append("资产 ").append(MainScreen.formatMoney(ScriptVm.registers[5])).toString();
        g.drawString(text, 125, 246, 20);
        StartScreen.drawLeftButton("确定", 16503595, 3887717);
        StartScreen.drawRightButton("返回", 16503595, 3887717);
    }

    // mode 87 deposits cash, otherwise withdraws savings
    public final void drawBank(Graphics g) {
        // Uses the same amount picker as drawInvest, in units of 10000 with held arrows repeating
        // as in drawUpgrade. The limit when raising is cash in mode 87 and savings otherwise.
        ++this.game.frameCount;
        if (this.game.frameCount > 2) {
            int key = MainCanvas.frameKey;
            switch(MainCanvas.keyPressed) {
            case -4:
            case -3:
            case 52:
            case 54:
                key = MainCanvas.keyPressed;
            default:
                switch(key) {
                case -7:
                    this.game.setMode(this.game.previousMode);
                    this.game.frameCount = 0;
                    return;
                case -6:
                case -5:
                case 53:
                    if (this.frame == 0) {
                        return;
                    }

                    // The balance is not checked on confirm; the raise step below keeps frame
                    // times 10000 within the source register.
                    MainCanvas.playLoop(null);
                    // In mode 87 the amount moves from cash, registers[5], to savings,
                    // registers[6]. In any other mode it moves back.
                    if (this.game.mode == 87) {
                        ScriptVm.registers[5] -= this.frame * 10000;
                        ScriptVm.registers[6] += this.frame * 10000;
                    } else {
                        ScriptVm.registers[5] += this.frame * 10000;
                        ScriptVm.registers[6] -= this.frame * 10000;
                    }

                    if (this.frame == 0) {
                        break;
                    }

                    this.game.setMode(this.game.previousMode);
                    this.game.frameCount = 0;
                    return;

                case -4:
                case 54:
                    ++this.frame;
                    // For example, in mode 87 with 25000 cash, frame stops at 2.
                    if (this.game.mode == 87) {
                        if (this.frame * 10000 > ScriptVm.registers[5]) {
                            --this.frame;
                            break;
                        }

                        this.rightIcon = 4;
                        break;
                    } else {
                        if (this.frame * 10000 > ScriptVm.registers[6]) {
                            --this.frame;
                            break;
                        }

                        this.rightIcon = 4;
                        break;
                    }
                case -3:
                case 52:
                    --this.frame;
                    if (this.frame < 0) {
                        this.frame = 0;
                        break;
                    }

                    this.leftIcon = 4;
                }
            }
        }

        this.game.drawFrame(g, 0, 192, 240, 128);
        g.setColor(0);
        if (this.game.mode == 87) {
            g.drawString("输入存款额(万)", 120, 206, 17);
        } else {
            g.drawString("输入取款额(万)", 120, 206, 17);
        }

        int leftOffset = 0;
        if (this.leftIcon > 0) {
            if ((this.leftIcon & 1) == 1) {
                leftOffset = 2;
            }

            --this.leftIcon;
        }

        g.drawImage(this.game.sprites.getImage(123), 16 - leftOffset, 226, 20);
        int rightOffset = 0;
        if (this.rightIcon > 0) {
            if ((this.rightIcon & 1) == 1) {
                rightOffset = 2;
            }

            --this.rightIcon;
        }

        MainCanvas.drawMirrored(this.game.sprites.getImage(123), rightOffset + 224, 226, 24);
        String text = (new StringBuffer()).append(this.frame * 10000).append("").toString();
        g.drawString(text, 120, 226, 17);
        // Both balances are shown as they would stand after confirming the chosen amount.
        if (this.game.mode == 87) {
            text = (new StringBuffer()).append("存款 ").append(MainScreen.formatMoney(ScriptVm.registers[6] + this.frame * 10000)).toString();
            g.drawString(text, 15, 246, 20);
            text = (new StringBuffer()).append("现金 ").append(MainScreen.formatMoney(ScriptVm.registers[5] - this.frame * 10000)).toString();
            g.drawString(text, 125, 246, 20);
        } else {
            text = (new StringBuffer()).append("现金 ").append(MainScreen.formatMoney(ScriptVm.registers[5] + this.frame * 10000)).toString();
            g.drawString(text, 15, 246, 20);
            text = (new StringBuffer()).append("存款 ").append(MainScreen.formatMoney(ScriptVm.registers[6] - this.frame * 10000)).toString();
            g.drawString(text, 125, 246, 20);
        }

        StartScreen.drawLeftButton("确定", 16503595, 3887717);
        StartScreen.drawRightButton("返回", 16503595, 3887717);
    }

    // selling an item the shop stocks pays half; result is capped at 9999
    public final int getPrice(int item, boolean buying) {
        // Byte 0 of the current shop's record picks one of the item's six prices. With a base of
        // 300, ratio 100 and state value 640, the result is 300 * (100 + 640 / 256) / 100 = 306.
        int cnt = this.current;
        byte column = this.shopData[cnt * 31];
        int basePrice = this.itemPrices[item * 6 + column];
        int cost;
        if (!buying) {
            // Only the current shop's four stock slots are checked, and the first match halves the
            // base, so 300 becomes 150.
            for(cost = 0; cost < 4; ++cost) {
                int stocked = this.getStockItem(cost);

                if (stocked == item) {
                    basePrice /= 2;
                    break;
                }
            }
        }

        // Integer division truncates at each step, so fractions of a percent and of a price unit
        // are dropped.
        cost = basePrice * (this.ratios[this.current] + this.getValue(this.current, 0) / 256) / 100;
        if (cost > 9999) {
            cost = 9999;
        }

        return cost;
    }

    /**
     * Sets a base price per category, or 0 for any other value, and scales it like getPrice but by
     * one percent per 64 of state value 0 and with no cap. Category 0 with ratio 100 and state 640
     * costs 200 * 110 / 100 = 220.
     */
    public final int getUpgradePrice(int category) {
        int price = 0;
        switch(category) {
        case 0:
            price = 200;
            break;
        case 1:
            price = 150;
            break;
        case 2:
            price = 4000;
            break;
        case 3:
            price = 300;
            break;
        case 4:
            price = 10;
        }

        price = price * (this.ratios[this.current] + this.getValue(this.current, 0) / 64) / 100;
        return price;
    }

    /**
     * Draws up to eight slot icons in a row: in mode 16 from bytes 7 to 14 of the current shop's
     * record, otherwise from the cursor's slotIcons group.
     */
    public final void drawSlots(Graphics g) {
        int x = 0;
        int unused = 0;

        ++this.game.idleCount;
        for(int i = 0; i < 8; ++i) {
            int icon;
            if (this.game.mode == 16) {
                icon = this.getShopIcon(i);
            } else {
                icon = this.getSlotIcon(i);
            }

            // Zero marks an empty slot: it is not drawn and takes no space, so the next icon takes
            // its x.
            if (icon != 0) {
                int lift;
                // The cursorIndex slot uses backing sprite 55 and sits 10 pixels higher, and its
                // icon rises with it.
                if (i == this.cursorIndex) {
                    this.game.sprites.getImage(55);
                    lift = 10;
                } else {
                    this.game.sprites.getImage(54);
                    lift = 0;
                }

                g.drawImage(this.game.sprites.currentImage, x + 35, 235 - lift, 20);
                // An icon value v draws sprite v + 55, and the draw uses sprites.currentImage
                // after this getImage call, with anchor 3 centring it.
                this.game.sprites.getImage(icon + 56 - 1);
                g.drawImage(this.game.sprites.currentImage, x + 48, 266 - lift, 3);
                x += 22;
            }
        }

    }

    /**
     * Index 0 reads byte 15 of the current shop's record; the level values start at byte 23.
     */
    public final int getSlotValue(int index) {
        int offset = this.current * 31 + 15;
        return this.shopData[offset + index];
    }

    /**
     * Byte 1 of the record chosen by cursor, not current.
     */
    public final int getKind() {
        int offset = this.cursor * 31 + 1;
        return this.shopData[offset];
    }

    public final int getLevelValue(int index) {
        int offset = this.current * 31 + 23;
        return this.shopData[offset + index];
    }

    /**
     * Byte 2 of the shop's record; getShopY reads byte 3.
     */
    public final int getShopX(int shop) {
        return this.shopData[shop * 31 + 2];
    }

    public final int getShopY(int shop) {
        return this.shopData[shop * 31 + 3];
    }

    /**
     * cursor shifted left by 3 picks the eight-byte group, so cursor 2 with index 5 reads
     * slotIcons[21].
     */
    public final int getSlotIcon(int index) {
        int offset = this.cursor << 3;
        return this.slotIcons[offset + index];
    }

    public final int getShopIcon(int index) {
        int offset = this.current * 31 + 7;
        return this.shopData[offset + index];
    }

    // marker positions are stored in 16-pixel tiles
    public final int findMarkerTarget() {
        for(int i = 0; i < cursorTime; ++i) {
            if (markerActive[i] == 1 && markerMap[i] == this.game.cursor.scene && markerType[i] == 4 && intersects((markerX[i] << 4) - 20, (markerY[i] << 4) - 20, 40, 40, this.game.player.boatPixelX[0] - 20, this.game.player.boatPixelY[0] - 20, 40, 40)) {
                return markerTarget[i];
            }
        }

        return -1;
    }

    /**
     * Uses the same filter as findMarkerTarget and draws sprite 169 centred, with anchor 3, on the
     * marker's tile times 16.
     */
    public final void drawMarkers(Graphics g) {
        for(int i = 0; i < cursorTime; ++i) {
            if (markerActive[i] == 1 && markerMap[i] == this.game.cursor.scene && markerType[i] == 4) {
                g.drawImage(this.game.sprites.getImage(169), markerX[i] << 4, markerY[i] << 4, 3);
            }
        }

    }

    /**
     * Edges are inclusive, so boxes that only touch count as overlapping; each width and height is
     * added to its left and top coordinate.
     */
    public static final boolean intersects(int x1, int y1, int width1, int height1, int x, int y, int width, int height) {
        return y + height >= y1 && y <= y1 + height1 && x + width >= x1 && x <= x1 + width1;
    }
}
