import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean running = true;
    public static int gameState;
    public static byte[] resourceData;
    public static byte[][][] resourceTables;
    public static int screenX;
    public static int screenY;
    public static int screenWidth;
    public static int screenHeight;
    public static byte[] loadBuffer;
    public static int frameCount;
    public static int frameDelay;
    public static boolean paused;
    public static int tickCount = 0;
    public static byte[] keyBuffer = new byte[16];
    public static boolean loaded = false;
    public static Image backgroundImage;
    public static Graphics tileGraphics;
    public static int bufferWidth;
    public static int bufferHeight;
    public static int[] tileWidths;
    public static int[] tileHeights;
    public static TileSheet[] layerSheets;
    public static short[][][] layerMaps;
    public static int[] layerColumns;
    public static int[] layerRows;
    public static int[] layerWidths;
    public static TileSheet[] sheetCache;
    public static int[] cachedSheetIds;
    public static int[][] blockIds;
    public static int[] blockTileWidths;
    public static int[] blockTileHeights;
    public static short[][][][] blockMaps;
    public static int[] blockColumns;
    public static int[] blockRows;
    public static int currentCache;
    public static Graphics screenGraphics;
    public static int currentScene;
    public static int sceneStep;
    public static int sceneIndex;
    public static short[] sceneTargets;
    public static short[] sceneData;
    public static boolean inputLocked;
    public static boolean cutscene;
    public static int cameraX;
    public static int cameraY;
    public static int viewTop;
    public static int viewHeight;
    public static int clipTop;
    public static int boundsLeft;
    public static int boundsRight;
    public static int scrollOffsetX;
    public static int scrollOffsetY;
    public static int infoState;
    public static int cursorMode;
    public static int[][] eventTable;
    public static int cursorSpeedX;
    public static int cursorSpeedY;
    public static int cursorX;
    public static int cursorY;
    public static int cursorFixedX;
    public static int cursorFixedY;
    public static int previousCursorX;
    public static int previousCursorY;
    public static int targetX;
    public static int targetY;
    public static int cursorState;
    public static int savedCursorState;
    public static int cursorShiftX;
    public static int cursorShiftY;
    public static int cursorWidth;
    public static int cursorHeight;
    public static short[] toggledObjects;
    public static short[] unitData;
    public static short[][] itemTables;
    public static MapObject[][] mapPoints;
    public static MapObject[][] triggers;
    public static MapObject[] cursorObjects;
    public static byte currentLayer = 0;
    public static short storyFlags;
    public static int selectedPointId = -1;

    private static void drawLayerColumns(int from, int to, int row) {
        for (int column = from; column < to; column++) {
            short tile = layerMaps[currentLayer][row][column];
            drawTile(tile, column * tileWidths[currentLayer] % bufferWidth, row * tileHeights[currentLayer] % bufferHeight);
        }
    }

    private static void drawTile(int tile, int x, int y) {
        Graphics graphics = tileGraphics;
        int drawX = x;
        graphics.setClip(drawX, y, 24, 24);
        if (tile != -1) {
            // low 14 bits hold the tile index, the top two bits its transform
            layerSheets[currentLayer].drawTile(graphics, tile & 0x3fff, drawX, y, (tile & 0xc000) >> 14);
        }
    }

    public static void drawBackground(int x, int y, int width, int height) {
        int drawY = -(cameraY + scrollOffsetY - (viewHeight >> 1)) % bufferHeight + viewTop;
        int drawX = -(cameraX + scrollOffsetX - 120) % bufferWidth;
        int clipY = clamp(y, clipTop, clipTop + viewHeight - height);
        screenGraphics.setClip(x, clipY, width, height);
        screenGraphics.drawImage(backgroundImage, drawX, drawY, 20);
        screenGraphics.drawImage(backgroundImage, drawX + bufferWidth, drawY, 20);
    }

    private static void buildLayerFromBlocks(int[] ids, int start, boolean allocate) {
        layerWidths[currentLayer] = 0;
        int end = start;
        for (int i = start; i < ids.length; i++) {
            if (ids[i] != -1) {
                // replace the block id with its index in the cached sheet
                for (int k = 0; k < blockIds[currentCache][16]; k++) {
                    if (blockIds[currentCache][k] == ids[i]) {
                        ids[i] = k;
                        layerWidths[currentLayer] += blockColumns[currentCache];
                        end++;
                        break;
                    }
                }
            }
        }
        if (allocate) {
            if (layerMaps[currentLayer] != null) {
                layerMaps[currentLayer] = (short[][]) null;
            }
            layerMaps[currentLayer] = new short[blockRows[currentCache]][layerWidths[currentLayer]];
        }
        int column = start * blockColumns[currentCache];
        for (int i = start; i < end; i++) {
            if (ids[i] != -1) {
                int block = ids[i];
                for (int row = 0; row < blockRows[currentCache]; row++) {
                    for (int k = 0; k < blockColumns[currentCache]; k++) {
                        layerMaps[currentLayer][row][column + k] = blockMaps[currentCache][block][row][k];
                    }
                }
                tileWidths[currentLayer] = blockTileWidths[currentCache];
                tileHeights[currentLayer] = blockTileHeights[currentCache];
                layerColumns[currentLayer] = blockColumns[currentCache];
                layerRows[currentLayer] = blockRows[currentCache];
                column += layerColumns[currentLayer];
            }
        }
    }

    private static boolean selectTileSheet(int sheetId, int palette) {
        boolean cached = false;
        TileSheet sheet = null;
        if (cachedSheetIds != null) {
            for (int i = 0; i < cachedSheetIds.length; i++) {
                if (sheetCache[i] != null && cachedSheetIds[i] == sheetId) {
                    sheet = sheetCache[i];
                    currentCache = i;
                    cached = true;
                    break;
                }
            }
        }
        if (sheet == null) {
            if (layerSheets[currentLayer] != null) {
                layerSheets[currentLayer].palette = palette;
                return false;
            }
            sheet = loadTileSheet(sheetId, -1, false, false);
        }
        layerSheets[currentLayer] = sheet;
        layerSheets[currentLayer].palette = palette;
        return cached;
    }

    private static void loadLayerFromFiles(int[] ids, int start, boolean allocate) {
        if (layerMaps[currentLayer] != null) {
            return;
        }
        int oldWidth = layerWidths[currentLayer];
        layerWidths[currentLayer] = 0;
        int end = start;
        for (int i = start; i < ids.length; i++) {
            if (ids[i] != -1) {
                end++;
            }
        }
        byte[][] raw = new byte[end][];
        try {
            for (int i = start; i < end; i++) {
                DataInputStream stream = openResource(ids[i]);
                layerColumns[currentLayer] = stream.readByte();
                layerRows[currentLayer] = stream.readByte();
                stream.readInt();
                raw[i] = null;
                raw[i] = new byte[layerColumns[currentLayer] * layerRows[currentLayer] * 2];
                stream.readFully(raw[i]);
                stream.close();
                layerWidths[currentLayer] += layerColumns[currentLayer];
            }
        } catch (Exception e) {}
        if (allocate) {
            layerMaps[currentLayer] = new short[layerRows[currentLayer]][layerWidths[currentLayer]];
        } else {
            layerWidths[currentLayer] = oldWidth;
        }
        int column = start * layerColumns[currentLayer];
        for (int i = start; i < end; i++) {
            int offset = 0;
            for (int row = 0; row < layerRows[currentLayer]; row++) {
                for (int k = column; k < column + layerColumns[currentLayer]; k++) {
                    short tile = (short) readShort(raw[i], offset);
                    offset += 2;
                    layerMaps[currentLayer][row][k] = tile;
                }
            }
            column += layerColumns[currentLayer];
        }
    }

    private static void loadBlocks(int[] ids, int start) {
        int end = start;
        for (int i = start; i < ids.length; i++) {
            if (ids[i] != -1) {
                end++;
            }
        }
        byte[][] raw = new byte[end][];
        try {
            for (int i = start; i < end; i++) {
                DataInputStream stream = openResource(ids[i]);
                blockColumns[currentCache] = stream.readByte();
                blockRows[currentCache] = stream.readByte();
                stream.readInt();
                raw[i] = null;
                raw[i] = new byte[blockColumns[currentCache] * blockRows[currentCache] * 2];
                stream.readFully(raw[i]);
                stream.close();
            }
        } catch (Exception e) {}
        if (blockMaps[currentCache] != null) {
            blockMaps[currentCache] = (short[][][]) null;
        }
        blockMaps[currentCache] = new short[end][blockRows[currentCache]][blockColumns[currentCache]];
        int unused = 0;
        for (int i = start; i < end; i++) {
            int offset = 0;
            for (int row = 0; row < blockRows[currentCache]; row++) {
                for (int k = 0; k < 0 + blockColumns[currentCache]; k++) {
                    short tile = (short) readShort(raw[i], offset);
                    offset += 2;
                    blockMaps[currentCache][i][row][k] = tile;
                }
            }
        }
    }

    private static void setupLayer(int sheetId, int fileId, int tileWidth, int tileHeight, int palette) {
        if (layerSheets == null) {
            layerSheets = new TileSheet[4];
            layerMaps = new short[4][][];
            tileWidths = new int[4];
            tileHeights = new int[4];
            layerRows = new int[4];
            layerColumns = new int[4];
            layerWidths = new int[4];
        }
        int[] ids = new int[2];
        ids[0] = fileId;
        ids[1] = -1;
        tileWidths[currentLayer] = tileWidth;
        tileHeights[currentLayer] = tileHeight;
        if (sheetId != -1 && fileId != -1) {
            if (selectTileSheet(sheetId, palette)) {
                buildLayerFromBlocks(ids, 0, true);
            } else {
                loadLayerFromFiles(ids, 0, true);
            }
            updateLayers();
            return;
        }
        clearLayers();
    }

    private static void clearLayers() {
        for (int i = 0; i < layerMaps.length; i++) {
            layerColumns[i] = 0;
            layerRows[i] = 0;
            if (layerSheets[i] != null) {
                layerSheets[i].release();
                layerSheets[i] = null;
            }
            layerMaps[i] = (short[][]) null;
            tileWidths[i] = 0;
            tileHeights[i] = 0;
            currentLayer = 0;
        }
        if (sheetCache != null) {
            for (int i = 0; i < sheetCache.length; i++) {
                sheetCache[i] = null;
                blockMaps[i] = (short[][][]) null;
                blockTileWidths[i] = 0;
                blockTileHeights[i] = 0;
                blockColumns[i] = 0;
                blockRows[i] = 0;
                currentCache = 0;
            }
        }
    }

    private static int getUnitValue(int unit) {
        return unitData[unit * 12 + 0];
    }

    private static int getItemValue(int key) {
        int table = key >> 8;
        int index = key & 0xff;
        int offset = index * 2 + 0;
        return itemTables[table][offset] & 0xff;
    }

    private static int capValue(int value, int limit) {
        if (limit == 32) {
            if (value == 32) {
                return 32;
            }
        } else if (limit == 8) {
            if (value >= 8) {
                return 8;
            }
        } else if (limit == 4 && value >= 4) {
            return 4;
        }
        return value;
    }

    // condition layout: type in the top 4 bits, expected value in the next 12, argument in the low 16
    private static boolean checkCondition(int condition) {
        int type = (condition & 0xf0000000) >> 28;
        int expected = (condition & 0xfff0000) >> 16;
        int argument = (condition & 0xffff) >> 0;
        int actual = -1;
        switch (type) {
            case 1:
                actual = capValue(getUnitValue(argument), expected);
                break;
            case 2:
                actual = getItemValue(argument);
                break;
            case 3:
                if ((storyFlags & expected) == expected) {
                    return true;
                }
                return false;
            case 4:
                {
                    MapObject object;
                    if ((object = MapObject.find(argument)) != null) {
                        actual = object.getValue(6);
                        break;
                    }
                    actual = -1;
                    break;
                }
            case 5:
            case 6:
                {
                    int unit = argument >> 8;
                    int bit = argument & 0xff;
                    if (type == 5) {
                        actual = (unitData[unit * 12 + 2 + bit / 16] & 1 << bit % 16) != 0 ? 1 : 0;
                        break;
                    }
                    actual = (unitData[unit * 12 + 7 + bit / 16] & 1 << bit % 16) != 0 ? 1 : 0;
                    break;
                }
            case 7:
                if (argument > 0) {
                    if (expected == currentScene && argument == sceneTargets[sceneIndex]) {
                        return true;
                    }
                    return false;
                }
                if (expected == currentScene) {
                    return true;
                }
                return false;
            default:
                break;
        }
        if (actual == expected) {
            return true;
        }
        return false;
    }

    private static int packCondition(int type, int expected, int argument) {
        return type << 28 & 0xf0000000 | expected << 16 & 0xfff0000 | argument << 0 & 0xffff;
    }

    private static void fireTriggers(int[][] list, int condition, int only) {
        if (list == null) {
            return;
        }
        int length = list.length;
        int matched = condition == -1 ? 1 : 0;
        int first = 0;
        int last = length - 1;
        if (only >= 0) {
            first = only;
            last = only;
        }
        for (int i = first; i <= last; i++) {
            // each entry ends with the trigger index and the event id
            int conditionCount = list[i].length - 2;
            int tail = conditionCount;
            int passed = 1;
            if (triggers[currentLayer][list[i][tail + 0]].isEnabled()) {
                for (int k = 0; k < conditionCount; k++) {
                    if (!checkCondition(list[i][k])) {
                        passed = 0;
                        break;
                    }
                    if ((condition & 0xf000ffff) == (list[i][k] & 0xf000ffff)) {
                        matched = 1;
                    }
                }
            } else {
                passed = 0;
            }
            if (passed != 0 && matched != 0 && !isEventRunning()) {
                int eventId = list[i][tail + 1];
                runEvent(eventId);
            }
        }
    }

    private static void setCursorState(int state) {
        savedCursorState = cursorState;
        cursorState = state | cursorState & 0xf000;
    }

    private static void restoreCursorState() {
        if (savedCursorState != -1) {
            cursorState = savedCursorState | cursorState & 0xf000;
            savedCursorState = -1;
        }
    }

    private static void hideObjects() {
        if (!inputLocked) {
            for (int i = 0; i < toggledObjects.length; i++) {
                setObjectVisible(toggledObjects[i], false);
            }
            cursorState |= 0x1000;
        }
    }

    private static void showObjects() {
        if (!inputLocked && !cutscene) {
            for (int i = 0; i <= 1; i++) {
                updateFrame();
                setObjectVisible(toggledObjects[i], true);
            }
            cursorState &= ~0x1000;
        }
    }

    private static void resetCursor() {
        cursorState = cursorObjects[currentLayer].getParam(6);
        cursorShiftX = 0;
        cursorShiftY = 0;
    }

    private static void setCursorShift(int shiftX, int shiftY) {
        cursorShiftX = shiftX;
        cursorShiftY = shiftY;
    }

    private static void moveCursorTo(int x, int y) {
        setCursorTarget(x, y);
        previousCursorX = cursorX;
        previousCursorY = cursorY;
        cursorX = targetX;
        cursorY = targetY;
        cursorFixedX = cursorX << 8;
        cursorFixedY = cursorY << 8;
    }

    private static void setCursorTarget(int x, int y) {
        targetX = clamp(x, boundsLeft + (cursorWidth >> 1), boundsRight - (cursorWidth >> 1));
        targetY = clamp(y, viewTop - 43, viewTop - 43 + viewHeight - cursorHeight + 49);
    }

    private static void placeCursor(int x, int y) {
        moveCursorTo(x, y);
        scrollTo(cursorX, cursorY);
        cursorSpeedX = 0;
        cursorSpeedY = 0;
        cursorShiftX = 0;
        cursorShiftY = 0;
        cursorWidth = 0;
        cursorHeight = 0;
    }

    private static void moveCursorToPoint(int point) {
        targetX = mapPoints[currentLayer][point].getValue(2) + (mapPoints[currentLayer][point].getParam(3) >> 1);
        targetY = mapPoints[currentLayer][point].getValue(3) + (mapPoints[currentLayer][point].getParam(4) >> 1);
        if (cursorMode == 1) {
            closeInfo();
            setHudValue(11, 4, mapPoints[currentLayer][point].getParam(9));
            setHudMode(11, 4, 1);
            if (selectedPointId == mapPoints[currentLayer][point].getParam(9)) {
                return;
            }
            startEffect(8);
        } else {
            setHudValue(11, 4, mapPoints[currentLayer][point].getParam(9));
            setHudMode(11, 4, 0);
            if (selectedPointId == mapPoints[currentLayer][point].getParam(9)) {
                return;
            }
        }
        selectedPointId = mapPoints[currentLayer][point].getParam(9);
    }

    private static boolean isCursorIdle() {
        if (isCursorAtTarget()) {
            return true;
        }
        return false;
    }

    private static boolean isCursorAtTarget() {
        if (cursorX == targetX && cursorY == targetY && cursorSpeedX == 0 && cursorSpeedY == 0) {
            return true;
        }
        return false;
    }
}
