import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static int frameCounter = 0;
    public static int sceneIndex;
    public static int[] valueTable;
    public static int[] dataOffsets;
    public static byte[] levelData;
    public static int dataPos;
    public static int scrollX;
    public static int scrollY;
    public static int tileSize;
    public static int boardY;
    public static int clipTop;
    public static int clipHeight;
    public static Image screenImage;
    public static int phase;
    public static int optionIndex;
    public static Sprite[] spritePool;
    public static int[][] frameTable;
    public static Graphics backBuffer;
    public static boolean repaintPending;
    public static int dirtyCount;
    public static boolean roundActive;
    public static int queued;
    public static int animIndex;
    public static Sprite activeMenu;
    public static short activeItem = -1;
    public static short[] slotStates;
    public static int animTick;
    public static int stateTimer;
    public static byte menuDepth;
    public static int keyState;
    public static short lastSlot;
    public static int keyPressed;
    public static int keyReleased;
    public static int lastKey;
    public static int bonusScore;
    public static int viewWidth;
    public static int viewHeight;
    public static boolean isLoading;
    public static int scoreValue;
    public static int bestScore;
    public static int dirtyMask;
    public static int timeLeft;
    public static int timeLimit;
    public static Sprite[] overlaySprites;
    public static Sprite[] cachedSprites;
    public static short[] flags2;
    public static short[] progress;
    public static short[][] layerData;
    public static byte defaultAction;
    public static byte cursorSlot;
    public static byte menuSubIndex;
    public static short blockAId;
    public static short blockBId;
    public static short[][] textTable;
    public static short[][] animTable2;
    public static int[] commandList;
    public static int[] dirtyFlags;
    public static int[] columnIndices;
    public static byte activeSlot3;
    public static byte lastCursor;
    public static byte maxCursor;
    public static int loadStep;
    public static int fadeLevel;
    public static int fadeStep;
    public static int menuTop;
    public static int menuHeight;
    public static int hoverIndex2;
    public static int filterType;
    public static int lastFilterType;
    public static short[][] itemTable;
    public static short[][] animFrames;
    public static Actor[][] cardGrid;
    public static Actor[][] activeCells;
    public static byte currentLevel3 = 0;
    public static short modeFlags;
    public static int exitX;
    public static int exitY;
    public static boolean boardReady;
    public static boolean boardPaused;
    public static int nextState;
    public static byte columnCount;
    public static byte cursorCol;
    public static int firstFlipped;
    public static byte livesLeft;
    public static byte cardsLeft;
    public static int[] hintList;
    public static byte matchStreak;
    public static byte missStreak;
    public static boolean soundOn;
    public static boolean fromSettings;

    private static void drawTitleBar() {
    	GameCanvas.setParamRange(23, 1, fromSettings ? 1 : 3265, -1);
    	// Row y for the selected slot, with rows 29 px apart: slot 2 gives 242. moveBlock receives
    	// sy + 2, moved up 72 when opened from settings, which matches the -72 clip in
    	// updateInput.
    	int sy = 186+(cursorSlot*29)-2;
        GameCanvas.setBounds(23, 7, 0, sy, 240, 15);
    	for(int i = 0; i < 4; i++) {
    		// Column entries for slot i in row 23. For i = 0 they are 98 and 66.
    		int x1 = ((12+i)*8)+2;
    		int x2 = ((8+i)*8)+2;
    		if(cursorSlot == i) {
    			GameCanvas.animTable2[23][x1] = 533;
    		} else {
    			GameCanvas.animTable2[23][x1] = 517;
    			GameCanvas.animTable2[23][x2] = 517;
    			if(GameCanvas.flags2[16] == 1 && GameCanvas.findHighestSetBit() >= 2) {
    				if(i == 1) {
    					GameCanvas.animTable2[23][x1] = 537;
    					GameCanvas.animTable2[23][x2] = 537;
    				}
    			}
    			if(GameCanvas.flags2[16] == 2) {
    				if(i == 1 || i == 2) {
    					GameCanvas.animTable2[23][x1] = 537;
    					GameCanvas.animTable2[23][x2] = 537;
    				}
    			}
    		}
    	}
    	if(fromSettings) {
    	GameCanvas.moveBlock(0, sy-(-2)-72, 231, sy-(-2)-72, 1);
    	} else {
    	GameCanvas.moveBlock(0, sy-(-2), 231, sy-(-2), 1);    		
    	}
    	GameCanvas.dirtyFlags[23] |= 1;    	
    }
    
    private static void resetBoard() {
        applyCommand(2, 2560, 0);
        startStage(26, 0, false);
    }

    private static void startStage(int arg1, int arg2, boolean clearLevelData) {
        cursorSlot = 0;
        menuSubIndex = 0;
        if (arg1 == 26) {
            // Stage 26 opens on slot 1 when progress[1] is 0, otherwise on slot 2.
            cursorSlot = (byte) (progress[1] == 0 ? 1 : 2);
        }

        // Writes two big-endian ints, 4 bytes each, into the record at dataOffsets[sceneIndex +
        // 1]. updateInput reads the same layout from dataOffsets[sceneIndex].
        dataPos = dataOffsets[sceneIndex + 1];
        writeIntBE(levelData, dataPos, arg1);
        dataPos += 4;
        writeIntBE(levelData, dataPos, arg2);
        dataPos += 4;

        // true replaces the current state, and false pushes on top of it.
        if (clearLevelData) {
            switchState(10);
            return;
        }
        pushState(10);
    }

    private static boolean tryAction(int arg1, int arg2, int arg3) {
        switch (arg1) {
            case 22:
                menuSubIndex = (byte) wrapIndex(arg2, 0, 2);
                setParamA(22, 7, 0x1806 + menuSubIndex);
                setParamA(22, 9, layerData[menuSubIndex][0]);
                setParamA(22, 12, layerData[menuSubIndex][1]);
                setParamA(22, 15, layerData[menuSubIndex][2]);
                setParamA(22, 18, layerData[menuSubIndex][3]);
                // Parameter 21 shows the sum of the four layerData values.
                setParamA(22, 21, layerData[menuSubIndex][0] + layerData[menuSubIndex][1] + layerData[menuSubIndex][2] + layerData[menuSubIndex][3]);
                moveBlock(59, 66, 174, 66, 1);
                return true;
            case 23:
                if (arg2 != 0) {
                    handleCommand2(30, 0);
                } else {
                    // Slots that drawTitleBar marks with 537 are jumped over in the direction of
                    // travel. In mode 1, moving from 0 onto 1 lands on 2, and from 2 onto 1 lands
                    // on 0. In mode 2, a move onto 1 or 2 jumps two slots, for example 0 to 3. The
                    // final clamp keeps the result in 0..3.
                    int newSlot = clamp(arg3, 0, 3);
                    if (GameCanvas.flags2[16] == 1) {
                    	if(GameCanvas.findHighestSetBit() >= 2) {
                    		if(newSlot == 1) {
                    			newSlot = newSlot+(newSlot-cursorSlot);
                    		}
                    	}
                    }
                    if (GameCanvas.flags2[16] == 2) {
                    	if(newSlot == 1||newSlot == 2) {
                    		newSlot = newSlot+((newSlot-cursorSlot)*2);
                    	}
                    }
                    cursorSlot = (byte) clamp(newSlot, 0, 3);
                }
                drawTitleBar();
                break;
            case 24:
                // Each entry spans 4 shorts in animFrames, so a length of 12 gives indices 0..2.
                menuSubIndex = (byte) wrapIndex(arg2, 0, animFrames[defaultAction].length / 4 - 1);
                cursorSlot = (byte) clamp(arg3, 0, maxCursor);
                lastCursor = cursorSlot;
                if (arg3 == 0) {
                    layoutOptionsMenu();
                    dirtyFlags[24] |= 1;
                } else {
                    dirtyFlags[24] |= 1;
                }
                break;
            case 26:
                setLayerFlag(arg3, true);
                cursorSlot = (byte) columnIndices[activeSlot3];
                setParamA(26, 10, 0x180d + cursorSlot);
                dirtyFlags[26] |= 1;
                break;
            default:
                break;
        }
        return false;
    }

    private static void runAction(int arg1) {
        switch (arg1) {
            case 7:
            case 18:
                popState();
                return;
            case 19:
                // Goes to stage 20 instead of the title only in mode 1, with progress[1] at 0 and
                // findHighestSetBit() of at least 4. Otherwise it falls through to popState and
                // layoutTitle.
                if (flags2[16] == 1 && progress[1] == 0 && findHighestSetBit() >= 4) {
                    popState();
                    startStage(20, 135, false);
                    return;
                }
                break;
            // Case 20 also ends at popState and layoutTitle.
            case 20:
                break;
            case 21:
                isLoading = true;
                popState();
                if (findHighestSetBit() >= 4) {
                    layoutMenu();
                } else {
                	queueEvent(17);
                }
                return;
            case 22:
                popState();
                if (!soundOn) {
                	queueEvent(17);
                }
                return;
            case 23:
                handleCommand2(30, 0);
                return;
            case 25:
                handleCommand2(19, 0);
                return;
            case 26:
                handleCommand2(3, 0);
                SoundPlayer.play(116);
                return;
            default:
                return;
        }
        popState();
        layoutTitle();
    }

    private static void updateInput(int arg1, int arg2) {
        if (arg2 == 2) {
            int val1 = 0;
            boolean val2 = false;
            switch (commandList[arg1]) {
            	case 19:
            	case 20:
	                val1 = 1;
	                val2 = true;
	                break;
	            // Falls through to 22, so 21 also sets val1. val2 is set only when advanceRound()
	            // returns true.
	            case 21:
	                if (advanceRound()) val2 = true;
	            case 22:
	                val1 = 1;
	                break;
	            default:
	                break;
            }

            // Only the first matching direction is handled per call. Setting val1 also lets flag
            // 0x20000 trigger runAction.
            if (hasStateFlag(0x1100)) {
            	val2 |= tryAction(commandList[arg1], menuSubIndex, cursorSlot + 1);
            } else if (hasStateFlag(0x404)) {
            	val2 |= tryAction(commandList[arg1], menuSubIndex, cursorSlot - 1);
            } else if (hasStateFlag(0x2040)) {
            	val2 |= tryAction(commandList[arg1], menuSubIndex + 1, 0);
            } else if (hasStateFlag(0x810)) {
            	val2 |= tryAction(commandList[arg1], menuSubIndex - 1, 0);
            } else if (hasStateFlag(0x40020 | (val1 != 0 ? 0x20000 : 0))) {
                runAction(commandList[arg1]);
            }

            if (val2) {
                resetLayout(arg1);
            }
        } else if (arg2 == 3) {
            if ((dirtyMask & 15) == 15) {
                applyEvent(arg1, 15);
                if (commandList[arg1] == 22 && soundOn) {
                	drawObject(8,0,false);
                }
                if (commandList[arg1] == 26) {
                    applyCommand(2, 2560, 0);
                }
            }
            activeSlot3 = 0;
            if(fromSettings) {
            	if(commandList[arg1] == 23) {
            		applyClip(commandList[arg1], 0, -72);
            	} else {
            		applyClip(commandList[arg1], 0, 0);
            	}
            } else {
            	applyClip(commandList[arg1], 0, 0);
            }
            if (commandList[arg1] == 21 || commandList[arg1] == 19 || commandList[arg1] == 20) {
                setCursorIndex(-1, 0);
            }
            if (commandList[arg1] == 22) {
            	if(soundOn) setSlots(0,1);
            }
        } else if (arg2 == 0) {
        	dataPos = dataOffsets[sceneIndex];
        	int var1 = readIntBE(levelData, dataPos);
        	dataPos += 4;
        	int var2 = readIntBE(levelData, dataPos);
        	dataPos += 4;
        	setCurrentRecord(var1);
        	if(var2 > 0) {
        		cachedSprites[1] = createSprite(var2, 0, true, false);
        	}
        	if(commandList[arg1] == 19) {
        		// Any previous actor sprite is released before a new one is added, so activeItem
        		// refers to at most one.
        		if(activeItem != -1) {
	                if(activeItem != -1) {
	                	GameCanvas.showSlot(activeItem);
	                	GameCanvas.hideSlot(activeItem);
	                	activeItem = -1;
	                }
        		}
        		Sprite SprActorM = GameCanvas.resolveFrame(28, 0);
        		GameCanvas.activeItem = GameCanvas.addSpriteFull(SprActorM, 0, 147, 133, 1, 0, 3, false,false,  -1, -1, 0, 0);
        	}
        	if(commandList[arg1] == 20) {
        		if(activeItem != -1) {
	                if(activeItem != -1) {
	                	GameCanvas.showSlot(activeItem);
	                	GameCanvas.hideSlot(activeItem);
	                	activeItem = -1;
	                }
        		}
        		Sprite SprActorM = GameCanvas.resolveFrame(28, 3);
        		GameCanvas.activeItem = GameCanvas.addSpriteFull(SprActorM, 0, 112, 132, 0, 0, 3, false,false,  -1, -1, 0, 0);
        	}
        } else if (arg2 == 1) {
        	dataPos = dataOffsets[sceneIndex];
        	int var1 = 0;
        	// Skips the first int of the record. Only the sprite id is needed to undo what the
        	// arg2 == 0 branch created.
        	dataPos += 4;
        	int var2 = readIntBE(levelData, dataPos);
        	dataPos += 4;
        	if(var2 > 0) {
        		if(cachedSprites[1] != null) {
        			cachedSprites[1].remove();
        			cachedSprites[1] = null;
        		}
        	}
        	if(commandList[arg1] == 19 || commandList[arg1] == 20) {
	            if(activeItem != -1) {
	            	GameCanvas.showSlot(activeItem);
	            	GameCanvas.hideSlot(activeItem);
	            	activeItem = -1;
	            }
        	}
        } else if (arg2 == 5) {
        	tryAction(commandList[arg1], menuSubIndex, cursorSlot);
            if (commandList[arg1] == 24) {
                setSlotLoop(blockAId, true);
                setSlotLoop(blockBId, true);
            }
            applyLayers();
            dirtyMask |= 15;
            dirtyFlags[commandList[arg1]] |= 1;
        }
    }

    private static void handleSoftKey(int arg1) {
        if (arg1 == 2) {
            int var2 = 0;
            // The first matching flag wins, so 0x60000 takes priority over 0x10000 and so on down
            // the chain. var2 stays 0 if none match.
            if (hasStateFlag(0x60000)) {
                var2 = 25;
            } else if (hasStateFlag(0x10000)) {
                var2 = 26;
            } else if (hasStateFlag(0x400)) {
                var2 = 21;
            } else if (hasStateFlag(0x1000)) {
                var2 = 32;
            } else if (hasStateFlag(0x800)) {
                var2 = 23;
            } else if (hasStateFlag(0x2000)) {
                var2 = 24;
            } else if (hasStateFlag(0x2)) {
                var2 = 2;
            } else if (hasStateFlag(0x4)) {
                var2 = 3;
            } else if (hasStateFlag(0x8)) {
                var2 = 4;
            } else if (hasStateFlag(0x10)) {
                var2 = 5;
            } else if (hasStateFlag(0x20)) {
                var2 = 6;
            } else if (hasStateFlag(0x40)) {
                var2 = 7;
            } else if (hasStateFlag(0x80)) {
                var2 = 8;
            } else if (hasStateFlag(0x100)) {
                var2 = 9;
            } else if (hasStateFlag(0x200)) {
                var2 = 10;
            } else if (hasStateFlag(0x1)) {
                var2 = 1;
            } else if (hasStateFlag(0x4000)) {
                var2 = 11;
            }
            if (InfoPanel.hasImage(var2)) {
                handleCommand2(39, 1);
                return;
            }
        } else if (arg1 == 3) {
            InfoPanel.draw(backBuffer);
        } else if (arg1 == 0) {
            modeFlags &= ~64;
            saveSection(1);
            saveSaveData();
            InfoPanel.load(new String(getBitmap(5379)));
        } else if (arg1 == 1) {
        } else if (arg1 == 5) {
            setSlots(0, 0);
        }
    }

    private static void setDifficulty(int arg1) {
        // Input is capped at 28 and scaled to a percentage. 15 gives 53, which is past the 50
        // threshold.
        int var2 = clamp(arg1, 0, 28);
        int var3 = (var2 * 100) / 28;
        switch (GameCanvas.flags2[16]) {
	        case 0:
	        	cursorCol = 4; columnCount = 3;
	        	break;
	        case 1:
	        	cursorCol = 4; columnCount = (byte) (3+(var3 > 50 ? 1 : 0));
	        	break;
	        case 2:
				cursorCol = (byte) (4+(var3 > 50 ? 1 : 0));
				columnCount = 4;
			break;
	        default:
	        	break;
        }
        cursorCol = (byte) clamp(cursorCol, 3, 6);
        columnCount = (byte) clamp(columnCount, 3, 4);
        byte var1;
        // Pairs need an even card count, so an odd product gains one column.
        if ((var1 = (byte) ((cursorCol * columnCount))) % 2 == 1) {
            cursorCol = (byte) clamp(++cursorCol, 3, 6);
        }
		// Allows 8000 per pair. A 4 by 3 board has 6 pairs, giving 48000.
		startTimer(((cursorCol*columnCount)>>1)*8000, 180);
        boardReady = false;
    }

    private static void dealCards() {
    	byte var0 = (byte) 6;
    	// Allows at most 6 distinct faces, and never more than the number of pairs. 12 cards give
    	// 6 faces.
    	var0 = (byte) clamp(var0, 0, (cursorCol * columnCount)>>1);
        Random var5 = new Random(System.currentTimeMillis());
        // Centres the grid using a 35 px column pitch, without the trailing gap. The shift applies
        // after the subtraction. With viewWidth 240 and 4 columns, (240 - 134) >> 1 = 53.
        short var4 = (short)(viewWidth - (cursorCol * 35 - 6) >> 1);
        short var3 = (short)(viewHeight - (columnCount * 36 - 25) >> 1);
        // Each card face gets two cards per pair; faces are then drawn at random until used up.
        byte[][] var13 = new byte[var0][2];
        int i;
        // Adds two cards per pair, cycling faces from frameCounter. With 8 pairs and 6 faces
        // starting at 0, faces 0 and 1 get four cards and the rest get two.
        for(i = 0; i < (cursorCol * columnCount)>>1; i++) {
            byte var12 = (byte) ((frameCounter + i) % var0);
            var13[var12][0] = var12;
            var13[var12][1]++;
           var13[var12][1]++;
        }
        short var7 = 0;
        short var6 = 0;
        int var16 = cardGrid[currentLevel3].length;
        // Stops at the end of the row or at the first actor with typeId 73 or more. Actors past
        // the card count are hidden instead of placed.
        for(i = 0; i < var16 && cardGrid[currentLevel3][i].typeId < 73; i++) {
        		if(i < (cursorCol * columnCount)) {
                    short var8 = (short)(var4 + 35 * var7);
                    short var9 = (short)(var3 + 36 * var6);
                    int var15;
					// Draws a live face slot from 0 to var0-1. The sign flip is needed because
					// Random.nextInt() can be negative and Java's % keeps the sign of the
					// dividend.
					if((var15 = var5.nextInt() % var0) < 0) {
						var15 = -var15;
					}
                    cardGrid[currentLevel3][i].setFlag(3, var13[var15][0]);
                    var13[var15][1]--;
                    if(var13[var15][1] == 0) {
                    	// When a face runs out of cards, the last live slot moves into its place
                    	// and var0 shrinks, so later draws never pick an exhausted face. var0
                    	// reaches zero only once every counted card has been placed.
                    	var13[var15][0] = var13[--var0][0];
                    	var13[var15][1] = var13[var0][1];
                    }
                    GameCanvas.activeCells[currentLevel3][i].setValue(2, var8);
                    GameCanvas.activeCells[currentLevel3][i].setValue(3, var9);
                    cardGrid[currentLevel3][i].setValue(2, var8);
                    cardGrid[currentLevel3][i].setValue(3, var9);
                    // Value 5 of 3 marks a face-down card. flipPendingCard only flips cards in
                    // this state.
                    cardGrid[currentLevel3][i].setValue(5, 3);
                    cardGrid[currentLevel3][i].setFlag(5, 2);
                    cardGrid[currentLevel3][i].refresh();
                    setItemState(GameCanvas.activeCells[currentLevel3][i].typeId, 6, GameCanvas.activeCells[currentLevel3][i].getValue(1));
                    setItemAttribute(cardGrid[currentLevel3][i].typeId, 6, cardGrid[currentLevel3][i].getValue(1));
                    var7++;
                    // Fills row-major, moving to the next row after cursorCol cards.
                    if(var7 >= cursorCol) {
                        var7 = 0;
                        var6++;
                    }
                } else {
                    setItemState(GameCanvas.activeCells[currentLevel3][i].typeId, 4, GameCanvas.activeCells[currentLevel3][i].getValue(1));
                    setItemAttribute(cardGrid[currentLevel3][i].typeId, 0, cardGrid[currentLevel3][i].getValue(1));
                }
        }
        firstFlipped = -1;
        cardsLeft = (byte)((cursorCol * columnCount));
		matchStreak = 0;
		missStreak = 0;
        // One hint slot per pair, holding -1 until that pair is matched.
        hintList = new int[cardsLeft>>1];
        for(i = 0; i < hintList.length; i++) {
        	hintList[i] = -1;
        }
        initBoard(0);
        boardReady = true;        
    }

    // Moves a cell index by (shiftX, shiftY) on a wrapX by wrapY grid, wrapping around at the edges.
    private static int wrapGridIndex(int index, int wrapX, int wrapY, int shiftX, int shiftY) {
        // -1, meaning nothing selected, passes through unchanged.
        if(index == -1)  {
        	return -1;
        }
        int var6 = index / wrapX;
        int var5 = index % wrapX;
        var6 += shiftY;
        var5 += shiftX;
        // Only a one-step overshoot wraps to the opposite edge, and a column wrap keeps the row.
        // Example: index 7 on a 4 by 3 grid with shiftX 1 is row 1, column 3, which wraps to
        // column 0 and gives 4.
        if(shiftY >= 0) {
            if(var6 >= wrapY) {
                var6 = 0;
            }
        } else if(var6 < 0) {
            var6 = wrapY - 1;
        }
        if(shiftX >= 0) {
            if(var5 >= wrapX) {
                var5 = 0;
            }
        } else if(var5 < 0) {
            var5 = wrapX - 1;
        }
        var5 = var5 + (var6 * wrapX);
        return var5;
    }

    private static void flipPendingCard() {
        int var1;
        if((var1 = hoverIndex2) != -1) {
            Actor var2;
            // Only face-down cards react. Selecting a card that is already open, including the
            // first card of the pair, does not count as a second flip.
            if((var2 = cardGrid[currentLevel3][var1]).getValue(5) == 3) {
                var2.setValue(5, 1);
                var2.setFlag(5, 8);
                var2.refresh();
                resolvePair(var1);
            }
        }
    }

    private static void resolvePair(int index) {
        short var3 = cardGrid[currentLevel3][index].getFlag(3);
        // -1 means no card is waiting. The first flip only records its index, and the second flip
        // decides match or miss.
        if(firstFlipped == -1) {
            firstFlipped = index;
        } else {
            short var2 = cardGrid[currentLevel3][firstFlipped].getFlag(3);
            recordAttack(var2 == var3);
            if(var2 == var3) {
            	// This is the index of the match in hintList: the pairs already matched before
            	// cardsLeft is reduced. With 12 cards and 8 left, the slot is 2.
            	int slot = ((cursorCol * columnCount)-cardsLeft)>>1;
            	hintList[slot] = var3;
				matchStreak++;
				missStreak = 0;
                markPair(index, firstFlipped, true);
                cardsLeft -= 2;
                SoundPlayer.play(121);
                if(cardsLeft <= 0) {
                    SoundPlayer.play(108);
                	// The previous filterType is kept in lastFilterType before switching to 6.
                	lastFilterType = filterType;
                	filterType = 6;
                    setRowData(6916, -1, 134, -1);
                	flushPending(false, 520);
                    setTotals((short) exitX, (short) exitY);
                	nextState = 5;
                }
            } else {
            	missStreak++;
            	matchStreak = 0;
                markPair(index, firstFlipped, false);
                // livesLeft is incremented on every miss.
                livesLeft++;
            }
            // Cleared on both outcomes, so the next flip starts a new pair.
            firstFlipped = -1;
        }
    }

    private static void markPair(int cardA, int cardB, boolean found) {
        int var5 = 2;
        int var4 = 4;
        if(!found) {
            var5 = 0;
            var4 = 8;
        }
        cardGrid[currentLevel3][cardA].setValue(5, var5);
        cardGrid[currentLevel3][cardA].setFlag(5, var4);
        cardGrid[currentLevel3][cardA].refresh();
        cardGrid[currentLevel3][cardB].setValue(5, var5);
        cardGrid[currentLevel3][cardB].setFlag(5, var4);
        cardGrid[currentLevel3][cardB].refresh();
    }

    private static void startNewGame() {
    	resetTotals();
        int var3 = (itemTable[1].length/2)-7;
        int var2 = 0;
        // Counts entries from the end of itemTable[1] down to index 7, stepping over pairs of
        // shorts. An entry counts when the low byte of its first short is nonzero.
        for(int i = var3; i >= 7; i--) {
            if((itemTable[1][i*2+0] & 0xFF) != 0) {
                var2++;
            }
        }
        // Must run before dealCards, which sizes and lays out the board from cursorCol and
        // columnCount.
        setDifficulty(var2);
        dealCards();
        if (updateRecordField(8, 2)) {
            saveSection(5);
            saveSection(6);
        }
    	lastFilterType = filterType;
    	filterType = 4;
        boardPaused = false;
    }
}
