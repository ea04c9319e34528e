import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static Graphics screenGraphics;
    public static int sceneIndex;
    public static int[] dataOffsets;
    public static byte[] levelData;
    public static int dataPos;
    public static byte[][][] chunkCache;
    public static byte[][][] tileData;
    public static byte[] tileData2;
    public static int[] counters;
    public static Sprite[] panels = new Sprite[2];
    public static int prevIndex;
    public static int activeSlot;
    public static int cursorY3;
    public static int scrollX;
    public static int cursorX3;
    public static boolean screenPainted;
    public static byte currentLevel2;
    public static int tickCount;
    public static int selectedIndex;
    public static int[] palette;
    public static int timer;
    public static int slotStart;
    public static int posX;
    public static int posY;
    public static short[] shortTable;
    public static int particleCount;
    public static boolean paused;
    public static int offsetX;
    public static int offsetY;
    public static int clipY4;
    public static int clipWidth;
    public static int clipX;
    public static int clipY;
    public static boolean needsRedraw;
    public static int selection;
    public static int layoutMode;
    public static int[][] grid;
    public static Sprite[] iconSprites;
    public static Sprite[] textSprites;
    public static boolean busy;
    public static byte cursorSlot;
    public static short[][] scriptTable;
    public static int lastSelection;
    public static int eventId;
    public static int eventArg1;
    public static int eventArg2;
    public static int eventArg3;
    public static int drawFlags;
    public static Actor[][] actorGrid;
    public static Actor[] actors;
    public static byte currentLevel3 = 0;

    // Moves the layout elements horizontally, keeping element 7 within 30..160
    private static void shiftLayout(int shift_amount) {
        // Only values above 1 are halved, so 2 becomes 1 while -2 stays -2.
        if (shift_amount > 1) {
            shift_amount = shift_amount >> 1;
        }

        Actor actor_board, actor_pos;
        int x_pos;
        if (layoutMode == 3) {
            actor_board = actorGrid[currentLevel3][7];
            x_pos = actor_board.getAttr(2);
            int new_board_x = GameCanvas.clamp(x_pos + shift_amount, 30, 240 - 80);
            // The real move is taken after clamping, so elements 17 to 21 shift by exactly as much
            // as element 7 and keep their spacing, e.g. x=35 with shift -10 clamps to 30 and
            // everything moves by -5.
            int shift_amount2 = new_board_x - x_pos;
            actor_board.setAttr(2, x_pos + shift_amount2);

            actor_pos = actorGrid[currentLevel3][17];
            x_pos = actor_pos.getAttr(2);
            actor_pos.setAttr(2, x_pos + shift_amount2);

            actor_pos = actorGrid[currentLevel3][18];
            x_pos = actor_pos.getAttr(2);
            actor_pos.setAttr(2, x_pos + shift_amount2);

            actor_pos = actorGrid[currentLevel3][19];
            x_pos = actor_pos.getAttr(2);
            actor_pos.setAttr(2, x_pos + shift_amount2);

            actor_pos = actorGrid[currentLevel3][21];
            x_pos = actor_pos.getAttr(2);
            actor_pos.setAttr(2, x_pos + shift_amount2);

            actor_pos = actorGrid[currentLevel3][20];
            x_pos = actor_pos.getAttr(2);
            actor_pos.setAttr(2, x_pos + shift_amount2);
        }
    }

    private static void runStage(int i) {
        if (i == 2) {
            Actor dice_roller = actorGrid[GameCanvas.currentLevel3][9];
            dice_roller.setAttr(5, 5);

            dice_roller = actorGrid[GameCanvas.currentLevel3][10];
            dice_roller.setAttr(5, 8);

            // When event 20 is handled, the state is popped and left/right input is skipped for
            // this tick. The updates below still run.
            if (dispatchEvent(20)) {
                popState();
            } else {
                int i2;
                // 2064 is 2048|16, the left key or digit 4. 8256 below is 8192|64, the right key
                // or digit 6.
                if (hasEventFlag(2064)) {
                    Actor dice_roller_up = actorGrid[GameCanvas.currentLevel3][9];
                    dice_roller_up.setAttr(5, 7);
                    dice_roller_up.commit();

                    dice_roller_up = actorGrid[GameCanvas.currentLevel3][10];
                    dice_roller_up.setAttr(5, 9);
                    dice_roller_up.commit();

                    i2 = -2;
                    shiftLayout(i2);
                } else if (hasEventFlag(8256)) {
                    Actor dice_roller_down = actorGrid[GameCanvas.currentLevel3][9];
                    dice_roller_down.setAttr(5, 6);
                    dice_roller_down.commit();

                    dice_roller_down = actorGrid[GameCanvas.currentLevel3][10];
                    dice_roller_down.setAttr(5, 10);
                    dice_roller_down.commit();

                    i2 = 2;
                    shiftLayout(i2);
                }
            }
            updateObjects();
            handleFireReleased();
            updateTimer();
            updateSelection();
            updateScripts();
            return;
        }
        if (i == 3) {
            paintObjects(0);
            updateHeldState();
            if (dirty1) {
                setParamB(10, 0, 0);
                drawParticles();
                return;
            }
            return;
        }
        if (i == 0) {
            // The scene's data starts with its layout mode as a big-endian int. dataPos is left
            // just past it.
            dataPos = dataOffsets[sceneIndex];
            layoutMode = readIntBE(levelData, dataPos);
            dataPos += 4;
            Actor dice_roller = actorGrid[GameCanvas.currentLevel3][9];
            dice_roller.setAttr(6, 0);
            dice_roller = actorGrid[GameCanvas.currentLevel3][10];
            dice_roller.setAttr(6, 0);
            lastSelection = -1;
            return;
        }
        if (i == 1) {
            needsRedraw = false;
            return;
        }
        if (i == 5) {
            setViewport(0, 43, 240, 216);
            resetSlots2();
            initSlots();
            setPosition(actors[currentLevel3].getValue(4), actors[currentLevel3].getValue(5));
            // This keeps only bits 0xf000 of the old flags and sets 1120, since & binds tighter
            // than |.
            drawFlags = 1120 | drawFlags & 0xf000;
            clipX = 0;
            clipY = clipY4;
            setCenter(210, 130);
            refreshLayers();
            dirty2 = true;
            dirty1 = true;
            updateMenuPanel(5897, 5, actors[currentLevel3].getValue(8), actors[currentLevel3].getValue(9));
            Actor dice_roller2 = actorGrid[GameCanvas.currentLevel3][9];
            dice_roller2.setAttr(6, 6);
            dice_roller2 = actorGrid[GameCanvas.currentLevel3][10];
            dice_roller2.setAttr(6, 6);

            setSlots(actors[currentLevel3].getValue(10), actors[currentLevel3].getValue(11));
        } else if (i == 4) {
            needsRedraw = false;

            Actor dice_roller = actorGrid[GameCanvas.currentLevel3][9];
            dice_roller.setAttr(6, 0);
            dice_roller = actorGrid[GameCanvas.currentLevel3][10];
            dice_roller.setAttr(6, 0);
        }
    }

    private static void soundLoad() {
        // While chunk 16 is held, readEntry serves its entries from memory instead of reopening
        // the file for each one.
        loadChunk(16);
        SoundPlayer.loadSound(102);
        SoundPlayer.loadSound(103);
        SoundPlayer.loadSound(104);
        SoundPlayer.loadSound(105);
        SoundPlayer.loadSound(106);
        SoundPlayer.loadSound(107);
        SoundPlayer.loadSound(108);
        SoundPlayer.loadSound(109);
        SoundPlayer.loadSound(110);
        SoundPlayer.loadSound(111);
        SoundPlayer.loadSound(112);
        SoundPlayer.loadSound(113);
        SoundPlayer.loadSound(114);
        SoundPlayer.loadSound(115);
        SoundPlayer.loadSound(116);
        SoundPlayer.loadSound(117);
        SoundPlayer.loadSound(118);
        SoundPlayer.loadSound(119);
        SoundPlayer.loadSound(120);
        SoundPlayer.loadSound(121);
        SoundPlayer.loadSound(122);
        SoundPlayer.loadSound(123);
        unloadChunk(16);
    }

    private static void updateMenu(int i) {
        int i2 = 0;
        if (i == 2) {
            // The low two bits of cursorSlot are the highlighted option and the higher bits the
            // page. 1028 is 1024|4 (up or digit 2), and 4352 is 4096|256 (down or digit 8).
            if (hasStateFlag(1028) && (cursorSlot & 3) == 0) {
                i2 = 5;
            } else if (hasStateFlag(4352) && (cursorSlot & 3) == 1) {
                i2 = 4;
            } else if (hasStateFlag(393248)) {
                SoundPlayer.enabled = (cursorSlot & 3) == 1;
                dataPos = dataOffsets[sceneIndex + 1];
                // Writes 1 into the next scene's data slot before switching to state 8.
                writeIntBE(levelData, dataPos, 1);
                dataPos += 4;
                switchState(8);
                return;
            } else {
                return;
            }
        } else if (i != 3) {
            if (i != 5) {
                return;
            }
            setSlots(0, 5);
            setSpriteFrame(panels[0], 0);
            currentLevel2 = (byte) panels[0].frameNo;
            // Starts on page 1 with the option matching the current sound setting, e.g. sound on
            // gives 5.
            i2 = 4 | (SoundPlayer.enabled ? 1 : 0);
        } else if (cursorSlot >> 2 == 1) {
            screenGraphics.setColor(toArgbColor(0));
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.fillRect(0, 0, 240, 320);
            if ((cursorSlot & 3) == 1) {
                drawGradient(0, 158, 240, 14, toArgbColor(3811), toArgbColor(3954), false, true);
                moveBlock(135, 160, 97, 160, 0);
            } else {
                drawGradient(0, 178, 240, 14, toArgbColor(3811), toArgbColor(3954), false, true);
                moveBlock(135, 180, 97, 180, 0);
            }
            panels[1].drawSprite(screenGraphics, getBitmap(5376), 120, 132, 3);
            panels[1].drawSprite(screenGraphics, getBitmap(4361), 120, 164, 3);
            panels[1].drawSprite(screenGraphics, getBitmap(4356), 120, 184, 3);
            screenPainted = true;
            return;
        } else {
            return;
        }
        // This is reached only from branches that set i2. All other paths return earlier.
        cursorSlot = (byte) i2;
    }
    public final void keyPressed(int i) {
        // Key code -10 is ignored. Other presses set both the new-press and held masks. Bits
        // accumulate until resetKeys clears them.
        if (i != -10) {
            int keyToMask = keyToMask(i);
            scrollX |= keyToMask; // keys_new
            cursorY3 |= keyToMask; // keys_pressed
        }
    }

    public final void keyReleased(int i) {
        int keyToMask = keyToMask(i);
        // A release clears the held bit but leaves the new-press bit set, so a press and release
        // within one tick are still seen.
        cursorX3 |= keyToMask; // keys_released
        cursorY3 &= ~keyToMask; // keys_pressed &= ~keys_mask;
    }

    private static boolean hasEventFlag(int mask) {
        return (activeSlot & mask) != 0;
    }

    private static boolean hasAnyState() {
        return prevIndex != 0;
    }

    private static boolean hasStateFlag(int mask) {
        return (prevIndex & mask) != 0;
    }

    private static void resetKeys() {
        prevIndex = 0;
        activeSlot = 0;
        cursorY3 = 0;
        scrollX = 0;
        cursorX3 = 0;
    }

    private int keyToMask(int key) {
        // digit keys 0-9 map to bits 0-9
        if (key >= 48 && key <= 57) {
            return 1 << (key - 48);
        }
        if (key == -1) {
            return 1024;
        }
        if (key == -3) {
            return 2048;
        }
        if (key == -2) {
            return 4096;
        }
        if (key == -4) {
            return 8192;
        }
        if (key == -5) {
            return 262144;
        }
        if (key == 42) {
            return 32768;
        }
        if (key == 35) {
            return 16384;
        }
        if (key == -6) {
            return 131072;
        }
        if (key == -7) {
            return 65536;
        }
        if (key == 6) {
            return 131072;
        }
        if (key == 7) {
            return 65536;
        }
        // The raw key codes above take priority, so a raw code 6 always maps to 131072, never to
        // the game action DOWN. Game actions follow the MIDP constants: UP=1, LEFT=2, RIGHT=5,
        // DOWN=6, FIRE=8.
        int gameAction = getGameAction(key);
        if (gameAction != 0) {
            key = gameAction;
        }
        if (key == 1) {
            return 1024;
        }
        if (key == 2) {
            return 2048;
        }
        if (key == 6) {
            return 4096;
        }
        if (key == 5) {
            return 8192;
        }
        if (key == 8) {
            return 262144;
        }
        if (key == 35) {
            return 16384;
        }
        if (key == 42) {
            return 32768;
        }
        return 0;
    }

    private static DataInputStream openResource(String file) {
        StringBuffer sb = new StringBuffer();
        sb.append("/");
        sb.append(file);
        return new DataInputStream("".getClass().getResourceAsStream(sb.toString()));
    }

    private static void loadIndex() {
        try {
            DataInputStream stream = openResource("info.bar");
            // The first byte gives how many chunks exist. Every chunk number in the table must be
            // below it.
            tileData = new byte[stream.readUnsignedByte()][][];
            tileData2 = new byte[stream.readInt()];
            counters = new int[tileData2.length];
            // each entry: high byte is the chunk number, low 24 bits the index within the chunk
            for (int i = 0; i < tileData2.length; i++) {
                int readInt = stream.readInt();
                // The mask limits chunk numbers to 0..127.
                tileData2[i] = (byte) ((readInt >> 24) & Byte.MAX_VALUE);
                counters[i] = readInt & 16777215;
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * The chunk number is zero-padded to three digits, e.g. 5 gives "005" and "data005.bar", and
     * 16 gives "016". Only the last three digits are kept, so 1234 would open "data234.bar".
     */
    private static DataInputStream openChunk(int i) {
        StringBuffer sb = new StringBuffer();
        sb.append("00");
        sb.append(i);
        String sb2 = sb.toString();
        String substring = sb2.substring(sb2.length() - 3, sb2.length());
        StringBuffer sb3 = new StringBuffer();
        sb3.append("data");
        sb3.append(substring);
        sb3.append(".bar");
        return openResource(sb3.toString());
    }

    private static DataInputStream openEntry(int i) {
        return new DataInputStream(new ByteArrayInputStream(readEntry(i)));
    }

    /**
     * Returns the entry from memory when its chunk is loaded. Otherwise it reads just that one
     * entry from the chunk file and caches nothing. If the read fails, it returns null or a partly
     * filled array.
     */
    public static byte[] readEntry(int entry_idx) {
        int chunk_idx = tileData2[entry_idx];
        int subresource_idx = counters[entry_idx];
        byte[] res = null;
        if (tileData[chunk_idx] == null) {
            DataInputStream mfis = openChunk(chunk_idx);

            try {
                // This is the chunk's entry count. It is not needed when seeking a single entry.
                mfis.readInt();

                // skip the entries stored before the wanted one
                while (--subresource_idx >= 0) {
                    int skip = mfis.readInt();
                    mfis.skip(skip);
                }

                res = new byte[mfis.readInt()];
                mfis.readFully(res);

                mfis.close();
            } catch (Exception e) {
            }
        } else {
            res = tileData[chunk_idx][subresource_idx];
        }
        return res;
    }

    /**
     * The chunk file holds an entry count, then for each entry a length followed by that many
     * bytes. Nothing happens if the chunk is already loaded.
     */
    private static void loadChunk(int chunk) {
        if (tileData[chunk] == null) {
            DataInputStream stream = openChunk(chunk);
            try {
                tileData[chunk] = new byte[stream.readInt()][];
                for (int i = 0; i < tileData[chunk].length; i++) {
                    tileData[chunk][i] = new byte[stream.readInt()];
                    stream.readFully(tileData[chunk][i]);
                }
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    private static void unloadChunk(int i) {
        tileData[i] = (byte[][]) null;
    }

    /**
     * The high bits pick the chunkCache row and the low 8 bits the entry, e.g. 5376 is row 21
     * entry 0, and 4361 is row 17 entry 9.
     */
    private static byte[] getBitmap(int i) {
        return chunkCache[i >> 8][i & 255];
    }

    private static void unloadImages(int i) {
        chunkCache[i] = (byte[][]) null;
    }

}
