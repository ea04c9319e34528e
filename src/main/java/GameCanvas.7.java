import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean running = true;
    public static int gameMode = 0;
    public static int stateTimer;
    public static byte[] resourceBuffer;
    public static Sprite[] fontSprites = new Sprite[2];
    public static int tickCount;
    public static int frameDelay;
    public static int keyStates;
    public static int keysPressed;
    public static byte languageId;
    public static byte[] saveData;
    public static int loadProgress;
    public static int loadTotal;
    public static byte[] channelStates = new byte[16];
    public static byte[][] channelData = new byte[16][];
    public static boolean[] channelEnabled = new boolean[16];
    public static Graphics bufferGraphics;
    public static int[] palette;
    public static Sprite[] sprites;
    public static int scrollX;
    public static int scrollY;
    public static Graphics mapGraphics;
    public static int messageId;
    public static boolean paused;
    public static boolean controlsEnabled;
    public static boolean popupOpen;
    public static int gaugeValue;
    public static byte[] progressFlags;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileWidth;
    public static int tileHeight;
    public static short[] pendingPanels;
    public static short[] pendingElements;
    public static int originX;
    public static int originY;
    public static int boundsLeft;
    public static int boundsTop;
    public static int boundsRight;
    public static int boundsBottom;
    public static int viewWidth;
    public static int viewHeight;
    public static int scrollSpeed;
    public static int scrollTargetX;
    public static int scrollTargetY;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTimer;
    public static int fadeLevel;
    public static int focusX;
    public static int focusY;
    public static int screenMode;
    public static short[] clipRect;
    public static int objectMask;
    public static int menuRow;
    public static int menuColumn;
    public static Sprite[] hudSprites;
    public static boolean leftButtonShown;
    public static boolean rightButtonShown;
    public static short leftButtonEffect;
    public static short rightButtonEffect;
    public static short markerFrom1;
    public static short markerTo1;
    public static short markerFrom2;
    public static short markerTo2;
    public static short markerFrom0;
    public static short markerTo0;
    public static int[] panelFlags;
    public static int pendingAction;
    public static int selectedTarget;
    public static int objectLayer;
    public static int sceneId;
    public static short[] playerObjects;
    public static byte[] charMap;
    public static int savedAnimation;
    public static short[][] itemLists;
    public static short[][] questLists;
    public static short[] targetStates;
    public static short[][] imageIds;
    public static MapObject[][] levelObjects;
    public static MapObject[][] type3Objects;
    public static MapObject[][] targetObjects;
    public static MapObject[][] type6Objects;
    public static MapObject[][] type7Objects;
    public static MapObject[][] type8Objects;
    public static MapObject[][] type5Objects;
    public static MapObject[][] type9Objects;
    public static MapObject[] type4Objects;
    public static byte levelIndex = 0;
    public static int imageCount;
    public static int objectCount;
    public static int shownTargetId = -1;

    public static void setPressedAnimation(Sprite sprite, boolean pressed) {
        if (sprite != null) {
            // Animation ids are animationSet * 4. Pressing maps 0 to 4 and 8 to 12, and releasing
            // reverses that. Any other set falls back to 4 or 0.
            int current = sprite.animationSet << 2;
            int index = 0;
            int animation;
            if (pressed) {
                switch (current) {
                    case 0:
                        animation = 4;
                        break;
                    case 8:
                        animation = 12;
                        break;
                    default:
                        animation = 4;
                        break;
                }
            } else {
                switch (current) {
                    case 4:
                        animation = 0;
                        break;
                    case 12:
                        animation = 8;
                        break;
                    default:
                        animation = 0;
                        break;
                }
            }
            setAnimation(sprite, animation);
        }
    }

    public static void setSpecialAnimation(Sprite sprite, boolean enable) {
        if (sprite != null) {
            int current = sprite.animationSet << 2;
            int index = 0;
            int animation;
            if (enable) {
                // remember the animation to return to afterwards
                if (current != 20) {
                    savedAnimation = current;
                }
                animation = 20;
            } else {
                animation = savedAnimation;
            }
            setAnimation(sprite, animation);
        }
    }

    private static void drawArrow(Graphics graphics, int x, int y, int size, int direction, int outlineColor, int fillColor, boolean clipped) {
        graphics.setClip(0, 0, 240, 320);
        int x1;
        int y1;
        int x2;
        int y2;
        int x3;
        int y3;
        // Direction 0 points up, 1 right, 2 down, and any other value left. The screen is assumed
        // to be 240 x 320.
        switch (direction) {
            case 0:
                x1 = x - size;
                y1 = y;
                x2 = x;
                y2 = y - size;
                x3 = x + size;
                y3 = y;
                break;
            case 1:
                x1 = x;
                y1 = y - size;
                x2 = x + size;
                y2 = y;
                x3 = x;
                y3 = y + size;
                break;
            case 2:
                x1 = x + size;
                y1 = y;
                x2 = x;
                y2 = y + size;
                x3 = x - size;
                y3 = y;
                break;
            default:
                x1 = x;
                y1 = y + size;
                x2 = x - size;
                y2 = y;
                x3 = x;
                y3 = y - size;
                break;
        }
        int clipX;
        int clipY;
        int clipWidth;
        int clipHeight;
        if (clipped) {
            switch (direction) {
                case 0:
                    clipX = x - size + 1;
                    clipY = 0;
                    clipWidth = size * 2 - 1;
                    clipHeight = 320;
                    break;
                case 1:
                    clipX = 0;
                    clipY = y - size + 1;
                    clipWidth = 240;
                    clipHeight = size;
                    break;
                case 2:
                    clipX = x - size + 1;
                    clipY = 0;
                    clipWidth = size * 2 - 1;
                    clipHeight = 320;
                    break;
                default:
                    clipX = 0;
                    clipY = y - size + 1;
                    clipWidth = 240;
                    clipHeight = size;
                    break;
            }
        } else {
            clipX = 0;
            clipY = 0;
            clipWidth = 240;
            clipHeight = 320;
        }
        // The clip is left set on return, so callers must restore their own.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.setColor(outlineColor);
        drawTriangle(graphics, x1, y1, x2, y2, x3, y3);
        // shrink the triangle to draw the inner fill
        switch (direction) {
            case 0:
                x1 += 2;
                y1--;
                y2++;
                x3 -= 2;
                y3--;
                break;
            case 1:
                x1++;
                y1 += 2;
                x2--;
                x3++;
                y3 -= 2;
                break;
            case 2:
                x1 -= 2;
                y1++;
                y2--;
                x3 += 2;
                y3++;
                break;
            default:
                x1--;
                y1 -= 2;
                x2++;
                x3--;
                y3 += 2;
                break;
        }
        graphics.setColor(fillColor);
        drawTriangle(graphics, x1, y1, x2, y2, x3, y3);
        // Directions 1 and 3 are clipped to their top half, ending on row y. This line redraws the
        // outline along that cut edge, which the fill would otherwise leave open.
        if (clipped && (direction == 1 || direction > 2)) {
            graphics.setColor(outlineColor);
            graphics.drawLine(x2, y2, x1, y2);
        }
    }

    private static Image cropImage(int x, int y, int width, int height, Image source) {
        Image cropped;
        (cropped = Image.createImage(width, height)).getGraphics().drawRegion(source, x, y, width, height, 0, 0, 0, 0);
        return cropped;
    }

    private static Image scaleImage(Image source, int sourceWidth, int sourceHeight, int width, int height) {
        if (sourceWidth == width && sourceHeight == height) {
            return source;
        }
        Image scaled;
        Graphics graphics = (scaled = Image.createImage(width, height)).getGraphics();
        // copy pixel by pixel through a 1x1 clip
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                // Nearest-neighbour scale, one drawImage per destination pixel. The source is
                // shifted so that pixel column * sourceWidth / width lands on column. Example: 10
                // wide to 20 wide, column 5 takes source pixel 2, drawn at x = 3.
                graphics.setClip(column, row, 1, 1);
                graphics.drawImage(source, column - column * sourceWidth / width, row - row * sourceHeight / height, 20);
            }
        }
        // Returns an immutable copy. When the size already matches, the source itself is returned,
        // not a copy.
        return Image.createImage(scaled);
    }

    private static int getCameraX() {
        // Example: originX 0, focusX 300 and viewWidth 240 give 180, which centres the focus.
        return originX + focusX - (viewWidth >> 1);
    }

    private static int getCameraY() {
        return originY + focusY - (viewHeight >> 1);
    }

    private static void resetClipRect() {
        // Index 2 and 3 hold width and height, so this covers rows 43 to 258. clipRect needs at
        // least 4 entries.
        clipRect[0] = 0;
        clipRect[1] = 43;
        clipRect[2] = 240;
        clipRect[3] = 216;
    }

    private static void setClipRect(int x, int y, int width, int height) {
        clipRect[0] = (short) x;
        clipRect[1] = (short) y;
        clipRect[2] = (short) width;
        clipRect[3] = (short) height;
    }

    private static void drawLayer(int frame) {
        drawObjects(objectMask, objectLayer, true, frame);
    }

    private static void drawObjects(int mask, int layer, boolean includeSpecial, int frame) {
        for (int index = 0; index < levelObjects[levelIndex].length; index++) {
            // Kinds 1 and 2 match property 5 against the layer, and layer 0 also accepts 14. Kind
            // 3 matches property 4. Kind 4 draws only on layer 0 when includeSpecial is set. Every
            // other kind draws on every layer. Objects draw in array order.
            if (levelObjects[levelIndex][index] != null && (mask == -1 || (levelObjects[levelIndex][index].getFlags(4) & mask) != 0) && (levelObjects[levelIndex][index].kind != 1
                    && levelObjects[levelIndex][index].kind != 2
                    ? levelObjects[levelIndex][index].kind == 3 ? levelObjects[levelIndex][index].getProperty(4) == layer : levelObjects[levelIndex][index].kind != 4 || 0 == layer && includeSpecial
                    : layer != 0 ? levelObjects[levelIndex][index].getProperty(5) == layer : levelObjects[levelIndex][index].getProperty(5) == layer || levelObjects[levelIndex][index].getProperty(5) == 14)) {
                levelObjects[levelIndex][index].draw(mapGraphics, frame);
            }
        }
    }

    private static void initFontSprites() {
        if (charMap == null) {
            buildCharMap();
        }
        // Sprites are created once but get their animation reset on every call. Both fonts share
        // one charMap.
        if (fontSprites[0] == null) {
            fontSprites[0] = createSprite(51, -1, false, true);
            fontSprites[0].charMap = charMap;
        }
        setAnimation(fontSprites[0], 0);
        applyAnimation(fontSprites[0], 0);
        if (fontSprites[1] == null) {
            fontSprites[1] = createSprite(52, -1, false, true);
            fontSprites[1].charMap = charMap;
        }
        fontSprites[1].spacing = 5;
        setAnimation(fontSprites[1], 4);
        applyAnimation(fontSprites[1], 4);
        fontSprites[0].spacing = 5;
    }

    // maps character codes to glyph frames: control codes to 0, the rest shifted down by 32
    private static void buildCharMap() {
        charMap = new byte[256];
        int index = 0;
        for (int code = 0; code < 32; code++) {
            charMap[code] = 0;
        }
        // Codes from 160 up give values 128 to 223, which a byte stores as negative, so readers
        // must mask with 0xff. Space shares frame 0 with the control codes.
        for (int code = 32; code < 256; code++) {
            charMap[code] = (byte) (code - 32);
        }
    }

    private static void updateItemCounter(int list) {
        int pending = 0;
        int total = itemLists[list].length;
        for (int index = 0; index < total; index++) {
            if ((0xff & getEntryFlags(itemLists[list][index]) & 1) != 1) {
                pending++;
            }
        }
        setElementValue(11, 6, pending);
        setElementValue(11, 8, total);
        // Element 5 is set only when items are pending; otherwise it keeps its earlier value.
        if (pending > 0) {
            setElementValue(11, 5, 11);
        }
        // Screen modes 5 and 6 hide the counter.
        if (screenMode != 5 && screenMode != 6) {
            for (int element = 5; element <= 8; element++) {
                showElement(11, element);
            }
        } else {
            for (int element = 5; element <= 8; element++) {
                hideElement(11, element);
            }
        }
    }

    private static int getUnlockedTier() {
        // Higher flags win. A set flag f gives f - 7, so flag 11 gives 4 and flag 6 gives -1. With
        // no flag set the result is 0, the same as with flag 7.
        for (int flag = 11; flag > 5; flag--) {
            if (hasProgressFlag(0, flag)) {
                flag -= 6;
                return flag - 1;
            }
        }
        return 0;
    }

    private static void updateQuestCounter() {
        int tier;
        // After +1 the tier is 0 to 5, capped to 4, so questLists needs entries 0 to 4.
        if ((tier = getUnlockedTier() + 1) > 4) {
            tier = 4;
        }
        int finished = 0;
        int started = 0;
        int length = questLists[tier].length;
        for (int index = 0; index < length; index++) {
            if (getEntryStatus(questLists[tier][index]) == 1) {
                started++;
            } else if (getEntryStatus(questLists[tier][index]) == 2) {
                finished++;
            }
        }
        setElementValue(11, 10, finished);
        // Counts every entry with status 1 or 2.
        setElementValue(11, 12, started + finished);
        // Element 9 is set only when something is finished; otherwise it keeps its earlier value.
        if (finished > 0) {
            setElementValue(11, 9, 15);
        }
        for (int element = 9; element <= 12; element++) {
            showElement(11, element);
        }
    }

    private static void handleAction() {
        if (!controlsEnabled) {
            return;
        }
        if (selectedTarget != -1) {
            setTargetIcon(7);
            int target = selectedTarget;
            short state;
            // targetStates has 6 shorts per state. Bit 0 of the first short makes the target open
            // its info panel instead of starting its event.
            if ((state = targetObjects[levelIndex][target].getProperty(6)) != -1 && (targetStates[state * 6 + 0] & 1) == 1) {
                setElementValue(11, 4, targetObjects[levelIndex][target].getProperty(10));
                setElementFrame(11, 4, 0);
                if (shownTargetId != targetObjects[levelIndex][target].getProperty(10)) {
                    shownTargetId = targetObjects[levelIndex][target].getProperty(10);
                }
                menuRow = 0;
                menuColumn = 0;
                changeState(13);
                return;
            }
            startEvent(targetObjects[levelIndex][target].getProperty(8));
            return;
        }
        // A pending action in this scene fires once, then is cleared.
        if (sceneId == 1890 && pendingAction != -1) {
            triggerAction(pendingAction, 0);
            pendingAction = -1;
            return;
        }
        int actor;
        Sprite sprite;
        int animation;
        // && binds tighter than ||, so states 13, 2 and 4 pick animation 4 whatever sprite the
        // player uses. State 0 picks it only with hudSprites[2].
        if (findSprite(playerObjects[0]) == hudSprites[2] && getObjectState(playerObjects[0]) == 0 || getObjectState(playerObjects[0]) == 13 || getObjectState(playerObjects[0]) == 2 || getObjectState(playerObjects[0]) == 4) {
            actor = 0;
            sprite = hudSprites[2];
            animation = 4;
        } else {
            actor = 0;
            sprite = hudSprites[2];
            animation = 5;
        }
        setSpriteAnimation(actor, sprite, animation);
    }

    private static void showTargetElements() {
        showElement(10, 5);
        showElement(10, 7);
        showElement(10, 6);
    }

    private static void showLeftButton() {
        showElement(10, 1);
        showElement(10, 4);
        leftButtonShown = true;
        setEffectVisible(leftButtonEffect, true);
    }

    private static void showRightButton() {
        showElement(10, 2);
        showElement(10, 3);
        rightButtonShown = true;
        setEffectVisible(rightButtonEffect, true);
    }

    private static void hideTargetElements() {
        hideElement(10, 5);
        hideElement(10, 7);
        hideElement(10, 6);
    }

    private static void hideLeftButton() {
        hideElement(10, 1);
        hideElement(10, 4);
        leftButtonShown = false;
        setEffectVisible(leftButtonEffect, false);
    }

    private static void hideRightButton() {
        hideElement(10, 2);
        hideElement(10, 3);
        rightButtonShown = false;
        setEffectVisible(rightButtonEffect, false);
    }

    private static void createLeftButtonEffect() {
        setElementAttributes(10, 4, 32768, 0);
        // Free any previous effect first, so each button owns at most one.
        if (leftButtonEffect != -1) {
            stopEffect(leftButtonEffect);
            freeEffect(leftButtonEffect);
            leftButtonEffect = -1;
        }
        leftButtonEffect = spawnEffect(hudSprites[0], 0, 15, 264, 0, 1, 2, false, false, -1, -1, 0, 0);
    }

    private static void createRightButtonEffect() {
        setElementAttributes(10, 3, 32768, 0);
        if (rightButtonEffect != -1) {
            stopEffect(rightButtonEffect);
            freeEffect(rightButtonEffect);
            rightButtonEffect = -1;
        }
        rightButtonEffect = spawnEffect(hudSprites[0], 0, 186, 264, 1, 1, 2, false, false, -1, -1, 0, 0);
    }

    private static void removeLeftButton() {
        if (leftButtonEffect != -1) {
            stopEffect(leftButtonEffect);
            freeEffect(leftButtonEffect);
            leftButtonEffect = -1;
        }
        clearElementFlag(10, 1, 16384);
        // Only the first matching entry in the 25-slot queue is cleared. -1 marks a free slot.
        for (int index = 0; index < 25; index++) {
            if (pendingPanels[index] == 10 && pendingElements[index] == 1) {
                pendingPanels[index] = -1;
                pendingElements[index] = -1;
                break;
            }
        }
        clearElementFlag(10, 4, 32768);
    }

    private static void removeRightButton() {
        if (rightButtonEffect != -1) {
            stopEffect(rightButtonEffect);
            freeEffect(rightButtonEffect);
            rightButtonEffect = -1;
        }
        clearElementFlag(10, 2, 16384);
        for (int index = 0; index < 25; index++) {
            if (pendingPanels[index] == 10 && pendingElements[index] == 2) {
                pendingPanels[index] = -1;
                pendingElements[index] = -1;
                break;
            }
        }
        clearElementFlag(10, 3, 32768);
    }

    private static short spawnHudEffect(int frame) {
        short effect;
        // The effect starts hidden; the caller must make it visible.
        setEffectVisible(effect = spawnEffect(hudSprites[6], 0, 0, 0, frame, 0, 2, false, false, -1, -1, 0, 0), false);
        return effect;
    }

    private static void placeMarkers(int fromX, int fromY, int toX, int toY, int type) {
        short endMarker;
        switch (type) {
            case 0:
                moveEffect(markerFrom0, fromX + 4, fromY);
                moveEffect(markerTo0, toX + 4, toY);
                setEffectVisible(markerFrom0, true);
                endMarker = markerTo0;
                break;
            case 1:
                moveEffect(markerFrom1, fromX + 4, fromY);
                moveEffect(markerTo1, toX + 4, toY);
                setEffectVisible(markerFrom1, true);
                endMarker = markerTo1;
                break;
            case 2:
                moveEffect(markerFrom2, fromX + 4, fromY);
                moveEffect(markerTo2, toX + 4, toY);
                setEffectVisible(markerFrom2, true);
                endMarker = markerTo2;
                break;
            // Types outside 0 to 2 leave every marker untouched.
            default:
                return;
        }
        setEffectVisible(endMarker, true);
    }

    private static void setTargetIcon(int icon) {
        setElementValue(10, 5, icon);
        int x;
        // Icons 6 and 7 put element 7 at x 0, and other icons at x 24.
        if (icon != 7 && icon != 6) {
            x = 24;
        } else {
            x = 0;
        }
        setElementAttributes(10, 7, x, 60);
    }

    private static void updateItemDetails() {
        if (screenMode != 5 && screenMode != 6) {
            showElement(11, 7);
            showElement(11, 8);
            return;
        }
        hideElement(11, 7);
        hideElement(11, 8);
    }

    private static void showTargetInfo(int targetId, int value) {
        setElementValue(11, 3, value);
        setElementValue(11, 4, targetId);
        setElementFrame(11, 4, 0);
        if (shownTargetId != targetId) {
            shownTargetId = targetId;
        }
        // Bit 0 of the panel flags records that the info is shown.
        panelFlags[11] |= 1;
    }

    private static void setupActionPanel(int target, int icon, int leftButton, int rightButton) {
        setTargetIcon(icon);
        setElementValue(10, 7, target);
        if (target != -1) {
            showTargetElements();
        } else {
            hideTargetElements();
        }
        if (leftButton == 1) {
            showLeftButton();
        } else {
            hideLeftButton();
        }
        if (rightButton == 1) {
            showRightButton();
        } else {
            hideRightButton();
        }
        // Element 6 always ends hidden, even though showTargetElements just showed it.
        hideElement(10, 6);
    }

    private static void handleSoftKey() {
        if (!controlsEnabled) {
            return;
        }
        int action;
        // The right button is checked first, so when both keys are down only action 20 fires. A
        // key counts only while its button is shown.
        if (rightButtonShown && isSoftKeyPressed(16384)) {
            action = 20;
            triggerAction(action, 0);
        } else if (leftButtonShown && isSoftKeyPressed(32768)) {
            action = 6;
            triggerAction(action, 0);
        }
        // Cleared whenever controls are enabled, even if no soft key matched.
        pendingAction = -1;
    }

    private static void closePopupIfOpen() {
        if (popupOpen) {
            resetElement(11, 0, 0);
            closePanel();
        }
    }

    // each record is a count byte followed by that many 16-bit values
    private static int countRecords(int resource) {
        byte[] data = loadResource(resource);
        int count = 0;
        byte length;
        // A length is read as a signed byte, so it must stay below 128. Example: bytes 2, four
        // data bytes, then 0 make two records, of 5 bytes and 1 byte.
        for (int position = 0; position < data.length; position += length << 1) {
            length = (byte) readByte(data, position++);
            count++;
        }
        return count;
    }

    private static void loadObjects(int resource, int category) {
        byte[] data = loadResource(resource);
        int[] counts;
        countObjectTypes(counts = new int[10], data);
        objectCount = 0;
        for (int type = 0; type < 10; type++) {
            objectCount += counts[type];
        }
        if (levelObjects == null) {
            levelObjects = new MapObject[4][];
            type3Objects = new MapObject[4][];
            targetObjects = new MapObject[4][];
            type6Objects = new MapObject[4][];
            type7Objects = new MapObject[4][];
            type8Objects = new MapObject[4][];
            type5Objects = new MapObject[4][];
            type9Objects = new MapObject[4][];
            imageIds = new short[4][];
        }
        // The level array is sized from the first call only, and objectCount restarts at 0 each
        // pass. Every record lands in the slot matching its position in the data, so the category
        // passes for one level fill different slots of the same array.
        if (levelObjects[levelIndex] == null) {
            imageCount = 0;
            levelObjects[levelIndex] = new MapObject[objectCount];
        }
        if (category == 24) {
            type3Objects[levelIndex] = new MapObject[counts[3]];
        }
        if (category == 25) {
            targetObjects[levelIndex] = new MapObject[counts[1] + counts[2]];
        }
        if (category == 26) {
            type6Objects[levelIndex] = new MapObject[counts[6]];
        }
        if (category == 27) {
            type7Objects[levelIndex] = new MapObject[counts[7]];
        }
        if (category == 28) {
            type8Objects[levelIndex] = new MapObject[counts[8]];
        }
        if (category == 29) {
            type5Objects[levelIndex] = new MapObject[counts[5]];
        }
        if (category == 30) {
            type9Objects[levelIndex] = new MapObject[counts[9]];
        }
        objectCount = 0;
        for (int type = 0; type < 10; type++) {
            counts[type] = 0;
        }
        int position = 0;
        while (true) {
            int offset = position;
            if (position >= data.length) {
                return;
            }
            byte length = (byte) readByte(data, offset++);
            short typeId = (short) readShort(data, offset);
            int type = typeData[typeOffsets[typeId] + 2];
            // Step back so load receives the record from its length byte; the next record starts 2
            // * length + 1 bytes later, as in countRecords.
            offset--;
            switch (category) {
                case 24:
                    {
                        if (type == 4) {
                            // a single type 4 object per level, shared by every entry
                            if (type4Objects[levelIndex] != null) {
                                levelObjects[levelIndex][objectCount] = type4Objects[levelIndex];
                            } else {
                                levelObjects[levelIndex][objectCount] = new MapObject();
                                type4Objects[levelIndex] = levelObjects[levelIndex][objectCount];
                            }
                            MapObject object = type4Objects[levelIndex];
                            object.load(data, offset);
                            objectCount++;
                            if (object.hasImage()) {
                                imageCount++;
                            }
                            break;
                        }
                        addObject(offset, type3Objects[levelIndex], 3, type, counts, data);
                        break;
                    }
                case 25:
                    if (addObject(offset, targetObjects[levelIndex], 1, type, counts, data)) {
                        // The target group holds both type 1 and type 2 records, counted under
                        // index 1. The alternate flag tells them apart.
                        levelObjects[levelIndex][objectCount - 1].alternate = type == 2;
                    }
                    break;
                case 26:
                    addObject(offset, type6Objects[levelIndex], 6, type, counts, data);
                    break;
                case 27:
                    addObject(offset, type7Objects[levelIndex], 7, type, counts, data);
                    break;
                case 28:
                    addObject(offset, type8Objects[levelIndex], 8, type, counts, data);
                    break;
                case 29:
                    addObject(offset, type5Objects[levelIndex], 5, type, counts, data);
                    break;
                case 30:
                    addObject(offset, type9Objects[levelIndex], 9, type, counts, data);
                    break;
                default:
                    break;
            }
            position = offset + ((length << 1) + 1);
        }
    }

    /**
     * Returns true only when an object was created. A record that belongs to another group still
     * advances objectCount so that slot positions stay aligned with record positions.
     */
    private static boolean addObject(int offset, MapObject[] group, int groupType, int type, int[] counts, byte[] data) {
        // type 2 objects are stored in the type 1 group
        if (groupType != type) {
            if (groupType != 1) {
                objectCount++;
                return false;
            }
            if (type != 2) {
                objectCount++;
                return false;
            }
        }
        levelObjects[levelIndex][objectCount] = new MapObject();
        group[counts[groupType]] = levelObjects[levelIndex][objectCount];
        MapObject object = group[counts[groupType]];
        object.load(data, offset);
        counts[groupType]++;
        objectCount++;
        if (object.hasImage()) {
            imageCount++;
        }
        return true;
    }

    // replaces each object's image id with an index into the level's list of distinct ids
    private static void compactImageIds() {
        short[] uniqueIds = new short[imageCount];
        imageCount = 0;
        // Must run once per load: a second pass would treat the indices already written as ids.
        // Example: image ids 40, 12, 40 become 0, 1, 0, and imageIds for the level becomes {40,
        // 12}. imageCount must be at least the number of objects with an image, which loadObjects
        // ensures.
        for (int index = 0; index < levelObjects[levelIndex].length; index++) {
            MapObject object;
            if (levelObjects[levelIndex][index] != null && (object = levelObjects[levelIndex][index]).hasImage()) {
                int slot;
                for (slot = 0; slot < imageCount && uniqueIds[slot] != object.imageId; slot++) {}
                if (slot < imageCount) {
                    object.imageId = (short) slot;
                } else {
                    uniqueIds[imageCount] = object.imageId;
                    object.imageId = (short) imageCount;
                    imageCount++;
                }
            }
        }
        imageIds[levelIndex] = new short[imageCount];
        System.arraycopy(uniqueIds, 0, imageIds[levelIndex], 0, imageCount);
    }
}
