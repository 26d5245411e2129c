import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    GameMain owner;
    boolean running = true;
    boolean busy = false;
    boolean ready = false;
    boolean finished = false;
    long lastFrameTime;
    static int screenWidth = 0;
    static int screenHeight = 0;
    static int[] colors;
    static Font[] fonts;
    static long frameTicks = 0L;
    static Image backBuffer = null;
    static int colorIndex = 0;
    boolean busy2 = false;
    Loader loader;
    public static short[][] frameTable2;
    public static short[] imageIds;
    public static byte[] frameIndexes;
    public static short[] spriteX;
    public static short[] spriteY;
    static int dirty;
    public boolean quitAllowed = false;
    public int mapWidthPx;
    public int gameState;
    public int bgIndex;
    public short[] animFrames;
    byte mode = -1;
    byte pendingParam = -1;
    Vector eventQueue = new Vector();
    Region currentRegion;
    public byte keyStart;
    public byte baseX;
    public byte baseY;
    public byte fontHeightSmall;
    public byte fontHeight;
    public int visibleRows;
    public byte[] flagBytes;
    public String[][] rows;
    public int scrollOffset;
    public static byte[][] globalNames;
    public static byte lastLevel;
    public static byte[] footer;
    public static byte currentTab;
    public static byte currentIndex;
    public static int[] globalValues;
    int state = -1;
    boolean initialized = false;
    static int shapeCount = shapeData.length;
    static byte[] frameStates = new byte[shapeCount];
    short[] itemBounds = new short[100];
    short[] animStates = new short[30];
    short[] itemState = new short[10];
    int arrowIndex = 30;

    public void drawWrappedText(String[] lines, int index, Font font, Graphics graphics) {
        if (itemBounds[index * 10 + 5] == 1) {
            short flags = itemBounds[index * 10 + 4];
            short left = itemBounds[index * 10];
            int top = itemBounds[index * 10 + 1];
            short width = itemBounds[index * 10 + 2];
            short height = itemBounds[index * 10 + 3];
            int lineHeight = font.getHeight();
            if ((flags & 8) == 8) {
                top += (height - lineHeight) / 2;
            }
            String[] textLines = lines;
            int totalHeight = textLines.length * lineHeight;
            int totalWidth = font.stringWidth(textLines[0]);
            int alignLeft = (flags & 1) == 1 ? 1 : 0;
            int alignRight = (flags & 2) == 2 ? 1 : 0;
            int alignCenter = (flags & 4) == 4 ? 1 : 0;
            int scrollable = (flags & 16) == 16 ? 1 : 0;
            int vScroll = (flags & 64) == 64 ? 1 : 0;
            int clipToBox = (flags & 32) == 32 ? 1 : 0;
            int drawX = 0;
            int animating = animStates[index * 3] != 0 ? 1 : 0;
            int maxWidth = 0;
            short scrollA = animStates[index * 3];
            short scrollB = animStates[index * 3 + 1];
            int overflow = 0;
            int wrapGap = -1;

            label224:
            {
                if (vScroll == 0) {
                    if (scrollable == 0) {
                        break label224;
                    }

                    int maxOffset = totalWidth - width + 20;
                    int offset = animStates[index * 3 + 2];
                    if (offset < 0) {
                        offset = -offset;
                    }

                    if (totalWidth > width) {
                        overflow = 1;
                        if (offset >= maxOffset) {
                            wrapGap = totalWidth + 20;
                        }
                    } else if (scrollB == 0) {
                        animStates[index * 3 + 2] = 0;
                    }

                    if (totalHeight > height) {
                        overflow = 1;
                        if (totalHeight <= offset) {
                            animStates[index * 3 + 2] = (short) height;
                        }
                    } else if (scrollA == 0) {
                        animStates[index * 3 + 2] = 0;
                    }
                } else {
                    if (scrollable == 0) {
                        break label224;
                    }

                    if (totalWidth > width) {
                        overflow = 1;
                    } else if (scrollB == 0) {
                        animStates[index * 3 + 2] = 0;
                    }

                    if (totalHeight > height) {
                        overflow = 1;
                    } else if (scrollA == 0) {
                        animStates[index * 3 + 2] = 0;
                    }
                }
            }

            if (vScroll != 0 && overflow != 0) {
                short scrollPos = animStates[index * 3 + 2];
                int extent = height - totalHeight;
                itemState[index * 1 + 0] = 0;
                if (scrollPos < extent) {
                    animStates[index * 3 + 2] = (short) extent;
                    itemState[index * 1 + 0] = 1;
                }

                if (scrollPos > 0) {
                    animStates[index * 3 + 2] = 0;
                    itemState[index * 1 + 0] = 2;
                }
            }

            graphics.setFont(font);

            for (int lineIndex = 0; lineIndex < textLines.length; ++lineIndex) {
                int lineWidth = font.stringWidth(textLines[lineIndex]);
                if (lineWidth > maxWidth) {
                    maxWidth = lineWidth;
                }

                if (alignLeft != 0) {
                    drawX = left;
                } else if (alignRight != 0) {
                    drawX = left + (width - lineWidth);
                } else if (alignCenter != 0) {
                    drawX = left + (width - lineWidth >> 1);
                    if (drawX < itemBounds[index * 10]) {
                        drawX = itemBounds[index * 10];
                    }
                }

                int lineY = top;
                if (animating != 0) {
                    scrollA = animStates[index * 3];
                    if (scrollA != 0) {
                        drawX += animStates[index * 3 + 2];
                        if (lineWidth > width && drawX + wrapGap <= itemBounds[index * 10] && wrapGap != -1) {
                            animStates[index * 3 + 2] = 0;
                        }
                    }
                } else {
                    lineY += animStates[index * 3 + 2];
                }

                boolean visible = true;
                if (clipToBox != 0) {
                    int lineTop = lineY + lineIndex * lineHeight;
                    if (lineTop < top) {
                        visible = false;
                    }

                    if (lineTop + lineHeight > top + height) {
                        visible = false;
                    }
                }

                if (visible) {
                    drawClippedText(textLines[lineIndex], drawX, lineY + lineIndex * lineHeight, index, graphics);
                    if (wrapGap > 0) {
                        this.drawClippedText(textLines[lineIndex], drawX + wrapGap, lineY + lineIndex * lineHeight, index, graphics);
                    }
                }
            }

            if (overflow != 0) {
                int textWidth = font.stringWidth(textLines[0]);
                if (vScroll == 0) {
                    if (scrollA != 0) {
                        animStates[index * 3 + 2] += scrollA;
                    } else {
                        animStates[index * 3 + 2] += scrollB;
                    }
                }
            }

        }
    }

    public GameCanvas(GameMain owner) {
        this.owner = owner;
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
    }

    public void paint(Graphics graphics) {
        if (this.initialized) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            int progress;
            switch (this.state) {
                case 1 ->
                    {
                        int centerX = screenWidth >> 1;
                        int lineH = fonts[1].getHeight();
                        progress = this.loader.progress;
                        if (progress > 100) {
                            progress = 100;
                        }

                        graphics.setClip(0, 0, screenWidth, screenHeight);

                        try {
                            graphics.setColor(colors[0]);
                        } catch (Exception var7) {
                            graphics.setColor(16777215);
                        }

                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        if (backBuffer != null) {
                            graphics.drawImage(backBuffer, screenWidth / 2, screenHeight / 2, 3);
                        }

                        int textY = screenHeight - lineH - 2 * (screenHeight >> 4) + 0;
                        graphics.setColor(colors[3]);

                        try {
                            graphics.drawString(GameMain.getText(138), centerX, textY - lineH, 17);
                        } catch (Exception var6) {
                        }

                        int barY = textY + ((screenHeight >> 4 >> 1) - 0 + 0);
                        graphics.drawRect(centerX - (screenWidth >> 1) / 2, barY, screenWidth >> 1, screenHeight >> 4);
                        graphics.fillRect(centerX + 2 - (screenWidth >> 1) / 2, barY + 2, ((screenWidth >> 1) - 3) * progress / 100, (screenHeight >> 4) - 3);
                    }
                case 2 -> {
                    graphics.setClip(0, 0, screenWidth, screenHeight);

                    try {
                        graphics.setColor(colors[0 + colorIndex - 1]);
                    } catch (Exception ex) {
                        graphics.setColor(16777215);
                    }

                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (backBuffer != null) {
                        graphics.drawImage(backBuffer, screenWidth / 2, screenHeight / 2, 3);
                    }
                }
                case 5, 9 -> {
                    int centerX = screenWidth >> 1;
                    int lineH = fonts[1].getHeight();
                    progress = this.loader.progress;
                    if (progress > 100) {
                        progress = 100;
                    }

                    graphics.setClip(0, 0, screenWidth, screenHeight);

                    try {
                        graphics.setColor(colors[3]);
                    } catch (Exception var10) {
                        graphics.setColor(0);
                    }

                    drawNineSlice(graphics, bgIndex, 0, 0, screenWidth, screenHeight);
                    int textY = screenHeight - lineH - 2 * (screenHeight >> 4) + 0;
                    graphics.setColor(colors[8]);
                    int idx = currentTab;
                    byte[] bytes = globalNames[idx];

                    try {
                        String[] lines;
                        if (currentTab == 1) {
                            lines = GameMain.wrapText(GameMain.getText(148), fonts[2], screenWidth - 36, 0);
                        } else {
                            int valueIndex = bytes[currentIndex];
                            lines = GameMain.wrapText(GameMain.getText(globalValues[valueIndex]), fonts[2], screenWidth - 36, 0);
                        }

                        if (lines.length >= 4) {
                            for (int row = 0; row < lines.length; ++row) {
                                graphics.drawString(lines[row], centerX, 0 + lineH * (row + 1), 17);
                            }
                        } else {
                            for (int row = 0; row < lines.length; ++row) {
                                graphics.drawString(lines[row], centerX, textY - lineH * 4 + lineH * row, 17);
                            }
                        }

                        graphics.drawString(GameMain.getText(138), centerX, textY - lineH, 17);
                    } catch (Exception var9) {
                    }

                    int barY = textY + ((screenHeight >> 4 >> 1) - 0 + 0);
                    graphics.drawRect(centerX - (screenWidth >> 1) / 2, barY, screenWidth >> 1, screenHeight >> 4);
                    graphics.fillRect(centerX + 2 - (screenWidth >> 1) / 2, barY + 2, ((screenWidth >> 1) - 3) * progress / 100, (screenHeight >> 4) - 3);
                }
                case 6 -> {
                    if (!this.finished && !GameMain.subMenuOpen) {
                        this.paintScene(graphics);
                        this.drawStatusBar(graphics, animFrames[13], animFrames[14]);
                        this.paintScreen(graphics);
                    }
                }
                case 7 -> {
                    if (!this.finished && !GameMain.subMenuOpen) {
                        this.drawMinimap(graphics, (screenWidth - this.mapWidthPx) / 2, (screenHeight - this.gameState) / 2, true);
                    }
                }
                case 8 -> {
                    if (!this.finished && !GameMain.subMenuOpen) {
                        this.paintScene(graphics);
                        this.drawStatusBar(graphics, animFrames[13], animFrames[14]);
                        this.drawSprites(graphics);
                    }
                }
                case 10 -> {
                    if (!this.finished && !GameMain.subMenuOpen) {
                        this.drawOverlay(graphics);
                    }
                }
                case 11 -> {
                String[] lines = GameMain.wrapText(GameMain.getText(61), graphics.getFont(), screenWidth, 0);
                graphics.setColor(-1);
                int y = 0;

                    for (int row = 0; row < lines.length; ++row) {
                        graphics.drawString(lines[row], 0, y, 20);
                        y += graphics.getFont().getHeight();
                    }
                }
            }

            if (this.ready) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(colors[3]);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                String title = GameMain.getText(211);
                String message = (new StringBuffer()).append(title).append("\n").append(GameMain.getText(212)).toString();
                message = (new StringBuffer()).append(message).append(" ").append(GameMain.getText(102)).toString();
                Font font = fonts[1];
                graphics.setColor(colors[0]);
                this.defineSprite(3, 0, 0, screenWidth, screenHeight, 44);
                this.drawTextBox(message, 3, font, graphics);
            } else if (this.finished && !GameMain.subMenuOpen) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                this.drawNineSlice(graphics, this.bgIndex, 0, 0, screenWidth, screenHeight);
                int x = this.baseX;
                int y = this.baseY;
                int lineY = 0;
                lineY += fonts[1].getHeight();
                String title = GameMain.getText(211);
                this.drawShadowText(graphics, title, screenWidth / 2 - fonts[1].stringWidth(title) / 2, lineY, 16777215, 2247429, 1);
                lineY += fonts[1].getHeight();
                title = (new StringBuffer()).append(GameMain.getText(212)).append(" ").append(GameMain.getText(102)).toString();
                this.drawShadowText(graphics, title, screenWidth / 2 - fonts[1].stringWidth(title) / 2, lineY, 16777215, 2247429, 1);
                lineY += 0;
                x = this.baseX;
                y = this.baseY;
                short[] frameData = frameTable2[this.keyStart];
                int lineIndex = 0;

                for (progress = 0; progress < this.flagBytes.length; ++progress) {
                    if (this.scrollOffset <= lineIndex && lineIndex < this.visibleRows + this.scrollOffset) {
                        frameIndexes[this.keyStart] = 0;
                        if (this.flagBytes[progress] != 1) {
                            frameIndexes[this.keyStart] = 1;
                        }

                        spriteX[this.keyStart] = (short) x;
                        spriteY[this.keyStart] = (short) (y + (fonts[1].getHeight() - frameData[4]) / 2 - 2);
                        this.setCurrentTileAndDraw(graphics, this.keyStart, 0, 0, screenWidth, screenHeight);
                    }

                    for (int col = 0; col < this.rows[progress].length; ++col) {
                        if (this.scrollOffset <= lineIndex && lineIndex < this.visibleRows + this.scrollOffset) {
                            this.drawShadowText(graphics, this.rows[progress][col], x + this.fontHeightSmall, y, 5689101, 2247429, 1);
                            y += this.fontHeight;
                        }

                        ++lineIndex;
                    }

                    y += 0;
                }

                if (this.scrollOffset > 0) {
                    frameIndexes[this.arrowIndex] = 4;
                    spriteX[this.arrowIndex] = (short) (screenWidth / 2 - frameTable2[this.arrowIndex][3]);
                    spriteY[this.arrowIndex] = (short) (screenHeight - frameTable2[this.arrowIndex][4] - frameTable2[this.bgIndex][4] / 2);
                    this.setCurrentTileAndDraw(graphics, this.arrowIndex, 0, 0, screenWidth, screenHeight);
                }

                progress = 0;

                for (int t = 0; t < this.rows.length; ++t) {
                    progress += this.rows[t].length;
                }

                if (this.visibleRows + this.scrollOffset < progress) {
                    frameIndexes[this.arrowIndex] = 3;
                    spriteX[this.arrowIndex] = (short) (screenWidth / 2);
                    spriteY[this.arrowIndex] = (short) (screenHeight - frameTable2[this.arrowIndex][4] - frameTable2[this.bgIndex][4] / 2);
                    this.setCurrentTileAndDraw(graphics, this.arrowIndex, 0, 0, screenWidth, screenHeight);
                }
            }
        }

        if (GameMain.subMenuOpen) {
            if (frameIndexes != null) {
                this.drawItems(graphics);
            }

            GameMain.drawMenu(graphics);
        }
    }

    void updateInput() {
        if (!this.busy) {
            if (!this.busy2) {
                if (isKeyPressed(13) && !GameMain.subMenuOpen) {
                    if (this.mode != -1) {
                        switch(this.mode) {
                        case 0:
                        case 2:
                        case 3:
                            this.changeState(-1);
                            this.eventQueue = new Vector();
                            this.currentRegion = null;
                            break;
                        case 1:
                        case 4:
                        case 5:
                            this.changeState(this.pendingParam);
                        }
                    } else if (!this.quitAllowed) {
                        GameMain.history.removeAllElements();
                        GameMain.openScene(6);
                        GameMain.subMenuOpen = true;
                    }
                } else if (isKeyPressed(11) && !GameMain.subMenuOpen) {
                    this.finished = !this.finished;
                    if (this.finished) {
                        GameMain.updateAllSounds();
                        this.scrollOffset = 0;
                    } else {
                        GameMain.triggerSound(2);
                    }
                } else if (!this.finished && !GameMain.subMenuOpen) {
                //菜单未打开，系统不是处于菜单操作状态，游戏场景中的按键
                    switch(this.state) {
                    case 6:
                        if (!this.finished && !GameMain.subMenuOpen) {
                            this.handleInput();
                        }
                        break;
                    case 7:
                        if (!this.finished && !GameMain.subMenuOpen) {
                            this.moveCursor();
                        }
                        break;
                    case 8:
                        if (!this.finished && !GameMain.subMenuOpen) {
                            this.handleMapView();
                        }
                        break;
                    case 10:
                        if (!this.finished && !GameMain.subMenuOpen) {
                            this.handleInfo();
                        }
                        break;
                    case 11:
                        if (isKeyPressed(12) || isKeyPressed(13) || isKeyPressed(9) || isKeyPressed(10)) {
                            GameMain.switchScene(2);
                        }
                    }
                } else if (this.finished && !GameMain.subMenuOpen) {
                    if (isKeyPressed(1) && this.scrollOffset > 0) {
                        --this.scrollOffset;
                    }

                    if (isKeyPressed(2)) {
                        int total = 0;

                        for(int t = 0; t < this.rows.length; ++t) {
                            total += this.rows[t].length;
                        }

                        if (this.scrollOffset + this.visibleRows < total) {
                            ++this.scrollOffset;
                        }
                    }
                }
            }
        } else if (!GameMain.subMenuOpen && isKeyPressed(25)) {
            this.exitDialog();
        }

        if (GameMain.subMenuOpen) {
            if (isKeyPressed(21)) {
                GameMain.moveDownSelection();
            }

            if (isKeyPressed(20)) {
                GameMain.moveUpSelection();
            }

            if (isKeyPressed(23)) {
                if (GameMain.rightSceneArg >= 0) {
                    GameMain.switchScene(GameMain.rightSceneArg);
                } else {
                    GameMain.activateItem();
                }
            }

            if (isKeyPressed(22)) {
                GameMain.activateItem();
            }

            if (isKeyPressed(24)) {
                if (GameMain.leftSceneArg >= 0) {
                    GameMain.switchScene(GameMain.leftSceneArg);
                } else {
                    GameMain.goBack();
                }
            }
        } else if (this.finished && GameMain.unusedValue != -5 && (this.state == 6 || this.state == 8)) {
            GameMain.handleKey(GameMain.unusedValue);
            GameMain.unusedValue = -5;
        }

        updateKeyStates();
    }

    public void hideNotify() {
        this.pauseGame();
    }

    public void showNotify() {
    }

    public void exitDialog() {
        this.busy = false;
        if (this.ready) {
            GameMain.subMenuOpen = true;
            if (GameMain.currentScene == 6) {
                this.busy = true;
            }

            if (GameMain.currentScene != 7) {
                GameMain.triggerSound(1);
            }
        } else {
            GameMain.subMenuOpen = false;
            if (this.finished) {
                GameMain.updateAllSounds();
            } else {
                GameMain.triggerSound(2);
            }
        }

        this.ready = false;
    }

    public void pauseGame() {
        if (this.state != 1) {
            if (!GameMain.subMenuOpen && !this.ready) {
                this.finished = true;
                GameMain.updateAllSounds();
            } else {
                this.busy = true;
                GameMain.subMenuOpen = false;
                this.ready = true;
                GameMain.updateAllSounds();
            }
        }
    }

    public void run() {
        while(this.running) {
            this.updateInput();
            if (!this.busy) {
                this.update();
            }

            this.repaint();
            this.serviceRepaints();
            long elapsed = System.currentTimeMillis() - this.lastFrameTime;
            if (elapsed < 50L) {
                try {
                    Thread.sleep(50L - elapsed);
                } catch (Exception var5) {
                }
            }

            this.lastFrameTime = System.currentTimeMillis();
        }

        for(int idx = 0; idx < shapeCount; ++idx) {
            int slot = findTowerIndex(shapeData[idx][0]);
            if (frameStates[slot] == 5) {
                frameStates[slot] = 10;
            }
        }

    }

    public void processAction(int action) {
        Runtime.getRuntime();
        this.busy2 = true;
        int saveKind;
        switch (action) {
            case 1:
                try {
                    this.loader.progress = 0;
                    GameMain.loadLangHeader();
                    String locale = System.getProperty("microedition.locale");
                    if (locale != null) {
                        locale = locale.toUpperCase();
                    }

                    GameMain.selectLanguage(locale);
                    this.loader.progress = 10;
                    this.initTables();
                    this.loader.progress = 50;
                    if (GameMain.recordStoreExists(1)) {
                        this.loadProgress(1);
                    }

                    this.loader.progress = 60;

                    for(saveKind = 0; saveKind < 6; ++saveKind) {
                        this.spawnEntity(saveKind, this.minEntityX());
                    }

                    this.initLayout();
                    this.initStates();
                    this.markAllUsed();
                    this.loader.progress = 90;
                    GameMain.initSounds();
                } catch (Exception ex) {
                    this.loader.progress = 0;
                    this.setState(11);
                }
                break;
            case 5:
                this.prepareSave();
                if (this.canSave()) {

                    if (currentTab != 1) {
                        if (currentTab != 0) {
                            lastLevel = currentTab;
                        }

                        footer[currentTab] = currentIndex;
                        this.saveRecord(1);
                        saveKind = 2;
                        if (currentTab == 0) {
                            saveKind = 3;
                        }
                        saveGame(saveKind);
                    }
                    GameMain.triggerSound(2);
                    this.setState(6);
                } else {
                    GameMain.openScene(72);
                    GameMain.subMenuOpen = true;
                }
                break;
            case 9:
                if (this.canLoad()) {
                    GameMain.triggerSound(2);
                    this.setState(6);
                } else {
                    GameMain.openScene(72);
                    GameMain.subMenuOpen = true;
                }
        }

        this.busy2 = false;
    }
}
