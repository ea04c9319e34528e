import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends Canvas implements Runnable {

    public static Graphics graphics;
    public static boolean running = true;
    public static int frameTime = 0;
    public static int startTime;
    public static int elapsedTime;
    public static Sprite[] fonts = new Sprite[2];
    public static int gameState;
    public static int nextGameState;
    public static int previousGameState;
    public static int[] stateData;
    public static Sprite[] sprites;
    public static int[] layerData;
    public static int menuIndex;
    public static int menuCount;
    public static int menuOffset;
    public static boolean paused;
    public static boolean redraw;
    public static long lastFrameTime;
    public static Sprite currentSprite;
    public static short[] shortBuffer;
    public static int areaX;
    public static int areaY;
    public static int areaWidth;
    public static int areaHeight;
    public static byte mode;
    public static int counter;
    public static boolean restoreSelection;
    public static int viewX;
    public static int viewY;
    public static int scrollX;
    public static int scrollY;
    public static boolean busy;
    public static int stageTimer;
    public static int stageScore;
    public static int stageBonus;
    public static int stageTarget;
    public static int stageStep;
    public static int stageLimit;
    public static int currentLevel;
    public static int levelPhase;
    public static int levelTimer;
    public static int levelCounter;
    public static int levelResult;
    public static int[] bounds;
    public static int[][] savedSlots;
    public static int selectedSlot;
    public static int slotTotal;
    public static Sprite[] effectSprites;
    public static int effectIndex;
    public static int effectCount;
    public static short[] stats;
    public static short[] inventory;
    public static short[] lastScores;
    public static short[][] bestScores;
    public static byte shownDifficulty;
    public static short[][] tables;
    public static int[] screenFlags;
    public static int selectedId;
    public static String message;
    public static int roundIndex;
    public static int posX;
    public static int posY;
    public static int targetX;
    public static int targetY;
    public static int selection;
    public static short[] tileData;
    public static short[][] progressTables;
    public static short[] objects;
    public static short[] triggers;
    public static Actor[][] actors;
    public static Actor[] activeActors;
    public static byte actorGroup = 0;
    public static short saveFlags;
    public static short[] sectionSizes;
    public static byte[] saveData;
    public static byte[][] levelData;

    // On level 1, enables the action items when an active object matches the selected id.
    private static void updateObjectAction() {
        // Records are 8 shorts: field 0 > 0 marks the object active and field 7 holds an id or -1.
        // Records 5 and 6 are skipped.
        if (currentLevel == 1) {
            for (int i = 0; i < objects.length / 8; i++) {
                if (i != 6 && i != 5) {
                    int base = i * 8;
                    short id;
                    if ((id = objects[base + 7]) != -1 && objects[base + 0] > 0) {
                        Actor actor = Actor.find(id);
                        short kind = -1;
                        if (actor != null) kind = (short) Actor.idOf(actor.getValue(1));
                        if (kind != -1 && kind == selectedId && canActivate()) {
                            activateObject(i);
                            updateScene();
                            enableItem(11, 13);
                            enableItem(11, 14);
                            screenFlags[11] |= 1;
                            // Stops at the first match, so the disabling code below runs only when
                            // nothing matched.
                            return;
                        }
                    }
                }
            }
            disableItem(11, 13);
            disableItem(11, 14);
            setParamA(11, 14, -1);
            screenFlags[11] |= 1;
        }
    }

    /**
     * Any exception leaves saveData null, so callers must allow for a missing save buffer.
     */
    private static void loadSaveData() {
        saveData = null;
        RecordStore t;
        try {
            // On first run the single record is created at full size, sectionOffset(32), so that
            // the later setRecord(1, ...) always has a record to replace.
            if ((t = RecordStore.openRecordStore("CSI", true)).getNumRecords() == 0) {
                int n = sectionOffset(32);
                saveData = new byte[n];
                resetSaveData();
                t.addRecord(saveData, 0, n);
            } else {
                saveData = t.getRecord(1);
            }
            t.closeRecordStore();
        } catch (Exception ex) {}
    }

    private static void saveSaveData() {
        RecordStore t;
        try {
            (t = RecordStore.openRecordStore("CSI", true)).setRecord(1, saveData, 0, sectionOffset(32));
            t.closeRecordStore();
        } catch (Exception ex) {}
    }

    private static boolean hasProgress() {
        // Bit 0 of saveFlags suppresses the check; otherwise any nonzero presence byte counts as
        // progress.
        if ((saveFlags & 1) != 1) {
            short n = sectionSizes[0];
            for (int i = 0; i < n; i++) { if (saveData[i] != 0) return true; }
        }
        return false;
    }

    /**
     * The first sectionSizes[0] bytes are per-section presence flags (section s uses byte s - 1)
     * and are zeroed; every data byte becomes 66, which the unpack helpers treat as "not written".
     */
    private static void resetSaveData() {
        short n = sectionSizes[0];
        for (int i = 0; i < n; i++) saveData[i] = 0;
        int n2 = saveData.length;
        for (int i = n; i < n2; i++) saveData[i] = 66;
    }

    private static void saveAllSections() {
        for (int i = 1; i < 10; i++) saveSection(i);
    }

    private static void loadAllSections() {
        for (int i = 1; i < 10; i++) loadSection(i);
    }

    /**
     * Levels 0..17 map to sections 11..28, matching the range handled in saveSection.
     */
    private static void saveState() {
        if (currentLevel >= 0 && currentLevel < 18) {
            saveSection(2);
            saveSection(11 + currentLevel);
            saveSection(5); saveSection(6); saveSection(7);
            saveSection(8); saveSection(9);
            saveSection(3); saveSection(4);
        }
    }

    private static void loadState() {
        if (currentLevel >= 0 && currentLevel < 18) {
            // Section 2 must load first because it restores currentLevel, which picks the level
            // section on the next line.
            loadSection(2);
            loadSection(11 + currentLevel);
            loadSection(5); loadSection(6); loadSection(7);
            loadSection(8); loadSection(9);
            loadSection(3); loadSection(4);
        }
    }

    /**
     * Returns the byte start of a section as the sum of all earlier sizes; sectionOffset(32) is
     * the whole buffer length.
     */
    private static int sectionOffset(int sec) {
        int n = 0;
        for (int i = 0; i < sec; i++) n += sectionSizes[i];
        return n;
    }

    /**
     * Stores only the low byte of every m-th element, count bytes in total.
     */
    private static void packBytes(short[] src, int start, int m, int p, int count) {
        int p2 = p + count;
        while (p < p2) { saveData[p] = (byte) src[start]; p++; start += m; }
    }

    /**
     * step is a byte count, so step / 2 elements are written at stride m; returns the next free
     * offset.
     */
    private static int packShorts(short[] src, int start, int m, int p, int step) {
        int p2 = p + step;
        while (p < p2) { writeShortLE(saveData, p, src[start]); p += 2; start += m; }
        return p;
    }

    private static int unpackShorts(short[] dst, int start, int m, int p, int step) {
        int p2 = p + step;
        while (p < p2) {
            short v;
            // A stored value equal to 66 leaves the destination unchanged.
            if ((v = (short) readUShortLE(saveData, p)) != 66) dst[start] = v;
            p += 2; start += m;
        }
        return p;
    }

    private static void unpackBytes(short[] dst, int start, int m, int p, int step) {
        int p2 = p + step;
        while (p < p2) {
            int v;
            if ((int) (v = saveData[p] & 255) != 66) {
                // Only the low byte is replaced; the high byte of the destination is kept.
                dst[start] &= -256;
                dst[start] |= v;
            }
            p += 1; start += m;
        }
    }

    // Writes one section into the save buffer and marks it as present.
    private static void saveSection(int sec) {
        int n = sectionOffset(sec);
        short n2 = sectionSizes[sec];
        if (sec == 1) writeShortLE(saveData, n, saveFlags);
        else if (sec == 2) writeShortLE(saveData, n, currentLevel);
        else if (sec == 3) {
            for (int i = 0; i < stats.length; i++) { writeShortLE(saveData, n, stats[i]); n += 2; }
            for (int i = 0; i < 4; i++) { writeShortLE(saveData, n, lastScores[i]); n += 2; }
            for (int i = 0; i < 3; i++)
                for (int j = 0; j < 4; j++) { writeShortLE(saveData, n, bestScores[i][j]); n += 2; }
        } else if (sec == 4) packBytes(inventory, 0, 1, n, n2);
        else if (sec == 5) packBytes(objects, 0, 8, n, n2);
        else if (sec == 6) packBytes(objects, 1, 8, n, n2);
        else if (sec == 7) packBytes(triggers, 0, 6, n, n2);
        else if (sec == 8) {
            // The 67 records are 12 shorts each; 67 * 12 = 804, so the trailing 72 bytes (36
            // shorts) come from tileData[804..839], directly after the records.
            packBytes(tileData, 2, 12, n, 67); n += 67;
            int n3 = packShorts(tileData, 0, 12, n, 134);
            packShorts(tileData, 804, 1, n3, 72);
        } else if (sec == 9) {
            for (int i = 0; i < progressTables.length; i++) {
                if (progressTables[i] != null)
                    for (int j = 0; j < progressTables[i].length; j++) {
                        writeShortLE(saveData, n, progressTables[i][j]); n += 2;
                    }
            }
        } else if (sec >= 11 && sec < 29) {
            for (int j = 0; j < levelData[currentLevel].length; j++) saveData[n++] = levelData[currentLevel][j];
            for (int i = 0; i < n2 - levelData[currentLevel].length; i++) n = actors[actorGroup][i].save(n);
        }
        // Marks the section present so loadSection will read it back.
        saveData[sec - 1] = 1;
    }

    // Reads one section back from the save buffer if it was stored.
    private static void loadSection(int sec) {
        // Sections never saved keep their in-memory values.
        if (saveData[sec - 1] == 0) return;
        int n = sectionOffset(sec);
        short n2 = sectionSizes[sec];
        // On a short the -65536 mask clears every bit, so this replaces saveFlags with the stored
        // value.
        if (sec == 1) { short v; if ((v = (short) readUShortLE(saveData, n)) != 66) { saveFlags &= -65536; saveFlags |= v; } }
        else if (sec == 2) { short v; if ((v = (short) readUShortLE(saveData, n)) != 66) currentLevel = v; }
        else if (sec == 3) {
            for (int i = 0; i < stats.length; i++) { stats[i] = (short) readUShortLE(saveData, n); n += 2; }
            for (int i = 0; i < 4; i++) { lastScores[i] = (short) readUShortLE(saveData, n); n += 2; }
            for (int i = 0; i < 3; i++)
                for (int j = 0; j < 4; j++) { bestScores[i][j] = (short) readUShortLE(saveData, n); n += 2; }
        } else if (sec == 4) unpackBytes(inventory, 0, 1, n, n2);
        else if (sec == 5) unpackBytes(objects, 0, 8, n, n2);
        else if (sec == 6) unpackBytes(objects, 1, 8, n, n2);
        else if (sec == 7) unpackBytes(triggers, 0, 6, n, n2);
        else if (sec == 8) {
            unpackBytes(tileData, 2, 12, n, 67); n += 67;
            int n3 = unpackShorts(tileData, 0, 12, n, 134);
            unpackShorts(tileData, 804, 1, n3, 72);
        } else if (sec == 9) {
            // Returns before reading anything when the tables were never created.
            if (progressTables == null) return;
            for (int i = 0; i < progressTables.length; i++) {
                if (progressTables[i] != null)
                    for (int j = 0; j < progressTables[i].length; j++) {
                        progressTables[i][j] = (short) readUShortLE(saveData, n); n += 2;
                    }
            }
        } else if (sec >= 11 && sec < 29) {
            for (int j = 0; j < levelData[currentLevel].length; j++) levelData[currentLevel][j] = saveData[n++];
            for (int i = 0; i < n2 - levelData[currentLevel].length; i++) n = actors[actorGroup][i].load(n);
        }
    }

    private static void clearCounters() {
        // stats[16] survives the reset because it selects the score scale and the bestScores row.
        for (int i = 0; i < stats.length; i++)
            if (i != 16) stats[i] = 0;
    }
    private static void recordHit(boolean flag) { if (flag) stats[4]++; stats[5]++; }
    private static void recordShot(boolean flag) { if (flag) stats[11]++; stats[12]++; }
    private static void recordKill(boolean flag) { if (flag) stats[13]++; stats[14]++; }
    private static void addRoll() { stats[15]++; }
    private static void recordAttack(boolean flag) { if (flag) stats[0]++; stats[1]++; }
    private static void setTotals(short atk, short tot) { stats[2] = atk; stats[3] = tot; }
    private static void resetTotals() { stats[0] = 0; stats[1] = 0; stats[2] = 0; stats[3] = 0; }
    private static void finishRound(boolean win) {
        if (win) {
            // Needs stats[1] and stats[3] nonzero. Example: 3 of 4 and 1 of 2 give (75 + 50) / 2 =
            // 62.
            int score = (100 * stats[0] / stats[1] + 100 * stats[2] / stats[3]) / 2;
            stats[6] += score;
            stats[7]++;
        } else stats[8]++;
        stats[0] = 0; stats[1] = 0; stats[2] = 0; stats[3] = 0;
    }
    private static void countOutcome(boolean win) {
        if (win) stats[9]++; else stats[10]++;
    }

    private static boolean advanceRound() {
        // roundIndex stays below 10 here, so the divisor below ranges 10..1 and is never zero.
        if (roundIndex / 1 < 10) {
            int index = clamp(findHighestSetBit() - 1, 0, 3);
            setParamA(21, 16, lastScores[index] / (10 - roundIndex / 1));
            roundIndex++;
            return true;
        }
        return false;
    }

    private static void computeResults() {
        int n = 0;
        int n2 = 0;
        int clamped1, n3;
        if (stats[12] + stats[15] > 0) {
            // Each stats[15] counts as half an attempt. Example: 6 of 8 plus 4 gives 60000 / (800
            // + 200) = 60.
            clamped1 = clamp(100 * stats[11] * 100 / (100 * stats[12] + 100 * stats[15] * 50 / 100), 0, 100);
            n = 0 + clamped1;
            n2++;
        }
        if (stats[14] > 0) {
            n += (clamped1 = clamp(stats[13] * 100 / stats[14], 0, 100));
            n2++;
        }
        int clamped2 = clamp((stats[5] > 0) ? (100 * stats[4] / stats[5]) : 0, 0, 100);
        // stats[9] entries count as 100 each in the average; penalties are 5 per stats[8] and 30
        // per stats[10], each capped so it cannot exceed its own total.
        int clamped3 = clamp(((stats[7] + stats[9] > 0) ? ((stats[6] + stats[9] * 100) / (stats[7] + stats[9]) - Math.min(stats[8] * 5, stats[7] * 100) - Math.min(stats[10] * 30, stats[9] * 100)) : 0), 0, 100);
        // Averages only the ratios that had data; with none the part is 0.
        if (n2 > 0) n3 = n / n2; else n3 = 0;
        int level = 0;
        switch (stats[16]) {
            case 0: level = 25; break;
            case 1: level = 50; break;
            case 2: level = 100; break;
        }
        // Weights sum to 85, so the maximum is 8500 at scale 100 and 4250 at scale 50.
        int total = (clamped2 * 25 + clamped3 * 30 + n3 * 30) * level / 100;
        // Thresholds are scaled like the total: at scale 50 they become 1750 and 3000.
        int[] array = {3500, 3500, 3500, 3500};
        int[] array2 = {6000, 6000, 6000, 6000};
        int index = clamp(findHighestSetBit() - 1, 0, 3);
        lastScores[index] = (short) total;
        if (bestScores[stats[16]][index] < total) bestScores[stats[16]][index] = (short) total;
        clearCounters();
        int frame = (index == 3) ? 6164 : 6156;
        if (total >= array2[index] * level / 100) frame = (index == 3) ? 6162 : 6154;
        else if (total >= array[index] * level / 100) frame = (index == 3) ? 6163 : 6155;
        setParamA(19, 7, frame);
        // Adding 5 before dividing rounds to the nearest tenth, e.g. 74 gives 7 and 75 gives 8.
        setParamA(21, 10, (clamped2 + 5) / 10);
        setParamA(21, 12, (clamped3 + 5) / 10);
        setParamA(21, 14, (n3 + 5) / 10);
        updateBarValue(fonts[0], 20);
        int w = fonts[0].measureText(getBitmap(5377), -1, -1, false, false);
        updateBarValue(fonts[0], 4);
        int w2 = w + fonts[0].measureText(getBitmap(5893), -1, -1, false, false) + 7;
        // Centres both texts, plus a 7-pixel gap, on a 240-pixel width.
        int e = 120 - (w2 >> 1);
        loadBounds(19, 4);
        setBounds(19, 4, e, bounds[1], bounds[2], bounds[3]);
        loadBounds(19, 5);
        setBounds(19, 5, e + w + 7, bounds[1], bounds[2], bounds[3]);
        startStage(19, 135, false);
    }

    private static void layoutTitle() {
        busy = false;
        roundIndex = 0;
        int w = fonts[0].measureText(getBitmap(6149), -1, -1, false, false);
        int w1 = fonts[0].measureText(getBitmap(6150 + stats[16]), -1, -1, false, false);
        int w2 = w + w1 + 3;
        loadBounds(21, 4);
        // Places the two texts, with a 3-pixel gap, centred in 240 pixels; the second box is made
        // symmetric about the centre.
        bounds[2] = (240 - w2 >> 1) + w;
        setBounds(21, 4, bounds[0], bounds[1], bounds[2], bounds[3]);
        loadBounds(21, 5);
        bounds[0] = (240 + w2 >> 1) - w1;
        bounds[2] = 240 - bounds[0];
        setBounds(21, 5, bounds[0], bounds[1], bounds[2], bounds[3]);
        setParamA(21, 5, 6150 + stats[16]);
        startStage(21, 135, false);
    }

    private static void layoutMenu() {
        startStage(22, 0, false);
        shownDifficulty = (byte) stats[16];
        setParamA(22, 7, 6150 + shownDifficulty);
        setParamA(22, 9, bestScores[shownDifficulty][0]);
        setParamA(22, 12, bestScores[shownDifficulty][1]);
        setParamA(22, 15, bestScores[shownDifficulty][2]);
        setParamA(22, 18, bestScores[shownDifficulty][3]);
        setParamA(22, 21, bestScores[shownDifficulty][0] + bestScores[shownDifficulty][1] + bestScores[shownDifficulty][2] + bestScores[shownDifficulty][3]);
        tryAction(22, shownDifficulty, 0);
    }

    private static void fillShorts(short[] arr, int val) {
        for (int i = 0; i < arr.length; i++) arr[i] = (short) val;
    }

    private static short[][] readShortTable(DataInputStream is, int n) {
        short[][] arr;
        try {
            arr = new short[is.readInt()][];
            for (int i = 0; i < arr.length; i++) arr[i] = readShortArray(is, n);
        } catch (Exception ex) { return null; }
        return arr;
    }

    /**
     * out must hold at least 8 bytes; digits are right-aligned ending at out[7], unused leading
     * bytes are 0, and at least len digits are written.
     */
    private static void formatNumber(int n, byte[] out, int len, char pad) {
        clearBytes(out);
        if (n == 0 && len == 1) { out[7] = 48; return; }
        for (int i = 7; i >= 0; i--) {
            if (n <= 0 && i < 8 - len) out[i] = 0;
            else if (pad != 0 && (8 - i) % 4 == 0) out[i] = (byte) pad;
            else { out[i] = (byte) (48 + n % 10); n /= 10; }
        }
    }

    private static void clearBytes(byte[] arr) {
        for (int i = 0; i < arr.length; i++) arr[i] = 0;
    }

    // Each slot packs coordinate pairs into one int (high 16 bits, low 16 bits); -1 marks an empty entry.
    private static void storeSlot(int slot) {
        // Each coordinate keeps only its low 16 bits.
        savedSlots[slot][0] = (posX & 0xffff) << 16 | (posY & 0xffff);
        savedSlots[slot][1] = (scrollX & 0xffff) << 16 | (scrollY & 0xffff);
        savedSlots[slot][2] = (targetX & 0xffff) << 16 | (targetY & 0xffff);
        savedSlots[slot][4] = selection;
        savedSlots[slot][3] = (viewX & 0xffff) << 16 | (viewY & 0xffff);
    }
    private static void restoreSlot(int slot) {
        int v;
        // The high half is sign-extended on the way back, while the low half always comes back as
        // 0..65535.
        if ((v = savedSlots[slot][0]) != -1) setPosition((v & -65536) >> 16, v & 65535);
        if ((v = savedSlots[slot][1]) != -1) { scrollX = (v & -65536) >> 16; scrollY = v & 65535; }
        if ((v = savedSlots[slot][2]) != -1) setTarget((v & -65536) >> 16, v & 65535);
        // The selection is restored only when restoreSelection is set.
        if (restoreSelection && (v = savedSlots[slot][4]) != -1) selection = v;
        if ((v = savedSlots[slot][3]) != -1) setView((v & -65536) >> 16, v & 65535);
    }
    private static void resetSlots() {
        for (int i = 0; i < 3; i++) {
            savedSlots[i][0] = -1; savedSlots[i][1] = -1; savedSlots[i][2] = -1;
            savedSlots[i][3] = -1; savedSlots[i][4] = -1;
        }
    }

    private static boolean containsPoint(int px, int py, int x, int y, int w, int h) {
        // Edges are inclusive, so a point at x + w or y + h is inside.
        return px >= x && py >= y && px <= x + w && py <= y + h;
    }

    private static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Unlike containsPoint this test is strict, so boxes that only touch do not intersect.
        return x2 < x1 + w1 && x2 + w2 > x1 && y2 < y1 + h1 && y2 + h2 > y1;
    }

    /**
     * Reversing direction drops any opposite speed to 0 before accelerating by 12 * speed per
     * second. Example: speed 10 at 50 ms gives 6. With neither flag the result is 0.
     */
    private static int clampScroll(int v, int negFlag, int posFlag, int speed, int limit) {
        int s;
        if (hasEventFlag(negFlag)) {
            if (v < 0) v = 0;
            s = v + 12 * speed * frameTime / 1000;
        } else if (hasEventFlag(posFlag)) {
            if (v > 0) v = 0;
            s = v - 12 * speed * frameTime / 1000;
        } else s = 0;
        return clamp(s, -limit, limit);
    }

    private static void projectVertex(int[] out, Sprite list, int startIdx, int curveIdx) {
        if (startIdx >= 0) list.getFrameBounds(out, startIdx, curveIdx, 0, 0, 0, 0, 0);
        else list.getAnimationBounds(out, curveIdx, 0, 0, 0, 0, 0);
        // Bounds come back in 8-bit fixed point; the shift gives whole pixels before corners
        // become width and height.
        for (int i = 0; i < 4; i++) out[i] >>= 8;
        out[2] -= out[0];
        out[3] -= out[1];
    }

    public static void projectPoint(Sprite list, int vertexIdx, int curveIdx) {
        projectVertex(bounds, list, vertexIdx, curveIdx);
    }

    /**
     * Values just outside the range wrap to the other end: with 0..4, -1 gives 4 and 5 gives 0.
     */
    private static int wrapIndex(int v, int min, int max) {
        if (v < min) v = clamp(max - (min - (v + 1)), min, max);
        else if (v > max) v = clamp(min + (v - 1 - max), min, max);
        return v;
    }

    private static int clamp(int v, int min, int max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }
}
