/*
 * Runs the whole game as one full-screen MIDP Canvas driven by integer states. Each pass of run()
 * handles at most one waiting key, advances the current state, hands any queued track to the MIDI
 * player and repaints. state picks the screen, subState the step inside gameplay (state 20) and
 * phase the step inside a menu or loader, and changing any of them resets stateTimer. Update
 * methods load text and images in phase -1 and enable input once they wait, while key handlers
 * only move cursors and bump phase. Frames are built off-screen, and settings and progress persist
 * in three record stores.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable {
   public FreeRunningMidlet midlet;
   public ImageBank renderer;
   public MidiPlayer musicPlayer;
   public RmsStore saveStore;
   public GameMap tileMap;
   public Stage gameData;
   public Thread thread;
   /**
    * Draws into backgroundImage, the static layer that drawBackground copies under each redraw;
    * screens render titles, bands and labels into it once during setup instead of every frame.
    */
   public Graphics bufferGraphics = null;
   /**
    * Draws into sceneImage. Every paint method receives this one, and paint copies the finished
    * image to the display, so a screen that skips drawing on a frame keeps showing its last
    * picture.
    */
   public Graphics screenGraphics = null;
   public Image backgroundImage = null;
   public Image sceneImage = null;
   public Image selectorImage;
   public Image sparkImage;
   public Image optionImage;
   public Image resultImage;
   public Image cornerImage;
   public Image barImage;
   public Image logoImages[];
   public Image optionIcons[];
   public Image menuImages[];
   public int sfxVolume;
   public int language;
   public int screenWidth;
   public int screenHeight;
   public int viewWidth;
   public int viewHeight;
   public int viewLeft;
   public int viewTop;
   public int viewRight;
   public int viewBottom;
   public int centerX;
   public int centerY;
   /**
    * -1000 means no key is waiting. keyPressed overwrites it, so of several presses arriving
    * within one frame only the last is handled.
    */
   public int pendingKey = -1000;
   public int lastKey;
   /**
    * Screen selector read by processKey, updateState and paint; starting at 1 makes the first
    * update run the splash.
    */
   public int state;
   /**
    * Starts at 0, unlike state, so the first updateState sees a change and performs the state
    * setup.
    */
   public int prevState = 0;
   /**
    * Screen that the states reached from menus (8 and 9) go back to when they finish: 4 is the
    * main menu and 20 a running stage, and both screens also pick their starting phase from it.
    */
   public int returnState;
   /**
    * Step within state 20, for example 6 for live play, 8 for the pause menu, 9 for a cleared
    * result and 10 for a failed one.
    */
   public int subState;
   /**
    * subState that the fade-out step 7 switches to on its fourth frame.
    */
   public int pendingSubState;
   /**
    * Starts at -1 so the first subState, 0, counts as a change.
    */
   public int prevSubState = -1;
   /**
    * subState the pause menu resumes into; set when showNotify or '#' opens the menu.
    */
   public int savedSubState;
   /**
    * Frames since the last change of state, subState or phase; handlers test stateTimer == 0 for
    * one-time work on the first frame of a step.
    */
   public int stateTimer;
   public int tickCount;
   /**
    * Step within a menu or loader: -1 is the setup step, -2 a redraw after the app resumes, and 99
    * the soft-right exit.
    */
   public int phase;
   public int prevPhase;
   /**
    * Phase saved when soft right jumps to phase 99; several update methods restore it in their
    * default branch, so 99 acts as "stay where we were" on those screens.
    */
   public int resumePhase;
   /**
    * Phase saved by showNotify before it sets -2; the -2 branches restore it.
    */
   public int savedPhase;
   /**
    * Reused per screen: stage shown in the picker, pause-menu row, settings row, or the 0-based
    * digit from selectDigit.
    */
   public int selection;
   public int page;
   /**
    * Highlighted row in menus and current page of dialog text; key handlers move it without bounds
    * and the update methods wrap it.
    */
   public int cursor = 0;
   /**
    * Read position in renderer.record[0] for the dialog script; a value equal to
    * renderer.emptyValue ends the script.
    */
   public int scriptIndex;
   /**
    * Shared by nearly every loop here. updateStagePicker also parks the left arrow's x in it for
    * paintStagePicker, so no loop may run between those two.
    */
   public int loopIndex;
   /**
    * Reused: title bar height in the language menu, right arrow x in the stage picker, and the
    * player's rank index on the rankings screen.
    */
   public int labelX;
   public int textX;
   public int textY;
   /**
    * 0 is normal play, 1 is camera look with the arrow keys, and 2 and 3 follow the first and
    * second soft-right hint requests.
    */
   public int cameraMode = 0;
   public int panelX;
   public int panelY;
   public int panelWidth;
   public int panelHeight;
   /**
    * Also used as the read position while updateStageLoad parses a stage record, and as the wrap
    * width in updateStageIntro.
    */
   public int listSize;
   public int itemCount;
   public int pageCount;
   public int itemsPerPage;
   /**
    * 0 or 1; storeMusic queues nothing while it is 0.
    */
   public int musicOn;
   /**
    * Last track stored for playback, -1 after stopMusic; queueMusic compares against it to skip
    * repeats.
    */
   public int lastTrack = -1;
   public int pendingTrack = 99;
   /**
    * Defaults only: initGame replaces all seven key codes before any screen enables input.
    */
   public static int keyFire = -5;
   public static int keySoftRight = -6;
   public static int keySoftLeft = -7;
   public static int keyUp = -1;
   public static int keyLeft = -3;
   public static int keyRight = -4;
   public static int keyDown = -2;
   /**
    * Saved inverted in store "a", where 0 on disk means true; when set, the language menu is
    * skipped and two renderer slots get 3 instead of 6.
    */
   public boolean fastMode;
   public boolean paused = false;
   public boolean inputEnabled = false;
   public boolean textDirty;
   public boolean listDirty;
   public boolean dirty;
   public boolean scriptAdvance;
   /**
    * Set by storeMusic and cleared by flushMusic, which hands the track to the player at most once
    * per frame.
    */
   public boolean musicPending = false;
   public boolean hasExtraOptions;
   public boolean platformLinkEnabled;
   public boolean pendingRepeat;
   /**
    * Set when updateLoading finishes; later visits to state 21 jump straight to the next screen.
    */
   public boolean sharedDataLoaded = false;
   /**
    * Set when state 5 has built the main-menu backdrop; updateStageLoad clears it because a stage
    * load replaces that map.
    */
   public boolean backdropLoaded = false;
   /**
    * Three rows of two colour values. drawResultBanner uses column 0 of each row for a failed
    * banner and column 1 otherwise, and subState 9 adds each row as a palette pair before loading
    * the "result" image.
    */
   public int[][] colorTable = new int[][]{{7864834, 8024}, {11931664, 1918349}, {15605792, 2715065}};
   /**
    * Logo piece positions, indexed like logoImages.
    */
   public int iconX[];
   public int iconY[];
   /**
    * titleText, subtitleText, menuItems and optionItems are nulled by clearTexts on every state or
    * subState change, so each screen must load them again in its setup step.
    */
   public byte[] titleText = null;
   public byte[] subtitleText = null;
   public byte[] hintText;
   public byte[][] menuItems = null;
   public byte[][] optionItems = null;
   /**
    * Target for platformRequest from the main menu; read only when platformLinkEnabled is set.
    */
   public String platformUrl = null;

   /**
    * Makes the canvas full screen and current on the MIDlet's display. Nothing else is set up
    * here, because state 1 makes the first updateState call initGame from runSplash.
    */
   public Game(FreeRunningMidlet m) {
      this.midlet = m;
      this.setFullScreenMode(true);
      Display.getDisplay(this.midlet).setCurrent(this);
      this.state = 1;
   }

   /**
    * Copies the whole static layer at the top-left corner, covering whatever was drawn on the
    * target before.
    */
   public final void drawBackground(Graphics g) {
      this.renderer.drawImage(g, this.backgroundImage, 0, 0, 20);
   }

   /**
    * Restores only the given rectangle from the static layer, then leaves it to the renderer to
    * reset the clip.
    */
   public final void drawClipped(Graphics g, int x, int y, int w, int h) {
      g.setClip(x, y, w, h);
      this.drawBackground(g);
      this.renderer.resetClip(g);
   }

   /**
    * Called once, on the first splash frame. It loads settings, fixes the screen geometry, creates
    * the two off-screen images and helper objects, loads the language text and the shared preload
    * images, and finally hands this Game to the map and stage objects.
    */
   public final void initGame() {
      this.saveStore = new RmsStore();
      this.hasExtraOptions = false;
      // key codes used from here on
      keyFire = -26;
      keySoftRight = -4;
      keySoftLeft = -1;
      keyUp = -59;
      keyDown = -60;
      keyLeft = -61;
      keyRight = -62;
      this.platformLinkEnabled = false;
      // When store "a" is missing, loadSlot returns false and these defaults apply; an existing
      // store replaces all four values.
      if(!this.loadSlot(0)) {
         this.musicOn = 1;
         this.sfxVolume = 2;
         this.fastMode = false;
         this.language = 0;
      }

      // The screen is fixed at 132 by 176 rather than queried, and the view equals the screen, so
      // viewLeft and viewTop are 0, viewRight 132, viewBottom 176 and the centre 66, 88.
      this.viewWidth = this.screenWidth = 132;
      this.sleepFor(1000L);
      this.viewHeight = this.screenHeight = 176;
      this.centerX = this.screenWidth >> 1;
      this.centerY = this.screenHeight >> 1;
      this.viewLeft = this.centerX - (this.viewWidth >> 1);
      this.viewTop = this.centerY - (this.viewHeight >> 1);
      this.viewRight = this.centerX + (this.viewWidth >> 1);
      this.viewBottom = this.centerY + (this.viewHeight >> 1);
      // Both off-screen images match the screen: backgroundImage holds static parts and sceneImage
      // the frame being built.
      this.backgroundImage = Image.createImage(this.screenWidth, this.screenHeight);
      this.bufferGraphics = this.backgroundImage.getGraphics();
      this.sceneImage = Image.createImage(this.screenWidth, this.screenHeight);
      this.screenGraphics = this.sceneImage.getGraphics();
      // The renderer must exist before loadLanguage and the image loads below, which all go
      // through it.
      this.renderer = new ImageBank();
      this.musicPlayer = new MidiPlayer();
      this.tileMap = new GameMap();
      this.gameData = new Stage();
      this.renderer.initBuffers(this.screenWidth, this.screenHeight, 2, -1000);
      this.renderer.allocateChunk(0, 3900, 65);
      this.renderer.allocateChunk(1, 2600, 1);
      // Language 2 loads Data40/lang_2.txt into text slot 1; every loadText call reads from it.
      this.loadLanguage(this.language);
      System.gc();
      this.renderer.allocateImages(3);
      // Images are taken from a loaded pack by index; the pack stays loaded until clearPack, so
      // every loadPackedImage call here sits between loadImages and clearPack.
      this.loadImages("preload");
      // fastMode changes only the last argument passed for these two renderer slots.
      this.renderer.setImage(this.renderer.loadPackedImage(2), 0, this.fastMode?3:6);
      this.renderer.setImage(this.renderer.loadPackedImage(1), 1, this.fastMode?3:6);
      this.sparkImage = this.renderer.loadPackedImage(0);
      this.cornerImage = this.renderer.loadPackedImage(4);
      this.barImage = this.renderer.loadPackedImage(3);
      this.renderer.initPalette(1);
      this.renderer.addPaletteEntry(0, 16777215);
      this.renderer.loadPackedImage(3);
      this.renderer.resetPalette();
      this.renderer.clearPack();
      // Map and stage receive this Game only after the renderer and the images they may draw with
      // exist.
      this.tileMap.setGame(this);
      this.gameData.setGame(this);
   }

   public final void run() {
      while(true) {
         synchronized(this) {
            if(!this.paused) {
               try {
                  // Keys are handled before updateState, so a phase or cursor change made by a key
                  // is acted on in the same frame.
                  this.processKey();
                  this.updateState();
                  // Music goes to the player after the update, so a track queued by this frame's
                  // update starts in this frame.
                  this.flushMusic();
                  this.repaint();
                  // serviceRepaints blocks until paint has run, so the next update cannot start
                  // while the scene is half drawn.
                  this.serviceRepaints();
                  // Frames sleep 10 ms, except during live play (state 20, subState 6), where the
                  // delay is 50 + (2 - sfxVolume) * 100 ms, but never under 10 ms. For example,
                  // sfxVolume 1 gives 150 ms, sfxVolume 2 gives 50 ms and sfxVolume 3 gives 10 ms.
                  this.sleepFor(Math.max(10, this.state == 20 && this.subState == 6?50 + (2 - this.sfxVolume) * 100:10));
               } catch (Exception e) {
                  // Any exception from a frame is dropped and the loop goes on with the next
                  // frame.
                  ;
               }
            }

            // While paused the frame body is skipped, and stopMusic runs on every pass.
            if(this.paused) {
               this.stopMusic();
            }
         }
      }
   }

   public final void sleepFor(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         ;
      }

   }

   /**
    * Called when the canvas is hidden; music stops and run() skips frames until showNotify clears
    * paused.
    */
   public final void hideNotify() {
      this.stopMusic();
      this.paused = true;
   }

   /**
    * Called when the canvas shows again. Menu screens get phase -2, which makes their update
    * redraw and return to savedPhase. In gameplay, an interrupted fade or live play opens the
    * pause menu, while an open dialog or menu is only marked for redraw.
    */
   public final void showNotify() {
      switch(this.state) {
      case 3:
      case 4:
      case 6:
      case 8:
      case 9:
      case 10:
      case 15:
      case 25:
      case 33:
      case 34:
         this.savedPhase = this.phase;
         this.phase = -2;
         break;
      case 20:
         switch(this.subState) {
         case 0:
         case 1:
         case 4:
         case 5:
         case 7:
            // keyPauseMenu option 0 returns to this saved subState.
            this.savedSubState = this.subState;
            this.subState = 8;
            break;
         case 2:
         default:
            break;
         case 3:
            this.dirty = true;
            break;
         case 6:
            this.savedSubState = this.subState;
            this.subState = 8;
            this.listDirty = true;
            break;
         case 8:
            this.listDirty = true;
         }
      }

      // paused is cleared after the phase and subState changes above, so the next frame already
      // runs with them.
      this.paused = false;
   }

   public final void keyPressed(int keyCode) {
      // The key waits here until processKey reads it at the start of the next frame.
      this.pendingKey = keyCode;
   }

   /**
    * All tracks from 6 upward collapse to 7. Asking again for the track that was last stored,
    * with repeat set, is ignored, so a looping track requested every frame is started only once
    * until stopMusic resets lastTrack.
    */
   public final void queueMusic(int track, boolean repeat) {
      if(track >= 6) {
         track = 7;
      }

      if(this.lastTrack == track && repeat) {
         ;
      } else {
         this.storeMusic(track, repeat);
      }
   }

   /**
    * Nothing is stored while musicOn is 0, and tracks 0 to 3 are never stored. The player is
    * called later, from flushMusic, after the frame's update.
    */
   public final void storeMusic(int track, boolean repeat) {
      if(this.musicOn != 0) {
         if(track <= 3) {
            ;
         } else {
            this.musicPending = true;
            this.pendingTrack = track;
            this.pendingRepeat = repeat;
            this.lastTrack = track;
         }
      }
   }

   /**
    * Resets lastTrack to -1, so the next queueMusic of any track is accepted again.
    */
   public final void stopMusic() {
      this.pendingRepeat = false;
      this.lastTrack = -1;
      if(this.musicPlayer != null) {
         this.musicPlayer.stopPlayback();
      }

   }

   /**
    * Runs once per frame after updateState, so at most one track reaches the player per frame;
    * the last one stored wins.
    */
   private void flushMusic() {
      if(this.musicPending) {
         this.musicPlayer.play(this.pendingTrack, this.pendingRepeat);
         this.musicPending = false;
      }

   }

   /**
    * Dispatches the waiting key to the handler for the current state.
    */
   private void processKey() {
      if(!this.inputEnabled) {
         // With input off the key is discarded rather than kept, so presses during setup, loading
         // or fades are lost.
         this.pendingKey = -1000;
      } else if(this.pendingKey == -1000) {
         ;
      } else {
         this.lastKey = this.pendingKey;
         switch(this.state) {
         // States 3, 6 and 7 share the up/down menu handler, 8 and 10 the page handler, and 16 and
         // 22 the fire/soft-right handler.
         case 3:
            this.keyConfirm(this.lastKey);
            break;
         case 4:
            this.keyMainMenu(this.lastKey);
            break;
         case 6:
            this.keyConfirm(this.lastKey);
            break;
         case 7:
            this.keyConfirm(this.lastKey);
            break;
         case 8:
            this.keyPager(this.lastKey);
            break;
         case 9:
            this.keySettings(this.lastKey);
            break;
         case 10:
            this.keyPager(this.lastKey);
            break;
         case 16:
            this.keyTransition(this.lastKey);
            break;
         case 20:
            this.keyGameplay(this.lastKey);
            break;
         case 22:
            this.keyTransition(this.lastKey);
            break;
         case 25:
            this.keyListScroll(this.lastKey);
            break;
         case 33:
            this.keyCareerMenu(this.lastKey);
            break;
         case 34:
            this.keyStagePicker(this.lastKey);
            break;
         default:
            break;
         }

         // Cleared after dispatch so each press acts once.
         this.pendingKey = -1000;
      }

   }

   /**
    * Counts frames in stateTimer and resets it on any change of state, subState or phase, so it
    * measures frames since the current step began; subState 7, for example, switches at stateTimer
    * 3, its fourth frame. A state change also sets phase -1, turns input off, drops the texts and
    * runs the garbage collector, so every screen starts from its setup step. A subState change
    * only drops texts and collects.
    */
   private void updateState() {
      ++this.stateTimer;
      if(this.state != this.prevState) {
         this.stateTimer = 0;
         this.phase = -1;
         // prevState is updated here, so a state set later in this same update counts as a change
         // on the next frame, and paint skips the frame in between.
         this.prevState = this.state;
         this.inputEnabled = false;
         this.clearTexts();
         System.gc();
      }

      if(this.subState != this.prevSubState) {
         this.stateTimer = 0;
         this.prevSubState = this.subState;
         this.clearTexts();
         System.gc();
      }

      if(this.phase != this.prevPhase) {
         this.stateTimer = 0;
         this.prevPhase = this.phase;
      }

      switch(this.state) {
      case 1:
         this.runSplash();
         break;
      case 2:
         break;
      case 3:
         this.updateLanguageMenu();
         break;
      case 4:
         this.updateMainMenu();
         break;
      case 5:
         this.updateMenuBackdrop();
         break;
      case 6:
         this.updateModeMenu();
         break;
      case 7:
         this.updateChallengeMenu();
         break;
      case 8:
         this.updateHelp();
         break;
      case 9:
         this.updateSettings();
         break;
      case 10:
         this.updateAbout();
         break;
      case 15:
         break;
      case 16:
         this.updateStageIntro();
         break;
      case 17:
         this.updateStageLoad();
         break;
      case 20:
         this.updateGameplay();
         break;
      case 21:
         this.updateLoading();
         break;
      case 22:
         this.updateRankings();
         break;
      case 25:
         this.updateEnding();
         break;
      case 33:
         this.updateCareerMenu();
         break;
      case 34:
         this.updateStagePicker();
         break;
      default:
         break;
      }

   }

   /**
    * Skips the frame when the update just switched state, because the new screen has not run its
    * setup yet. Otherwise the current screen draws into sceneImage, which is then copied to the
    * display in one call; states with no paint method, such as 2 and 15, keep showing the last
    * scene.
    */
   public final void paint(Graphics g) {
      if(this.state != this.prevState) {
         ;
      } else {
         switch(this.state) {
         case 1:
            this.paintSplash(this.screenGraphics);
            break;
         case 3:
            this.paintLanguageMenu(this.screenGraphics);
            break;
         case 4:
            this.paintMainMenu(this.screenGraphics);
            break;
         case 5:
            this.paintMenuBackdrop(this.screenGraphics);
            break;
         case 6:
            this.paintModeMenu(this.screenGraphics);
            break;
         case 7:
            this.paintChallengeMenu(this.screenGraphics);
            break;
         case 8:
            this.paintPagedListFrame(this.screenGraphics);
            break;
         case 9:
            this.paintSettings(this.screenGraphics);
            break;
         case 10:
            this.paintPagedMenuTitled(this.screenGraphics);
            break;
         case 16:
            this.paintStageIntro(this.screenGraphics);
            break;
         case 17:
            this.paintStageLoad(this.screenGraphics);
            break;
         case 20:
            this.paintGameplay(this.screenGraphics);
            break;
         case 21:
            this.paintLoadingTitle(this.screenGraphics);
            break;
         case 22:
            this.paintRankings(this.screenGraphics);
            break;
         case 25:
            this.paintEnding(this.screenGraphics);
            break;
         case 33:
            this.paintCareerMenu(this.screenGraphics);
            break;
         case 34:
            this.paintStagePicker(this.screenGraphics);
            break;
         default:
            break;
         }

         g.drawImage(this.sceneImage, 0, 0, 0);
      }

   }

   /**
    * Three record stores, one per slot. "a" holds settings as musicOn, sfxVolume, language,
    * fastMode. "b" holds stage and score. "c" holds unlockedStage, the highest stage unlocked in the
    * picker. loadSlot must read the fields in exactly this order.
    */
   public final void saveSlot(int slot) {
      boolean opened = false;
      if(slot == 0) {
         // Nothing is written, and no error is raised, when the store cannot be opened.
         opened = this.saveStore.open("a", true);
         if(opened) {
            this.saveStore.writeInt(this.musicOn);
            this.saveStore.writeInt(this.sfxVolume);
            this.saveStore.writeInt(this.language);
            // fastMode is written inverted: 0 for true, 1 for false.
            this.saveStore.writeInt(this.fastMode?0:1);
            this.saveStore.close();
         }
      } else if(slot == 1) {
         opened = this.saveStore.open("b", true);
         if(opened) {
            this.saveStore.writeInt(this.gameData.stage);
            this.saveStore.writeInt(this.gameData.actors[0].score);
            this.saveStore.close();
         }
      } else if(slot == 2) {
         opened = this.saveStore.open("c", true);
         if(opened) {
            this.saveStore.writeInt(this.gameData.actors[0].unlockedStage);
            this.saveStore.close();
         }
      }

   }

   /**
    * Reads back what saveSlot wrote, in the same order, and returns true only when the store
    * opened; callers treat false as "no saved data" and fill in defaults. Any slot number other
    * than 0 to 2 returns false.
    */
   public final boolean loadSlot(int slot) {
      boolean opened = false;
      boolean isOpen = false;
      if(slot == 0) {
         opened = this.saveStore.open("a", false);
         if(opened) {
            this.musicOn = this.saveStore.readInt();
            this.sfxVolume = this.saveStore.readInt();
            this.language = this.saveStore.readInt();
            this.fastMode = this.saveStore.readInt() == 0;
            isOpen = true;
            this.saveStore.close();
         }
      } else if(slot == 1) {
         opened = this.saveStore.open("b", false);
         if(opened) {
            this.gameData.stage = this.saveStore.readInt();
            this.gameData.actors[0].score = this.saveStore.readInt();
            isOpen = true;
            this.saveStore.close();
         }
      } else if(slot == 2) {
         opened = this.saveStore.open("c", false);
         if(opened) {
            this.gameData.actors[0].unlockedStage = this.saveStore.readInt();
            isOpen = true;
            this.saveStore.close();
         }
      }

      return isOpen;
   }

   /**
    * Opens the slot's store with the same flag loadSlot uses and closes it without reading, so it
    * only reports whether the store exists.
    */
   public final boolean checkSlot(int slot) {
      boolean opened = false;
      boolean exists = false;
      if(slot == 0) {
         opened = this.saveStore.open("a", false);
         if(opened) {
            exists = true;
            this.saveStore.close();
         }
      } else if(slot == 1) {
         opened = this.saveStore.open("b", false);
         if(opened) {
            exists = true;
            this.saveStore.close();
         }
      } else if(slot == 2) {
         opened = this.saveStore.open("c", false);
         if(opened) {
            exists = true;
            this.saveStore.close();
         }
      }

      return exists;
   }

   /**
    * Splash. The first tick (stateTimer 0) does all of initGame plus the logo load. Every tick
    * moves the logo one animation step, and stateTimer 31 frees the logo and goes to state 3.
    */
   public final void runSplash() {
      if(this.stateTimer == 0) {
         this.initGame();
         this.loadLogo();
      }

      // Runs on every splash frame, including the first, after initGame and loadLogo have created
      // the arrays it writes.
      this.setLogoPosition(this.stateTimer);
      // stateTimer reaches 31 on the 32nd splash frame.
      if(this.stateTimer > 30) {
         this.unloadLogo();
         this.state = 3;
      }

   }

   public final void paintSplash(Graphics g) {
      this.paintLogo(g);
   }

   public final void paintTitleBar(Graphics g, byte[] title) {
      this.drawTitleBar(g, title);
   }

   /**
    * Language choice, state 3. It shows only when fastMode is off and store "a" does not exist
    * yet; otherwise phase -1 goes straight to the main menu. menuItems[0] is the title, drawn into
    * the static layer once, and the other entries are languages. Fire commits the cursor as the
    * language, reloads the text and saves settings; soft right leaves through phase 99 and comes
    * back via resumePhase.
    */
   public final void updateLanguageMenu() {
      switch(this.phase) {
      case -2:
         this.dirty = true;
         this.phase = 0;
         break;
      case -1:
         if(!this.fastMode && !this.checkSlot(0)) {
            this.menuItems = this.loadTextArray(7);
            this.paintTitleBar(this.bufferGraphics, this.menuItems[0]);
            this.drawLabel(this.bufferGraphics, 4, keySoftLeft, 1);
            this.cursor = this.language;
            this.dirty = true;
            ++this.phase;
         } else {
            this.state = 4;
         }
         break;
      case 0:
         // Wraps over the language entries only, not the title: with 7 entries, cursor -1 becomes
         // (-1 + 6) % 6 = 5.
         this.cursor = (this.cursor + (this.menuItems.length - 1)) % (this.menuItems.length - 1);
         this.inputEnabled = true;
         break;
      case 1:
         this.language = this.cursor;
         this.loadLanguage(this.language);
         System.gc();
         this.saveSlot(0);
         this.state = 4;
         break;
      default:
         this.phase = this.resumePhase;
      }

   }

   /**
    * Draws only while dirty. labelX is the title bar height and textY places the first row about
    * the middle of the space below it; rows are 15 px tall, the highlight starts at textY + cursor
    * * 15, and each name is centred 7 px into its row.
    */
   public final void paintLanguageMenu(Graphics g) {
      switch(this.phase) {
      case 0:
         if(this.dirty) {
            this.drawBackground(g);
            this.labelX = this.renderer.glyphHeights[1] + 2;
            this.textY = this.viewTop + this.labelX + (this.screenHeight - this.labelX) / 2 - 45;
            this.fillBar(g, 20721, this.viewLeft, this.textY + this.cursor * 15, this.screenWidth);

            for(this.loopIndex = 0; this.loopIndex < this.menuItems.length - 1; ++this.loopIndex) {
               this.renderer.drawText(g, this.menuItems[this.loopIndex + 1], this.centerX, this.textY + 7 + this.loopIndex * 15, 3, 0);
            }

            this.dirty = false;
         }
      }

   }

   /**
    * State 5 reuses updateStageLoad to build stage 9 as the main-menu backdrop. Phases -1 to 21
    * are the normal load. Phase 22 is intercepted here, so the load never switches into gameplay;
    * instead the map and the player are set up, and phase 23 goes back to the main menu with
    * backdropLoaded set.
    */
   public final void updateMenuBackdrop() {
      if(this.phase == -1) {
         // Stage 9 is fixed before the first load step reads the stage record.
         this.gameData.stage = 9;
      }

      if(this.phase < -1 || this.phase > 21) {
         if(this.phase == 22) {
            // The same map and player setup as gameplay subState 0, without popups or events; the
            // player starts at the centre of the start tile, 16 px per tile, so column 3 gives x =
            // 56.
            this.tileMap.loadMap(this.tileMap.mapId, this.tileMap.mobSet, this.tileMap.eventSet, this.tileMap.startEvent, this.tileMap.useAltLayer);
            this.gameData.resetActor(this.gameData.actors[0], 0, 4, this.tileMap.startCol * 16 + 8, this.tileMap.startRow * 16 + 8, 64);
            this.tileMap.updateCamera();
            ++this.phase;
         } else if(this.phase == 23) {
            this.backdropLoaded = true;
            this.state = 4;
         }

      } else {
         this.updateStageLoad();
      }
   }

   public final void paintMenuBackdrop(Graphics g) {
      // The bar counts 23 steps, one more than a normal stage load, because phase 23 here ends the
      // load.
      this.drawProgressBar(g, this.titleText, this.phase, 23);
   }

   /**
    * Key handler for state 4. The keys '4' and '6' mirror left and right, and '5' mirrors fire. In
    * phase 20, the exit prompt, '1' quits the application and '2' returns to the menu.
    */
   public final void keyMainMenu(int keyCode) {
      switch(this.phase) {
      case 20:
         if(keyCode == KEY_NUM1) {
            this.midlet.quit();
         } else if(keyCode == KEY_NUM2) {
            this.phase = 0;
         }
         break;
      default:
         // Left and right change cursor without bounds; updateMainMenu wraps it in phase 0.
         if(keyCode != keyLeft && keyCode != KEY_NUM4) {
            if(keyCode != keyRight && keyCode != KEY_NUM6) {
               if(keyCode == keyFire || keyCode == KEY_NUM5) {
                  // Input stays off after fire, so only one phase step happens before phase 0 or
                  // 20 turns it on again.
                  this.inputEnabled = false;
                  ++this.phase;
                  break;
               }

               // The link opens only with both fastMode and platformLinkEnabled set; if the
               // request fails the method returns and the app stays open, otherwise it quits after
               // the request.
               if(keyCode == keySoftRight && this.fastMode && this.platformLinkEnabled) {
                  try {
                     this.midlet.platformRequest(this.platformUrl);
                  } catch (ConnectionNotFoundException e) {
                     return;
                  }

                  this.midlet.quit();
               }
               break;
            }

            ++this.cursor;
            this.dirty = true;
            break;
         }

         --this.cursor;
         this.dirty = true;
         break;
      }

   }

   /**
    * Main menu, state 4. A first visit without backdropLoaded goes through state 5 to build the
    * backdrop map, then comes back here.
    */
   public final void updateMainMenu() {
      switch(this.phase) {
      case -2:
         this.dirty = true;
         this.phase = this.savedPhase;
         break;
      case -1:
         // Without a backdrop, state 5 builds it first and then comes back to state 4, whose setup
         // runs again with backdropLoaded set.
         if(!this.backdropLoaded) {
            this.state = 5;
            break;
         }

         // Each pack is freed by clearPack right after its images are taken, so only one pack is
         // held at a time.
         this.loadImages("menu");
         this.menuImages = new Image[2];

         for(this.loopIndex = 0; this.loopIndex < 2; ++this.loopIndex) {
            this.menuImages[this.loopIndex] = this.renderer.loadPackedImage(this.loopIndex);
         }

         this.renderer.clearPack();
         this.loadImages("opt");
         this.optionImage = this.renderer.loadPackedImage(2);
         this.renderer.clearPack();
         if(this.platformLinkEnabled) {
            this.renderer.loadImage("more");
         }

         this.menuItems = this.loadTextArray(8);
         this.listSize = this.menuItems.length;
         this.cursor = 0;
         this.phase = 0;
         break;
      case 0:
         this.dirty = true;
         // dirty is set every frame in phase 0 because the backdrop map pans, so the menu is
         // redrawn each frame.
         this.tileMap.pan(this.cameraMode);
         // Wraps the cursor over the entries: with 6 entries, -1 becomes 5 and 6 becomes 0.
         this.cursor = (this.cursor + this.listSize) % this.listSize;
         this.inputEnabled = true;
         break;
      case 1:
         // Item 5 opens the exit prompt (phase 20), which keyMainMenu answers with '1' or '2'.
         // Every other item moves on to phase 2.
         if(this.cursor != 5) {
            ++this.phase;
         } else {
            this.subtitleText = this.loadText(5);
            // The prompt panel is 9/11 of the screen width, 132 / 11 * 9 = 108 px, centred at x =
            // 66 - 54 = 12. Its height keeps one extra text row for subtitleText (text 26), drawn
            // under the wrapped lines.
            this.panelWidth = this.screenWidth / 11 * 9;
            this.optionItems = this.renderer.wrapLines(this.subtitleText, this.panelWidth - this.renderer.glyphWidths[1] * 2, (this.renderer.glyphHeights[1] + 5) * (this.itemCount + 1), this.renderer.glyphWidths[1], this.renderer.glyphHeights[1], 5);
            this.itemCount = this.optionItems.length;
            this.panelHeight = 19 + (this.renderer.glyphHeights[1] + 5) * (this.itemCount + 1);
            this.panelX = this.centerX - this.panelWidth / 2;
            this.panelY = this.centerY - this.panelHeight / 2;
            this.subtitleText = this.loadText(26);
            this.phase = 20;
            this.dirty = true;
         }
         break;
      case 2:
         // Menu images are dropped before leaving; state 6 + cursor sends items 0 to 4 to states 6
         // to 10, and returnState 4 makes the states that read it come back here.
         this.menuImages = null;
         this.optionImage = null;
         this.state = 6 + this.cursor;
         this.returnState = 4;
         break;
      case 20:
         this.inputEnabled = true;
      }

   }

   /**
    * Draws in phases 0 and 20 while dirty: the two map layers, a two-colour band as tall as the
    * first menu image, that image, the second menu image just above the centre, the current
    * entry's name at the bottom and the two halves of optionImage as arrows on either side. Phase
    * 20 adds the exit prompt and clears dirty, so the prompt is drawn once.
    */
   public final void paintMainMenu(Graphics g) {
      switch(this.phase) {
      case 0:
      case 20:
         if(this.dirty) {
            this.tileMap.drawMap(g, 0, this.stateTimer);
            this.tileMap.drawMap(g, 1, this.stateTimer);
            this.renderer.fillRectColor(g, this.viewLeft, this.viewTop, this.screenWidth, this.menuImages[0].getHeight() / 2, 16711680);
            this.renderer.fillRectColor(g, this.viewLeft, this.viewTop + this.menuImages[0].getHeight() / 2, this.screenWidth, this.menuImages[0].getHeight() / 2, 0);
            this.renderer.drawImage(g, this.menuImages[0], this.viewLeft, this.viewTop, 20);
            this.renderer.drawImage(g, this.menuImages[1], this.centerX, this.centerY - 16, 3);
            this.renderer.drawText(g, this.menuItems[this.cursor], this.centerX, this.viewBottom - 1, 33, 0);
            this.renderer.drawRegion(g, this.optionImage, this.viewRight - this.optionImage.getWidth(), this.viewBottom - 1, 36, this.optionImage.getWidth() / 2, 0, this.optionImage.getWidth() / 2, this.optionImage.getHeight(), 0);
            this.renderer.drawRegion(g, this.optionImage, this.viewLeft + this.optionImage.getWidth(), this.viewBottom - 1, 40, 0, 0, this.optionImage.getWidth() / 2, this.optionImage.getHeight(), 0);
            if(this.phase == 20) {
               this.drawPanel(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
               this.textY = this.panelY + 12;

               for(this.loopIndex = 0; this.loopIndex < this.itemCount; ++this.loopIndex) {
                  this.renderer.drawText(g, this.optionItems[this.loopIndex], this.centerX, this.textY, 17, 1);
                  this.textY += this.renderer.glyphHeights[1] + 5;
               }

               this.renderer.drawText(g, this.subtitleText, this.centerX, this.textY, 17, 1);
               this.dirty = false;
            }
         }
      }

   }

   /**
    * Mode menu, state 6. Entry 3 is the title (text 11), entries 0 and 1 are the next two lines of
    * that same text entry, and entry 2 is text 1. Fire on 0 opens the career menu (33); 1 sets
    * stage 19 and goes through the shared loader (21), which then opens the stage picker; 2
    * returns to the main menu by way of state 5, which rebuilds the backdrop. Soft right returns
    * through phase 99 to resumePhase.
    */
   public final void updateModeMenu() {
      switch(this.phase) {
      case -2:
         this.dirty = true;
         this.phase = this.savedPhase;
         break;
      case -1:
         this.menuItems = new byte[4][];
         this.menuItems[3] = this.loadText(11);
         this.menuItems[0] = this.renderer.readLine(1);
         this.menuItems[1] = this.renderer.readLine(1);
         this.menuItems[2] = this.loadText(1);
         this.cursor = 0;
         this.dirty = true;
         ++this.phase;
         break;
      case 0:
         // Three selectable rows, so -1 wraps to 2 and 3 to 0.
         this.cursor = (this.cursor + 3) % 3;
         this.inputEnabled = true;
         break;
      case 1:
         switch(this.cursor) {
         case 0:
            this.state = 33;
            break;
         case 1:
            if(!this.loadSlot(1)) {
               this.gameData.stage = 0;
            }

            this.gameData.stage = 19;
            this.state = 21;
            break;
         case 2:
            this.state = 5;
         }
         break;
      default:
         this.phase = this.resumePhase;
      }

   }

   public final void paintModeMenu(Graphics g) {
      switch(this.phase) {
      case 0:
         if(this.dirty) {
            this.drawTitleBar(g, this.menuItems[3]);
            // With 4 entries, (4 - 1) / 2 is 1 in integer maths, so the first row sits one row
            // height (glyph height + 2) above the centre; the highlight is an 11-px band under the
            // cursor row.
            this.textY = this.centerY - (this.menuItems.length - 1) / 2 * (this.renderer.glyphHeights[0] + 2);
            this.renderer.fillRectColor(g, 0, this.textY + (this.renderer.glyphHeights[0] + 2) * this.cursor, this.screenWidth, 11, 20721);

            for(this.loopIndex = 0; this.loopIndex < 3; ++this.loopIndex) {
               this.renderer.drawText(g, this.menuItems[this.loopIndex], this.centerX, this.textY + (this.renderer.glyphHeights[0] + 2) * this.loopIndex, 17, 0);
            }

            this.drawLabel(g, 4, keySoftLeft, 1);
            this.dirty = false;
         }
      }

   }

   /**
    * Challenge menu, state 7, built like the mode menu: entries 0 to 3 are challenges, 4 is text 1
    * and 5 the title (text 13). Challenges 1 to 3 need a saved stage of at least 2, 4 and 7 in
    * store "b", while challenge 0 is always open. A locked choice opens a notice panel in phase
    * 20, and fire there leads through phase 21 back to the menu.
    */
   public final void updateChallengeMenu() {
      switch(this.phase) {
      case -2:
         this.dirty = true;
         this.phase = this.savedPhase;
         break;
      case -1:
         this.menuItems = new byte[6][];
         this.menuItems[5] = this.loadText(13);
         this.menuItems[0] = this.renderer.readLine(1);
         this.menuItems[1] = this.renderer.readLine(1);
         this.menuItems[2] = this.renderer.readLine(1);
         this.menuItems[3] = this.renderer.readLine(1);
         this.menuItems[4] = this.loadText(1);
         this.cursor = 0;
         this.dirty = true;
         ++this.phase;
         break;
      case 0:
         this.cursor = (this.cursor + 5) % 5;
         this.inputEnabled = true;
         break;
      case 1:
         if(this.cursor >= 1 && this.cursor <= 3) {
            // With no saved game stage becomes 0, so only challenge 0 opens; with a save at stage
            // 5, challenges 1 and 2 open and 3 stays locked.
            if(!this.loadSlot(1)) {
               this.gameData.stage = 0;
            }

            if(this.cursor == 1 && this.gameData.stage >= 2 || this.cursor == 2 && this.gameData.stage >= 4 || this.cursor == 3 && this.gameData.stage >= 7) {
               ++this.phase;
               break;
            }

            // mode still locked: show the notice panel
            this.titleText = this.loadText(40);
            this.panelWidth = this.screenWidth / 11 * 9;
            this.optionItems = this.renderer.wrapLines(this.titleText, this.panelWidth - this.renderer.glyphWidths[1] * 2, (this.renderer.glyphHeights[1] + 5) * this.itemCount, this.renderer.glyphWidths[1], this.renderer.glyphHeights[1], 5);
            this.itemCount = this.optionItems.length;
            this.panelHeight = 19 + (this.renderer.glyphHeights[1] + 5) * this.itemCount;
            this.panelX = this.centerX - this.panelWidth / 2;
            this.panelY = this.centerY - this.panelHeight / 2;
            this.dirty = true;
            this.phase = 20;
            break;
         }

         ++this.phase;
         break;
      case 2:
         // Challenges 0 to 3 play stages 15 to 18 through the shared loader; entry 4 goes back
         // through state 5.
         if(this.cursor <= 3) {
            this.gameData.stage = 15 + this.cursor;
            this.state = 21;
         } else {
            this.state = 5;
         }
         break;
      case 20:
         this.inputEnabled = true;
         break;
      case 21:
         this.phase = 0;
         this.dirty = true;
         break;
      default:
         this.phase = this.resumePhase;
      }

   }

   public final void paintChallengeMenu(Graphics g) {
      switch(this.phase) {
      case 0:
         if(this.dirty) {
            this.drawTitleBar(g, this.menuItems[5]);
            this.textY = this.centerY - (this.menuItems.length - 1) / 2 * (this.renderer.glyphHeights[0] + 2);
            this.renderer.fillRectColor(g, 0, this.textY + (this.renderer.glyphHeights[0] + 2) * this.cursor, this.screenWidth, 11, 20721);

            for(this.loopIndex = 0; this.loopIndex < 5; ++this.loopIndex) {
               this.renderer.drawText(g, this.menuItems[this.loopIndex], this.centerX, this.textY + (this.renderer.glyphHeights[0] + 2) * this.loopIndex, 17, 0);
            }

            this.drawLabel(g, 4, keySoftLeft, 1);
            this.dirty = false;
         }
         break;
      // The notice phase repaints the menu without the highlight and lays the wrapped notice panel
      // over it.
      case 20:
         if(this.dirty) {
            this.drawTitleBar(g, this.menuItems[5]);
            this.textY = this.centerY - (this.menuItems.length - 1) / 2 * (this.renderer.glyphHeights[0] + 2);

            for(this.loopIndex = 0; this.loopIndex < 5; ++this.loopIndex) {
               this.renderer.drawText(g, this.menuItems[this.loopIndex], this.centerX, this.textY + (this.renderer.glyphHeights[0] + 2) * this.loopIndex, 17, 0);
            }

            this.drawPanel(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
            this.textY = this.panelY + 12;

            for(this.loopIndex = 0; this.loopIndex < this.itemCount; ++this.loopIndex) {
               this.renderer.drawText(g, this.optionItems[this.loopIndex], this.centerX, this.textY, 17, 1);
               this.textY += this.renderer.glyphHeights[1] + 5;
            }

            this.drawLabel(g, 4, keySoftLeft, 1);
            this.dirty = false;
         }
      }

   }

   /**
    * Key handler for state 33. Phase 20 is the "start over?" prompt, answered with '1' or '2'.
    * Phase 30 is the "no saved game" notice, closed by fire, soft left or '5'.
    */
   public final void keyCareerMenu(int keyCode) {
      switch(this.phase) {
      case 0:
         this.keyConfirm(keyCode);
         break;
      case 20:
         this.selectDigit(keyCode, KEY_NUM1, KEY_NUM2);
         break;
      case 30:
         this.keyTransition(keyCode);
      }

   }

   /**
    * Career menu, state 33: entry 0 starts over, 1 continues from store "b" and 2 goes back to the
    * mode menu. The cursor starts on 1 when a save exists. Starting over with a save asks first
    * (phase 20, answered through selectDigit into phase 21), and continuing without a save shows a
    * notice (phase 30, closed into phase 31); phase 2 carries out the choice.
    */
   public final void updateCareerMenu() {
      switch(this.phase) {
      case -2:
         this.dirty = true;
         this.phase = this.savedPhase;
         break;
      case -1:
         this.menuItems = new byte[4][];
         this.menuItems[3] = this.loadText(14);
         this.menuItems[0] = this.renderer.readLine(1);
         this.menuItems[1] = this.renderer.readLine(1);
         this.menuItems[2] = this.loadText(1);
         this.cursor = 0;
         if(this.checkSlot(1)) {
            this.cursor = 1;
         }

         this.dirty = true;
         ++this.phase;
         break;
      case 0:
         this.cursor = (this.cursor + 3) % 3;
         this.inputEnabled = true;
         break;
      case 1:
         switch(this.cursor) {
         case 0:
            if(this.checkSlot(1)) {
               // a saved game exists: ask before starting over
               this.titleText = this.loadText(20);
               this.panelWidth = this.screenWidth / 11 * 9;
               this.optionItems = this.renderer.wrapLines(this.titleText, this.panelWidth - this.renderer.glyphWidths[1] * 2, (this.renderer.glyphHeights[1] + this.renderer.glyphHeights[1] / 2) * (this.itemCount + 1), this.renderer.glyphWidths[1], this.renderer.glyphHeights[1], this.renderer.glyphHeights[1] / 2);
               this.itemCount = this.optionItems.length;
               this.panelHeight = 19 + (this.renderer.glyphHeights[1] + 5) * (this.itemCount + 1);
               this.panelX = this.centerX - this.panelWidth / 2;
               this.panelY = this.centerY - this.panelHeight / 2;
               this.subtitleText = this.loadText(26);
               this.phase = 20;
               this.dirty = true;
            } else {
               ++this.phase;
            }
            break;
         case 1:
            if(!this.loadSlot(1)) {
               this.titleText = this.loadText(21);
               this.panelWidth = this.screenWidth / 11 * 9;
               this.optionItems = this.renderer.wrapLines(this.titleText, this.panelWidth - this.renderer.glyphWidths[1] * 2, (this.renderer.glyphHeights[1] + this.renderer.glyphHeights[1] / 2) * this.itemCount, this.renderer.glyphWidths[1], this.renderer.glyphHeights[1], this.renderer.glyphHeights[1] / 2);
               this.itemCount = this.optionItems.length;
               this.panelHeight = 19 + (this.renderer.glyphHeights[1] + 5) * this.itemCount;
               this.panelX = this.centerX - this.panelWidth / 2;
               this.panelY = this.centerY - this.panelHeight / 2;
               this.phase = 30;
               this.dirty = true;
            } else {
               // stageStartScore keeps the score at the start of the stage. A retry after failing
               // (subState 10) restores score from it.
               this.gameData.actors[0].stageStartScore = this.gameData.actors[0].score;
               ++this.phase;
            }
            break;
         case 2:
            ++this.phase;
         }
         break;
      case 2:
         switch(this.cursor) {
         case 0:
            // A new career overwrites store "b" with stage 0 and score 0 before loading.
            this.gameData.stage = 0;
            this.gameData.actors[0].score = 0;
            this.gameData.actors[0].stageStartScore = 0;
            this.saveSlot(1);
            this.state = 21;
            break;
         case 1:
            this.state = 21;
            break;
         case 2:
            this.state = 6;
         }
         break;
      case 20:
      case 30:
         this.inputEnabled = true;
         break;
      case 21:
         // selectDigit set selection 0 for '1', which confirms starting over, and 1 for '2', which
         // returns to the menu.
         switch(this.selection) {
         case 0:
            this.phase = 2;
            this.dirty = true;
            break;
         case 1:
            this.phase = 0;
            this.dirty = true;
         }
         break;
      case 31:
         this.phase = 0;
         this.dirty = true;
         break;
      default:
         this.phase = this.resumePhase;
      }

   }

   /**
    * Three layouts, the plain menu, the menu with the start-over prompt and its answer line, and
    * the menu with the no-save notice, each drawn once per dirty flag.
    */
   public final void paintCareerMenu(Graphics g) {
      switch(this.phase) {
      case 0:
         if(this.dirty) {
            this.drawTitleBar(g, this.menuItems[3]);
            this.textY = this.centerY - (this.menuItems.length - 1) / 2 * (this.renderer.glyphHeights[0] + 2);
            this.renderer.fillRectColor(g, 0, this.textY + (this.renderer.glyphHeights[0] + 2) * this.cursor, this.screenWidth, 11, 20721);

            for(this.loopIndex = 0; this.loopIndex < 3; ++this.loopIndex) {
               this.renderer.drawText(g, this.menuItems[this.loopIndex], this.centerX, this.textY + (this.renderer.glyphHeights[0] + 2) * this.loopIndex, 17, 0);
            }

            this.drawLabel(g, 4, keySoftLeft, 1);
            this.dirty = false;
         }
         break;
      case 20:
         if(this.dirty) {
            this.drawTitleBar(g, this.menuItems[3]);
            this.textY = this.centerY - (this.menuItems.length - 1) / 2 * (this.renderer.glyphHeights[0] + 2);

            for(this.loopIndex = 0; this.loopIndex < 3; ++this.loopIndex) {
               this.renderer.drawText(g, this.menuItems[this.loopIndex], this.centerX, this.textY + (this.renderer.glyphHeights[0] + 2) * this.loopIndex, 17, 0);
            }

            this.drawPanel(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
            this.textY = this.panelY + 12;

            for(this.loopIndex = 0; this.loopIndex < this.itemCount; ++this.loopIndex) {
               this.renderer.drawText(g, this.optionItems[this.loopIndex], this.centerX, this.textY, 17, 1);
               this.textY += this.renderer.glyphHeights[1] + 5;
            }

            this.renderer.drawText(g, this.subtitleText, this.centerX, this.textY, 17, 1);
            this.dirty = false;
         }
         break;
      case 30:
         if(this.dirty) {
            this.drawTitleBar(g, this.menuItems[3]);
            this.textY = this.centerY - (this.menuItems.length - 1) / 2 * (this.renderer.glyphHeights[0] + 2);

            for(this.loopIndex = 0; this.loopIndex < 3; ++this.loopIndex) {
               this.renderer.drawText(g, this.menuItems[this.loopIndex], this.centerX, this.textY + (this.renderer.glyphHeights[0] + 2) * this.loopIndex, 17, 0);
            }

            this.drawPanel(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
            this.textY = this.panelY + 12;

            for(this.loopIndex = 0; this.loopIndex < this.itemCount; ++this.loopIndex) {
               this.renderer.drawText(g, this.optionItems[this.loopIndex], this.centerX, this.textY, 17, 1);
               this.textY += this.renderer.glyphHeights[1] + 5;
            }

            this.drawLabel(g, 4, keySoftLeft, 1);
            this.dirty = false;
         }
      }

   }

   /**
    * Page keys for the ending text, state 25. Soft right skips the rest at once; fire or soft left
    * shows the next page, and moving past the last advances the phase: with 3 pages, the third
    * press makes page 3 equal pageCount.
    */
   public final void keyListScroll(int key) {
      if(key == keySoftRight) {
         this.inputEnabled = false;
         ++this.phase;
      } else if(key == keySoftLeft || key == keyFire || key == KEY_NUM5) {
         ++this.page;
         if(this.page == this.pageCount) {
            this.inputEnabled = false;
            ++this.phase;
         } else {
            this.listDirty = true;
         }
      }

   }

   public final void paintListPanel(Graphics g) {
      if(this.listDirty) {
         this.drawBackground(g);

         // The last page shows only the leftover lines: 10 lines at 4 per page give pages of 4, 4
         // and 10 % 4 = 2, while 8 lines give a full last page of 4. Rows start 10 px below the
         // top and are glyph height + 10 apart.
         for(this.loopIndex = 0; this.loopIndex < (this.page != this.pageCount - 1?this.itemsPerPage:(this.itemCount % this.itemsPerPage == 0?this.itemsPerPage:this.itemCount % this.itemsPerPage)); ++this.loopIndex) {
            this.renderer.drawText(g, this.menuItems[this.page * this.itemsPerPage + this.loopIndex], this.centerX, this.viewTop + 10 + this.loopIndex * (this.renderer.glyphHeights[0] + 10), 17, 0);
         }

         // A single page gets only the left label; more pages add the right one for skipping.
         if(this.pageCount == 1) {
            this.drawLabel(g, 0, keySoftLeft, 0);
         } else {
            this.drawLabel(g, 2, keySoftRight, 0);
            this.drawLabel(g, 0, keySoftLeft, 0);
         }

         this.listDirty = false;
      }

   }

   /**
    * Ending, state 25. Setup draws frame 1 of the map's stage art into the static layer at y =
    * 100, then splits text 12 into pages of four lines, with ';' passed as the renderer's marker.
    * Leaving in any way deletes store "b", so the career save is gone and the career menu starts
    * with its cursor on entry 0.
    */
   public final void updateEnding() {
      switch(this.phase) {
      case -2:
         this.phase = this.savedPhase;
         this.listDirty = true;
         break;
      case -1:
         this.textY = this.viewTop + 15 + 85;
         this.tileMap.renderFrame(this.bufferGraphics, 1, this.centerX, this.textY, false);
         this.titleText = this.loadText(12);
         this.itemsPerPage = 4;
         this.renderer.setMarker(';');
         this.menuItems = this.renderer.wrapLines(this.titleText, this.screenWidth - 20, (this.renderer.glyphHeights[0] + 10) * this.itemsPerPage, this.renderer.glyphWidths[0], this.renderer.glyphHeights[0], 10);
         this.itemCount = this.menuItems.length;
         this.pageCount = this.renderer.getPageCount(this.itemsPerPage);
         this.page = 0;
         this.listDirty = true;
         ++this.phase;
         break;
      case 0:
         this.inputEnabled = true;
         break;
      default:
         this.saveStore.deleteStore("b");
         this.state = 33;
      }

   }

   public final void paintEnding(Graphics g) {
      this.paintListPanel(g);
   }

   /**
    * Intro card, state 16, before a stage loads. Fire goes to the stage load (17); soft right
    * jumps to phase 99, whose default branch clears the stage and returns to the career menu for
    * stages up to 13 or to the challenge menu otherwise.
    */
   public final void updateStageIntro() {
      switch(this.phase) {
      case -2:
         this.textDirty = true;
         this.phase = this.savedPhase;
         break;
      case -1:
         if(this.gameData.stage >= 15) {
            // Description text is 50 + stage, so stage 16 reads text 66; it is wrapped to 108 px
            // across up to five lines of height.
            this.subtitleText = this.loadText(50 + this.gameData.stage);
         } else {
            // titleText stays null for stages above 13 because every state change runs clearTexts;
            // paintStageIntro checks for that.
            this.subtitleText = null;
         }

         this.listSize = this.screenWidth / 11 * 9;
         if(this.subtitleText != null) {
            this.menuItems = this.renderer.wrapLines(this.subtitleText, this.listSize, (this.renderer.glyphHeights[1] + this.renderer.glyphHeights[1] / 3) * 5, this.renderer.glyphWidths[1], this.renderer.glyphHeights[1], this.renderer.glyphHeights[1] / 3);
            this.itemCount = this.menuItems.length;
         } else {
            this.itemCount = 0;
         }

         if(this.gameData.stage <= 13) {
            this.titleText = this.loadText(3);
            // Career stages show text 3, a space and the 1-based number, so stage 0 is shown as 1.
            this.titleText = concatBytes(this.titleText, " " + (this.gameData.stage + 1), true);
         }

         this.textDirty = true;
         this.phase = 0;
         break;
      case 0:
         this.inputEnabled = true;
         break;
      case 1:
         this.state = 17;
         break;
      default:
         this.clearStageState();
         if(this.gameData.stage <= 13) {
            this.state = 33;
         } else {
            this.state = 7;
         }
      }

   }

   /**
    * Clears to colour 0 and writes the title, if any, just above the centre, then the wrapped
    * lines with a third of a glyph height between them.
    */
   public final void paintStageIntro(Graphics g) {
      if(this.textDirty) {
         this.renderer.fillScreen(g, 0);
         this.textY = this.centerY - this.renderer.glyphHeights[1];
         if(this.titleText != null) {
            this.renderer.drawText(g, this.titleText, this.centerX, this.textY, 33, 1);
            this.textY += this.renderer.glyphHeights[1] * 2;
         }

         for(this.loopIndex = 0; this.loopIndex < this.itemCount; ++this.loopIndex) {
            this.renderer.drawText(g, this.menuItems[this.loopIndex], this.centerX, this.textY, 17, 1);
            this.textY += this.renderer.glyphHeights[1] + this.renderer.glyphHeights[1] / 3;
         }

         this.drawLabel(g, 4, keySoftLeft, 0);
         this.drawLabel(g, 1, keySoftRight, 0);
         this.textDirty = false;
      }

   }

   /**
    * State 34, the picker for stages 19 to 58. unlockedStage holds the highest stage unlocked, 19 when
    * nothing is saved. cursor keeps that maximum, and selection is the stage shown.
    */
   public final void updateStagePicker() {
      switch(this.phase) {
      case -2:
         this.textDirty = true;
         this.phase = this.savedPhase;
         break;
      case -1:
         // The static parts go into the background layer once: a striped band a quarter down the
         // screen with text 38, text 3 at the centre and both soft-key labels.
         this.renderer.fillScreen(this.bufferGraphics, 0);
         this.textY = this.viewTop + (this.screenHeight / 4 - (this.renderer.glyphHeights[1] + this.renderer.glyphHeights[1] / 2));
         this.drawStripe(this.bufferGraphics, this.viewLeft, this.textY, this.screenWidth, this.renderer.glyphHeights[1] * 2, 3223857, 4868682);
         this.renderer.drawText(this.bufferGraphics, this.loadText(38), this.centerX, this.textY + this.renderer.glyphHeights[1], 3, 1);
         this.textY = this.centerY;
         this.renderer.drawText(this.bufferGraphics, this.loadText(3), this.centerX, this.textY, 17, 1);
         this.drawLabel(this.bufferGraphics, 1, keySoftRight, 0);
         this.drawLabel(this.bufferGraphics, 4, keySoftLeft, 0);
         this.selectorImage = this.renderer.loadImage("sel");
         // Arrow x positions, centerX - 16 = 50 and centerX + 16 = 82, kept in loopIndex and
         // labelX for paintStagePicker.
         this.loopIndex = this.centerX - 16;
         this.labelX = this.centerX + 16;
         if(!this.loadSlot(2)) {
            this.gameData.actors[0].unlockedStage = 19;
         }

         this.selection = this.gameData.actors[0].unlockedStage;
         this.cursor = this.selection;
         this.textDirty = true;
         ++this.phase;
         break;
      case 0:
         if(this.textDirty) {
            // Wraps the shown stage between 19 and the unlocked maximum: with 21 unlocked, left
            // from 19 gives 18, which becomes 21, and right from 21 gives 22, which becomes 19.
            if(this.selection < 19) {
               this.selection = this.cursor;
            }

            if(this.selection > this.cursor || this.selection > 58) {
               this.selection = 19;
            }
         }

         this.inputEnabled = true;
         break;
      case 1:
         this.selectorImage = null;
         // The chosen stage skips the intro card and goes straight to the stage load with score 0.
         this.gameData.stage = this.selection;
         this.gameData.actors[0].score = 0;
         this.state = 17;
         break;
      default:
         this.clearStageState();
         this.selectorImage = null;
         this.state = 6;
      }

   }

   /**
    * Shows the stage 1-based as selection - 19 + 1, so stage 19 shows 1 and stage 58 shows 40.
    * Both arrows use the left half of selectorImage, the left one with flip argument 1, and appear
    * only when more than stage 19 is unlocked.
    */
   public final void paintStagePicker(Graphics g) {
      if(this.textDirty) {
         this.drawBackground(g);
         this.renderer.drawText(g, ("" + (this.selection - 19 + 1)).getBytes(), this.centerX, this.centerY + this.renderer.glyphHeights[1] * 2, 3, 1);
         if(this.cursor != 19) {
            this.renderer.drawRegion(g, this.selectorImage, this.loopIndex, this.centerY + this.renderer.glyphHeights[1] * 2, 10, 0, 0, this.selectorImage.getWidth() / 2, this.selectorImage.getHeight(), 1);
            this.renderer.drawRegion(g, this.selectorImage, this.labelX, this.centerY + this.renderer.glyphHeights[1] * 2, 6, 0, 0, this.selectorImage.getWidth() / 2, this.selectorImage.getHeight(), 0);
         }

         this.textDirty = false;
      }

   }

   /**
    * Left and right step page but undo any step outside 0 to pageCount - 1; soft left, fire or '5'
    * end the screen by advancing the phase.
    */
   public final void keyPager(int key) {
      if(key != keyLeft && key != KEY_NUM4) {
         if(key != keyRight && key != KEY_NUM6) {
            if(key == keySoftLeft || key == KEY_NUM5 || key == keyFire) {
               this.inputEnabled = false;
               ++this.phase;
            }
         } else {
            ++this.page;
            if(this.page <= this.pageCount - 1) {
               this.listDirty = true;
            } else {
               --this.page;
            }
         }
      } else {
         --this.page;
         if(this.page >= 0) {
            this.listDirty = true;
         } else {
            ++this.page;
         }
      }

   }

   /**
    * Help, state 8. Setup wraps text 22 into seven-line pages with text 27 as the title. From the
    * main menu (returnState 4) the phase counts 0 to 4, one per frame, and waits in 5; from
    * gameplay it waits at once in 100. Leaving counts phases 6 to 9 after 5, or goes straight from
    * 101, into the default branch, which frees images and returns to returnState.
    */
   public final void updateHelp() {
      switch(this.phase) {
      case -2:
         this.listDirty = true;
         this.phase = this.savedPhase;
         break;
      case -1:
         this.loadImages("opt");
         this.optionImage = this.renderer.loadPackedImage(2);
         this.renderer.clearPack();
         if(this.returnState == 4) {
            this.itemsPerPage = 7;
            this.panelY = this.viewTop + this.renderer.glyphHeights[1] * 2;
            this.phase = 0;
         } else {
            this.itemsPerPage = 7;
            this.panelY = this.viewTop + this.renderer.glyphHeights[1] * 2;
            this.phase = 100;
         }

         this.titleText = this.loadText(22);
         this.renderer.setMarker(';');
         this.menuItems = this.renderer.wrapLines(this.titleText, this.viewWidth - this.renderer.glyphWidths[0] * 2, (this.renderer.glyphHeights[0] + this.renderer.glyphHeights[0] / 2) * this.itemsPerPage, this.renderer.glyphWidths[0], this.renderer.glyphHeights[0], this.renderer.glyphHeights[0] / 2);
         this.titleText = this.loadText(27);
         this.itemCount = this.menuItems.length;
         this.pageCount = this.renderer.getPageCount(this.itemsPerPage);
         this.page = 0;
         this.listDirty = true;
         break;
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 6:
      case 7:
      case 8:
      case 9:
         ++this.phase;
         break;
      case 5:
      case 100:
         this.inputEnabled = true;
         break;
      default:
         this.optionImage = null;
         this.menuImages = null;
         this.state = this.returnState;
      }

   }

   /**
    * Draws the current page, arrows and a 1-based page indicator such as "2/3". The first page
    * gets only the right arrow half, the last page only the left, and middle pages both, each 2.5
    * glyph widths from the centre.
    */
   public final void paintPagedList(Graphics g) {
      for(this.loopIndex = 0; this.loopIndex < (this.page != this.pageCount - 1?this.itemsPerPage:(this.itemCount % this.itemsPerPage == 0?this.itemsPerPage:this.itemCount % this.itemsPerPage)); ++this.loopIndex) {
         this.renderer.drawText(g, this.menuItems[this.page * this.itemsPerPage + this.loopIndex], this.centerX, this.panelY + this.loopIndex * (this.renderer.glyphHeights[0] + 2), 17, 0);
      }

      if(this.page == 0) {
         this.renderer.drawRegion(g, this.optionImage, this.centerX + this.renderer.glyphWidths[1] * 2 + this.renderer.glyphWidths[1] / 2, this.viewHeight - 1, 36, this.optionImage.getWidth() / 2, 0, this.optionImage.getWidth() / 2, this.optionImage.getHeight(), 0);
      } else if(this.page == this.pageCount - 1) {
         this.renderer.drawRegion(g, this.optionImage, this.centerX - (this.renderer.glyphWidths[1] * 2 + this.renderer.glyphWidths[1] / 2), this.viewHeight - 1, 40, 0, 0, this.optionImage.getWidth() / 2, this.optionImage.getHeight(), 0);
      } else {
         this.renderer.drawRegion(g, this.optionImage, this.centerX + this.renderer.glyphWidths[1] * 2 + this.renderer.glyphWidths[1] / 2, this.viewHeight - 1, 36, this.optionImage.getWidth() / 2, 0, this.optionImage.getWidth() / 2, this.optionImage.getHeight(), 0);
         this.renderer.drawRegion(g, this.optionImage, this.centerX - (this.renderer.glyphWidths[1] * 2 + this.renderer.glyphWidths[1] / 2), this.viewHeight - 1, 40, 0, 0, this.optionImage.getWidth() / 2, this.optionImage.getHeight(), 0);
      }

      this.renderer.drawText(g, new StringBuffer(String.valueOf(this.page + 1)).append("/").append(this.pageCount).toString().getBytes(), this.centerX, this.viewHeight - 1, 33, 1);
   }

   /**
    * Draws only in the waiting phases 5 and 100, once per listDirty.
    */
   public final void paintPagedListFrame(Graphics g) {
      switch(this.phase) {
      case 5:
      case 100:
         if(this.listDirty) {
            this.drawTitleBar(g, this.titleText);
            this.paintPagedList(g);
            this.drawLabel(g, 4, keySoftLeft, 1);
            this.listDirty = false;
         }
      }

   }

   /**
    * About, state 10, which returns straight to the main menu. Page 0 carries four fixed lines:
    * two names and the MIDlet-Version and MIDlet-Vendor attributes that getAppProperty reads from
    * the application descriptor. The body is text 9, and pageCount rounds up: 15 lines at 7 per
    * page give 2 + 1 = 3.
    */
   public final void updateAbout() {
      switch(this.phase) {
      case -2:
         this.listDirty = true;
         this.phase = this.savedPhase;
         break;
      case -1:
         this.loadImages("opt");
         this.optionImage = this.renderer.loadPackedImage(2);
         this.renderer.clearPack();
         this.itemsPerPage = 7;
         this.panelY = this.viewTop + this.renderer.glyphHeights[1] * 2;
         this.optionItems = new byte[4][];
         this.optionItems[0] = "Sample Sports".getBytes();
         this.optionItems[1] = "Downtown Dash".getBytes();
         this.optionItems[2] = this.midlet.getAppProperty("MIDlet-Version").getBytes();
         this.optionItems[3] = this.midlet.getAppProperty("MIDlet-Vendor").getBytes();
         this.renderer.parseValues(9, 1);
         this.titleText = this.renderer.readLine(1);
         this.renderer.setMarker(';');
         this.menuItems = this.renderer.wrapLines(this.titleText, this.viewWidth - this.renderer.glyphWidths[0] * 2, (this.renderer.glyphHeights[0] + this.renderer.glyphHeights[0] / 2) * this.itemsPerPage, this.renderer.glyphWidths[0], this.renderer.glyphHeights[0], this.renderer.glyphHeights[0] / 2);
         this.titleText = this.loadText(36);
         this.itemCount = this.menuItems.length;
         this.pageCount = this.itemCount / this.itemsPerPage + (this.itemCount % this.itemsPerPage > 0?1:0);
         this.page = 0;
         this.listDirty = true;
         ++this.phase;
         break;
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 6:
      case 7:
      case 8:
      case 9:
         ++this.phase;
         break;
      case 5:
         this.inputEnabled = true;
         break;
      default:
         this.optionImage = null;
         this.menuImages = null;
         this.state = 4;
      }

   }

   /**
    * Draws the four fixed lines on page 0, then the page's body lines, arrows and page indicator
    * in the same way as paintPagedList.
    */
   public final void paintPagedMenu(Graphics g) {
      if(this.page == 0) {
         for(this.loopIndex = 0; this.loopIndex < 4; ++this.loopIndex) {
            this.renderer.drawText(g, this.optionItems[this.loopIndex], this.centerX, this.panelY + this.loopIndex * (this.renderer.glyphHeights[0] + 2), 17, 0);
         }
      }

      for(this.loopIndex = 0; this.loopIndex < (this.page != this.pageCount - 1?this.itemsPerPage:(this.itemCount % this.itemsPerPage == 0?this.itemsPerPage:this.itemCount % this.itemsPerPage)); ++this.loopIndex) {
         this.renderer.drawText(g, this.menuItems[this.page * this.itemsPerPage + this.loopIndex], this.centerX, this.panelY + this.loopIndex * (this.renderer.glyphHeights[0] + 2), 17, 0);
      }

      if(this.page == 0) {
         this.renderer.drawRegion(g, this.optionImage, this.centerX + this.renderer.glyphWidths[1] * 2 + this.renderer.glyphWidths[1] / 2, this.viewHeight - 1, 36, this.optionImage.getWidth() / 2, 0, this.optionImage.getWidth() / 2, this.optionImage.getHeight(), 0);
      } else if(this.page == this.pageCount - 1) {
         this.renderer.drawRegion(g, this.optionImage, this.centerX - (this.renderer.glyphWidths[1] * 2 + this.renderer.glyphWidths[1] / 2), this.viewHeight - 1, 40, 0, 0, this.optionImage.getWidth() / 2, this.optionImage.getHeight(), 0);
      } else {
         this.renderer.drawRegion(g, this.optionImage, this.centerX + this.renderer.glyphWidths[1] * 2 + this.renderer.glyphWidths[1] / 2, this.viewHeight - 1, 36, this.optionImage.getWidth() / 2, 0, this.optionImage.getWidth() / 2, this.optionImage.getHeight(), 0);
         this.renderer.drawRegion(g, this.optionImage, this.centerX - (this.renderer.glyphWidths[1] * 2 + this.renderer.glyphWidths[1] / 2), this.viewHeight - 1, 40, 0, 0, this.optionImage.getWidth() / 2, this.optionImage.getHeight(), 0);
      }

      this.renderer.drawText(g, new StringBuffer(String.valueOf(this.page + 1)).append("/").append(this.pageCount).toString().getBytes(), this.centerX, this.viewHeight - 1, 33, 1);
   }

   /**
    * Clears the target to colour 0 and draws a title band one glyph height plus 2 tall, with the
    * text centred at its top.
    */
   public final void drawTitleBar(Graphics g, byte[] text) {
      this.renderer.fillScreen(g, 0);
      this.renderer.fillRectColor(g, this.viewLeft, this.viewTop, this.screenWidth, this.renderer.glyphHeights[1] + 2, 12112);
      this.renderer.drawText(g, text, this.centerX, this.viewTop, 17, 1);
   }

   public final void paintPagedMenuTitled(Graphics g) {
      switch(this.phase) {
      case 5:
         if(this.listDirty) {
            this.drawTitleBar(g, this.titleText);
            this.paintPagedMenu(g);
            this.drawLabel(g, 4, keySoftLeft, 1);
            this.listDirty = false;
         }
      }

   }

   /**
    * Settings keys, state 9. Up and down pick a row and left and right change its value. tickCount
    * -1 keeps paintSettings redrawing on the next four frames, until updateSettings has counted
    * it past 2.
    */
   public final void keySettings(int keyCode) {
      if(keyCode != keyUp && keyCode != KEY_NUM2) {
         if(keyCode == keyDown || keyCode == KEY_NUM8) {
            ++this.selection;
            this.tickCount = -1;
            this.textDirty = true;
            this.dirty = true;
         }
      } else {
         --this.selection;
         this.tickCount = -1;
         this.textDirty = true;
         this.dirty = true;
      }

      // Left and right change page, the value of the selected row, without bounds; updateSettings
      // wraps and stores it.
      if(keyCode != keyLeft && keyCode != KEY_NUM4) {
         if(keyCode != keyRight && keyCode != KEY_NUM6) {
            if(keyCode == keySoftLeft || keyCode == keyFire || keyCode == KEY_NUM5) {
               this.inputEnabled = false;
               ++this.phase;
            }
         } else {
            ++this.page;
            this.listDirty = true;
            this.dirty = true;
         }
      } else {
         --this.page;
         this.listDirty = true;
         this.dirty = true;
      }

   }

   /**
    * Settings, state 9, three rows: music, sound level and language. Setup is the same for both
    * callers except the starting phase: 0 from the main menu, which counts up to 5 before input,
    * and 100 otherwise. The screen then edits values in phase 6 or 101, and fire advances into the
    * default branch, which reloads the language, frees the icons, saves slot 0 and returns to
    * returnState.
    */
   public final void updateSettings() {
      switch(this.phase) {
      case -2:
         this.dirty = true;
         this.phase = this.savedPhase;
         break;
      case -1:
         this.optionIcons = this.loadImageArray("opt");
         if(this.returnState == 4) {
            this.menuItems = this.loadTextArray(19);
            this.panelWidth = this.viewWidth / 11 * 9;
            this.panelY = this.viewTop + this.renderer.glyphHeights[1] + (this.screenHeight - this.renderer.glyphHeights[1]) / 2 - 40;
            this.titleText = this.menuItems[0];
            this.phase = 0;
         } else {
            this.menuItems = this.loadTextArray(19);
            this.panelWidth = this.viewWidth / 11 * 9;
            this.panelY = this.viewTop + this.renderer.glyphHeights[1] + (this.screenHeight - this.renderer.glyphHeights[1]) / 2 - 40;
            this.titleText = this.menuItems[0];
            this.phase = 100;
            this.dirty = true;
         }

         this.page = 0;
         this.selection = 0;
         this.textDirty = true;
         break;
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 7:
      case 8:
      case 9:
      case 10:
         ++this.phase;
         break;
      case 5:
      case 100:
         this.inputEnabled = true;
         ++this.phase;
         break;
      case 6:
      case 101:
         ++this.tickCount;
         if(this.textDirty) {
            // row changed: load the current value of the selected option
            this.selection = (this.selection + 3) % 3;
            switch(this.selection) {
            case 0:
               this.page = this.musicOn;
               break;
            case 1:
               this.page = this.sfxVolume - 1;
               break;
            case 2:
               this.page = this.language;
            }

            this.textDirty = false;
            this.listDirty = true;
         }

         if(this.listDirty) {
            switch(this.selection) {
            case 0:
               // Wraps and stores the value: music 0 or 1, sound 1 to 3 stored as page + 1,
               // language 0 to 5. For example, sound 3 shows as page 2; right makes page 3, which
               // wraps to 0 and stores sound 1.
               this.page = (this.page + 2) % 2;
               this.musicOn = this.page;
               break;
            case 1:
               this.page = (this.page + 3) % 3;
               this.sfxVolume = this.page + 1;
               break;
            case 2:
               this.page = (this.page + 6) % 6;
               this.language = this.page;
            }
         }
         break;
      default:
         // On leaving, the language file for the chosen language is reloaded and the settings
         // are saved to slot 0.
         this.loadLanguage(this.language);
         this.optionIcons = null;
         this.menuImages = null;
         System.gc();
         this.saveSlot(0);
         this.state = this.returnState;
      }

   }

   /**
    * The input phase draws every frame; the editing phase redraws while dirty and clears it only
    * once tickCount passes 2. The highlight for row n starts at panelY + 10 + 27 * n, matching the
    * 27-px row pitch used by drawMenuItems and drawOptionsBox.
    */
   public final void paintSettings(Graphics g) {
      switch(this.phase) {
      case 5:
      case 100:
         this.drawTitleBar(g, this.titleText);
         this.renderer.fillRectColor(g, this.viewLeft, this.panelY + 10 + 27 * this.selection, this.screenWidth, 15, 255);
         this.drawMenuItems(g, this.panelY);
         this.drawOptionsBox(g, this.panelY);
         this.drawLabel(g, 4, keySoftLeft, 1);
         break;
      case 6:
      case 101:
         if(this.dirty) {
            this.drawTitleBar(g, this.titleText);
            this.renderer.fillRectColor(g, this.viewLeft, this.panelY + 10 + 27 * this.selection, this.screenWidth, 15, 255);
            this.drawMenuItems(g, this.panelY);
            this.drawOptionsBox(g, this.panelY);
            this.drawLabel(g, 4, keySoftLeft, 1);
            if(this.tickCount > 2) {
               this.dirty = false;
            }
         }
      }

   }

   /**
    * Shared gameplay data, state 21. It runs once: after that, sharedDataLoaded makes phase -1 jump
    * straight on. The loading is spread over ticks so drawProgressBar (22 steps) moves between
    * them. Stage 19 continues to the picker (state 34), every other stage to its intro card (state
    * 16).
    */
   public final void updateLoading() {
      switch(this.phase) {
      case -1:
         if(this.sharedDataLoaded) {
            if(this.gameData.stage == 19) {
               this.state = 34;
            } else {
               this.state = 16;
            }
         } else {
            this.titleText = this.loadText(16);
            ++this.phase;
         }
         break;
      case 0:
         this.tileMap.loadHitBoxes();
         System.gc();
         ++this.phase;
         break;
      case 1:
      case 2:
      // Steps that only advance the phase spread the work so the progress bar moves between loads.
      case 3:
         ++this.phase;
         System.gc();
         break;
      case 4:
         this.gameData.loadStageImages(0);
         ++this.phase;
         break;
      case 5:
         this.gameData.loadStageImages(1);
         ++this.phase;
         break;
      case 6:
         this.gameData.loadStageImages(2);
         ++this.phase;
         break;
      case 7:
         this.gameData.loadFrameRects();
         ++this.phase;
         break;
      case 8:
         ++this.phase;
         break;
      case 9:
         this.gameData.loadHitBoxes();
         ++this.phase;
         break;
      case 10:
      case 11:
      case 12:
         ++this.phase;
         break;
      case 13:
         this.hintText = this.loadText(17);
         ++this.phase;
         break;
      case 14:
      case 15:
      case 16:
         ++this.phase;
         break;
      case 17:
         this.loadGameData();
         ++this.phase;
         break;
      case 18:
         this.gameData.loadAnimations(this.gameData.actors[0], 0);
         ++this.phase;
         break;
      case 19:
         this.gameData.loadMotions(this.gameData.actors[0], 7);
         ++this.phase;
         break;
      case 20:
         // The data source is opened one step before parseValues reads entry 0 from it into
         // record[0].
         this.renderer.openData(1, 0);
         ++this.phase;
         break;
      case 21:
         this.renderer.parseValues(0, 0);

         // The first 33 values of entry 0 become the stage parameters, and the next four,
         // multiplied by 920, the rank thresholds: a value of 5 gives 4600.
         for(this.loopIndex = 0; this.loopIndex < 33; ++this.loopIndex) {
            this.gameData.params[this.loopIndex] = this.renderer.record[0][this.loopIndex];
         }

         for(this.loopIndex = 0; this.loopIndex < 4; ++this.loopIndex) {
            this.gameData.rankThresholds[this.loopIndex] = this.renderer.record[0][33 + this.loopIndex] * 920;
         }

         ++this.phase;
         break;
      case 22:
         this.sharedDataLoaded = true;
         if(this.gameData.stage == 19) {
            this.state = 34;
         } else {
            this.state = 16;
         }
      }

   }

   /**
    * Progress over the 22 loader steps.
    */
   public final void paintLoadingTitle(Graphics g) {
      this.drawProgressBar(g, this.titleText, this.phase, 22);
   }

   public final void clearStageState() {
      this.resetStage();
   }

   /**
    * Clears the map's alternate layer and then the map itself.
    */
   public final void resetStage() {
      this.tileMap.clearAltLayer();
      this.tileMap.clearMap();
   }

   /**
    * Stage load, state 17, one step per frame behind a 22-step progress bar. It reads the stage
    * record, draws the stage art into the static layer, loads tile and object images unless the
    * same set is already loaded, resets event flags and enters gameplay at subState 2;
    * updateMenuBackdrop reuses phases -1 to 21.
    */
   public final void updateStageLoad() {
      switch(this.phase) {
      case -1:
         this.titleText = this.loadText(16);
         System.gc();
         ++this.phase;
         break;
      case 0:
         this.gameData.loadEvents(this.gameData.stage);
         // The record id is the 1-based stage number followed by "00", so stage 4 reads entry 500.
         // Values are read in a fixed order with listSize as the read position, so the record
         // layout and this order must match.
         this.renderer.parseValues(Integer.parseInt(new StringBuffer(String.valueOf(this.gameData.stage + 1)).append("00").toString()), 0);
         this.listSize = 0;
         this.tileMap.mapId = this.renderer.record[0][this.listSize++];
         this.tileMap.mobSet = this.renderer.record[0][this.listSize++];
         this.tileMap.eventSet = this.renderer.record[0][this.listSize++];
         this.tileMap.useAltLayer = this.renderer.record[0][this.listSize++] == 1;
         this.tileMap.cameraFree = this.renderer.record[0][this.listSize++] == 1;
         this.gameData.actors[0].dropJumpEnabled = this.renderer.record[0][this.listSize++] == 1;
         this.gameData.actors[0].runJumpEnabled = this.renderer.record[0][this.listSize++] == 1;
         this.tileMap.startEvent = (byte)this.renderer.record[0][this.listSize++];
         // Time is (value + 1) * 10: a value of 29 gives 300.
         this.tileMap.timeLeft = this.renderer.record[0][this.listSize++] + 1;
         this.tileMap.timeLeft *= 10;
         this.gameData.heatEnabled = this.renderer.record[0][this.listSize++] != 0;
         this.gameData.timerEnabled = this.renderer.record[0][this.listSize++] != 0;
         this.gameData.hintEnabled = this.renderer.record[0][this.listSize++] != 0;
         this.gameData.compassEnabled = this.renderer.record[0][this.listSize++] != 0;
         this.tileMap.tileSetIndex = this.renderer.record[0][this.listSize++];
         this.tileMap.collectGoal = 0;
         this.gameData.initStats(this.gameData.actors[0], this.renderer.record[0][this.listSize++], 100);
         this.cameraMode = 0;
         this.tileMap.sparkleFrame = -1;
         // An optional trailing pair, item type and goal count, is there only when the next value
         // is not the renderer's fill value.
         if(this.renderer.record[0][this.listSize] != this.renderer.emptyValue) {
            this.tileMap.collectType = this.renderer.record[0][this.listSize++];
            this.tileMap.collectGoal = this.renderer.record[0][this.listSize];
            this.tileMap.collected = 0;
         }

         ++this.phase;
         break;
      case 1:
         // Stage art for this stage is rendered into the static layer at centerX and viewBottom.
         this.tileMap.renderFrame(this.bufferGraphics, this.gameData.stage, this.centerX, this.viewBottom, true);
         ++this.phase;
         break;
      case 2:
      case 3:
         ++this.phase;
         System.gc();
         break;
      case 4:
         // A tileset already loaded is not loaded again. loadedTileSet is only updated after
         // all five parts, at phase 12.
         if(this.tileMap.loadedTileSet != this.tileMap.tileSetIndex) {
            this.tileMap.loadTileImages(0);
         }

         ++this.phase;
         break;
      case 5:
         if(this.tileMap.loadedTileSet != this.tileMap.tileSetIndex) {
            this.tileMap.loadTileImages(1);
         }

         ++this.phase;
         break;
      case 6:
         if(this.tileMap.loadedTileSet != this.tileMap.tileSetIndex) {
            this.tileMap.loadTileImages(2);
         }

         ++this.phase;
         System.gc();
         break;
      case 7:
      case 8:
         ++this.phase;
         System.gc();
         break;
      case 9:
         if(this.tileMap.loadedTileSet != this.tileMap.tileSetIndex) {
            this.tileMap.loadTileImages(3);
         }

         ++this.phase;
         break;
      case 10:
      case 11:
         ++this.phase;
         System.gc();
         break;
      case 12:
         if(this.tileMap.loadedTileSet != this.tileMap.tileSetIndex) {
            this.tileMap.loadTileImages(4);
         }

         this.tileMap.loadedTileSet = this.tileMap.tileSetIndex;
         ++this.phase;
         break;
      case 13:
      case 14:
         ++this.phase;
         System.gc();
         break;
      case 15:
         for(this.loopIndex = 0; this.loopIndex < 16; ++this.loopIndex) {
            this.tileMap.eventDone[this.loopIndex] = 0;
         }

         for(this.loopIndex = 0; this.loopIndex < 10; ++this.loopIndex) {
            this.tileMap.triggerDone[this.loopIndex] = 0;
         }

         // Event 0 starts marked as done; the other 15 event flags and all 10 trigger flags start
         // clear.
         this.tileMap.eventDone[0] = 1;
         this.tileMap.restTicks = 0;
         this.tileMap.loadedMobSet = 0;
         this.tileMap.clearDelay = -1;
         ++this.phase;
         break;
      case 16:
      case 17:
         ++this.phase;
         System.gc();
         break;
      case 18:
         // The same reuse applies to object images, keyed by levelStyle; loadedObjectStyle is set at
         // phase 19.
         if(this.tileMap.loadedObjectStyle != this.tileMap.levelStyle) {
            this.tileMap.loadObjectImages(0, this.tileMap.levelStyle);
         }

         ++this.phase;
         break;
      case 19:
         if(this.tileMap.loadedObjectStyle != this.tileMap.levelStyle) {
            this.tileMap.loadObjectImages(1, this.tileMap.levelStyle);
         }

         this.tileMap.loadedObjectStyle = this.tileMap.levelStyle;
         ++this.phase;
         break;
      case 20:
      case 21:
         ++this.phase;
         System.gc();
         break;
      case 22:
         // Clearing backdropLoaded makes the next main-menu visit rebuild its backdrop, since this
         // load replaced it.
         this.backdropLoaded = false;
         this.state = 20;
         // subState 2 rebuilds the map and runs the start events on the first gameplay frame.
         this.subState = 2;
      }

   }

   public final void paintStageLoad(Graphics g) {
      this.drawProgressBar(g, this.titleText, this.phase, 22);
   }

   /**
    * Rankings, state 22, after a career stage is cleared. Setup clears the stage, loads the rank
    * bar image and rank names and stores the player's rank in labelX. Fire moves on to the next
    * stage's intro card, or to the ending after stage 13.
    */
   public final void updateRankings() {
      switch(this.phase) {
      case -1:
         this.resetStage();
         this.menuImages = new Image[5];
         this.menuImages[4] = this.renderer.loadImage("02_rankbar");
         this.titleText = this.loadText(28);
         this.menuItems = this.loadTextArray(29);
         this.labelX = this.gameData.rank(this.gameData.actors[0]);
         ++this.phase;
         this.textDirty = true;
         break;
      case 0:
         this.inputEnabled = true;
         break;
      case 1:
         this.menuImages = null;
         if(this.gameData.stage <= 13) {
            if(this.gameData.stage != 13) {
               // Stage, final score and stageStartScore move forward together, so store "b" holds
               // the new stage and a retry of the next stage restores this score.
               ++this.gameData.stage;
               this.gameData.actors[0].score = this.gameData.finalScore(this.gameData.actors[0]);
               this.saveSlot(1);
               this.gameData.actors[0].stageStartScore = this.gameData.actors[0].score;
               this.state = 16;
            } else {
               this.clearStageState();
               this.state = 25;
            }
         }
         break;
      // Soft right (phase 99) saves progress the same way but returns to the career menu; after
      // stage 13 it opens the ending text, as fire does.
      default:
         this.clearStageState();
         if(this.gameData.stage < 13) {
            ++this.gameData.stage;
            this.gameData.actors[0].score = this.gameData.finalScore(this.gameData.actors[0]);
            this.gameData.actors[0].stageStartScore = this.gameData.actors[0].score;
            this.saveSlot(1);
            this.state = 33;
         } else {
            this.state = 25;
         }
      }

   }

   /**
    * Draws four rank bars, each overlapping the one above by 1 px, with each rank name to its
    * right and the player's rank (labelX) drawn with style 1 instead of 0.
    */
   public final void paintRankings(Graphics g) {
      switch(this.phase) {
      case 0:
         if(this.textDirty) {
            this.renderer.fillScreen(g, 0);
            this.renderer.fillRectColor(g, this.viewLeft, this.viewTop, this.screenWidth, this.renderer.glyphHeights[1] + 2, 12112);
            this.renderer.drawText(g, this.titleText, this.centerX, this.viewTop, 17, 1);
            this.textX = this.viewLeft + 15;
            this.textY = this.viewTop + this.renderer.glyphHeights[1] + (this.screenHeight - this.renderer.glyphHeights[1]) / 2 - this.menuImages[4].getHeight() * 2;

            for(this.loopIndex = 0; this.loopIndex < 4; ++this.loopIndex) {
               this.renderer.drawImage(g, this.menuImages[4], this.textX, this.textY + this.loopIndex * (this.menuImages[4].getHeight() - 1), 20);
               this.renderer.drawText(g, this.menuItems[this.loopIndex], this.textX + this.menuImages[4].getWidth() + this.renderer.glyphWidths[1], this.textY + this.loopIndex * (this.menuImages[4].getHeight() - 1), 6, this.loopIndex == this.labelX?1:0);
            }

            // The loop leaves loopIndex at 4, so menuItems[4] goes into a fifth row below the
            // bars.
            this.renderer.drawText(g, this.menuItems[this.loopIndex], this.textX + this.menuImages[4].getWidth() + this.renderer.glyphWidths[1], this.textY + this.loopIndex * (this.menuImages[4].getHeight() - 1), 6, this.loopIndex == this.labelX?1:0);
            this.textX += 2;
            ++this.textY;
            g.setColor(11250603);

            // Rows from 0 up to but not including labelX get five 2-px lines across the bar at
            // 15-px row steps; with labelX 2, rows 0 and 1 are lined.
            for(this.loopIndex = 0; this.loopIndex < 4 && this.loopIndex != this.labelX; ++this.loopIndex) {
               g.fillRect(this.textX, this.textY + this.loopIndex * 15, this.menuImages[4].getWidth() - 4, 2);
               g.fillRect(this.textX, this.textY + this.loopIndex * 15 + 2 + 1, this.menuImages[4].getWidth() - 4, 2);
               g.fillRect(this.textX, this.textY + this.loopIndex * 15 + 6, this.menuImages[4].getWidth() - 4, 2);
               g.fillRect(this.textX, this.textY + this.loopIndex * 15 + 9, this.menuImages[4].getWidth() - 4, 2);
               g.fillRect(this.textX, this.textY + this.loopIndex * 15 + 12, this.menuImages[4].getWidth() - 4, 2);
            }

            this.drawLabel(g, 4, keySoftLeft, 1);
            this.drawLabel(g, 1, keySoftRight, 1);
            this.textDirty = false;
         }
      }

   }

   /**
    * Reads keys per subState; the fade and setup steps 0, 1, 2, 4, 5 and 7 ignore them.
    */
   public final void keyGameplay(int k) {
      switch(this.subState) {
      case 0:
      case 1:
      case 2:
      case 4:
      case 5:
      default:
         break;
      case 3:
         // Fire pages through the dialog. Soft right skips the whole script and follows
         // gameData.eventKind: 0 fades into play, 1 fades into the result, and 2 reloads the map.
         if(k != keySoftLeft && k != keyFire && k != KEY_NUM5) {
            if(k == keySoftRight) {
               if(this.gameData.eventKind == 0) {
                  this.subState = 4;
               } else if(this.gameData.eventKind == 1) {
                  this.inputEnabled = false;
                  this.subState = 7;
                  this.pendingSubState = 9;
               } else if(this.gameData.eventKind == 2) {
                  this.subState = 0;
               }
            }
         } else {
            ++this.cursor;
            if(this.cursor <= this.pageCount - 1) {
               this.dirty = true;
            } else {
               // page exhausted: move on to the next script entry
               ++this.scriptIndex;
               if(this.renderer.record[0][this.scriptIndex] != this.renderer.emptyValue) {
                  this.scriptAdvance = true;
               } else if(this.gameData.eventKind == 0) {
                  this.subState = 4;
               } else if(this.gameData.eventKind == 1) {
                  this.inputEnabled = false;
                  this.subState = 7;
                  this.pendingSubState = 9;
               } else if(this.gameData.eventKind == 2) {
                  this.subState = 0;
               }
            }
         }
         break;
      case 6:
         // '#' pauses live play, with subState 6 saved for resuming.
         if(k == KEY_POUND) {
            this.savedSubState = 6;
            this.subState = 8;
         }

         if(k != keyUp && k != keyDown) {
            // While the actor is idle (action 0), arrow keys switch to camera look (cameraMode 1). Up and down do this
            // only when tileMap.cameraFree is set.
            if(k == keyLeft || k == keyRight) {
               if(this.gameData.actors[0].action != 0) {
                  ;
               } else {
                  if(this.cameraMode == 0) {
                     this.cameraMode = 1;
                  }

                  if(this.cameraMode == 1) {
                     this.tileMap.handleCameraKey(k);
                  }
               }
            } else if(k == keySoftRight) {
               if(this.gameData.hintEnabled && this.gameData.actors[0].action == 0) {
                  if(this.cameraMode == 0) {
                     this.tileMap.handleCameraKey(k);
                     this.cameraMode = 2;
                  } else if(this.cameraMode == 2) {
                     this.tileMap.handleCameraKey(k);
                     this.cameraMode = 3;
                  }
               }
            } else if(k != KEY_NUM2 && k != KEY_NUM4 && k != KEY_NUM6 && k != KEY_NUM8 && k != KEY_NUM5) {
               // '*' opens the extra options screen (subState 12) only with hasExtraOptions set,
               // starting its stage choice at the current stage.
               if(k == KEY_STAR) {
                  if(this.hasExtraOptions) {
                     this.selection = this.gameData.stage;
                     this.subState = 12;
                  }
               }
            } else {
               // Number keys 2, 4, 5, 6 and 8 leave camera look and go to the actor; while
               // cameraMode is 2 or 3 they reach neither.
               if(this.cameraMode == 1) {
                  this.cameraMode = 0;
               }

               if(this.cameraMode == 0) {
                  this.gameData.handleKey(this.gameData.actors[0], k);
               }
            }
         } else if(this.gameData.actors[0].action != 0) {
            ;
         } else {
            if(this.cameraMode == 0 && this.tileMap.cameraFree) {
               this.cameraMode = 1;
            }

            if(this.cameraMode == 1) {
               this.tileMap.handleCameraKey(k);
            }
         }
         break;
      case 8:
         this.keyPauseMenu(k);
         break;
      case 9:
         // Cleared-result keys by stage range: career stages go to the rankings on fire;
         // challenges 15 to 18 replay on '1' or return to the challenge menu on '2'; picker stages
         // 19 to 57 unlock the next stage on either key and then open the picker on '1' or the
         // mode menu on '2'; stage 58 returns to the mode menu on fire.
         if(this.gameData.stage <= 13) {
            if(k == keySoftLeft || k == keyFire || k == KEY_NUM5) {
               this.state = 22;
            }
         } else if(this.gameData.stage >= 15 && this.gameData.stage <= 18) {
            if(k == KEY_NUM1) {
               this.state = 17;
            } else if(k == KEY_NUM2) {
               this.clearStageState();
               this.state = 7;
            }
         } else if(this.gameData.stage >= 19 && this.gameData.stage < 58) {
            if(k == KEY_NUM1 || k == KEY_NUM2) {
               // Store "c" is written only for a new maximum: clearing stage 19 with 19 unlocked
               // makes 20 unlocked and saves it, while replaying an earlier stage saves nothing.
               ++this.gameData.stage;
               if(this.gameData.stage > this.gameData.actors[0].unlockedStage) {
                  this.gameData.actors[0].unlockedStage = this.gameData.stage;
                  this.saveSlot(2);
               }

               if(k == KEY_NUM1) {
                  this.state = 34;
               } else if(k == KEY_NUM2) {
                  this.clearStageState();
                  this.state = 6;
               }
            }
         } else if(this.gameData.stage == 58 && (k == keySoftLeft || k == keyFire || k == KEY_NUM5)) {
            this.clearStageState();
            this.state = 6;
         }
         break;
      case 10:
         // Failure: '1' reloads the same stage with the score it started with; '2' leaves to the
         // menu that matches the stage range.
         if(k == KEY_NUM1) {
            this.state = 17;
            this.gameData.actors[0].score = this.gameData.actors[0].stageStartScore;
         } else if(k == KEY_NUM2) {
            this.clearStageState();
            if(this.gameData.stage <= 13) {
               this.state = 33;
            } else if(this.gameData.stage >= 15 && this.gameData.stage <= 18) {
               this.state = 7;
            } else {
               this.state = 6;
            }
         }
         break;
      case 11:
         this.keyQuitPrompt(k);
         break;
      case 12:
         // Extra options: 1, 2 and 7 toggle actor flags, 3 sets heat to 100, 4 and 6 move the
         // stage choice (never below 0), 5 loads that stage with score 0 through the loader, 0
         // resumes play and 8 jumps to the cleared result.
         if(this.hasExtraOptions) {
            if(k == KEY_NUM1) {
               this.gameData.actors[0].infiniteHealth = !this.gameData.actors[0].infiniteHealth;
            } else if(k == KEY_NUM2) {
               this.gameData.actors[0].infiniteStamina = !this.gameData.actors[0].infiniteStamina;
            } else if(k == KEY_NUM3) {
               this.gameData.actors[0].heat = 100;
            } else if(k == KEY_NUM7) {
               this.gameData.actors[0].noTimeLimit = !this.gameData.actors[0].noTimeLimit;
            } else if(k == KEY_NUM5) {
               this.gameData.stage = this.selection;
               this.gameData.actors[0].score = 0;
               this.state = 21;
            } else if(k == KEY_NUM4) {
               --this.selection;
               if(this.selection < 0) {
                  ++this.selection;
               }
            } else if(k == KEY_NUM6) {
               ++this.selection;
            } else if(k == KEY_NUM0) {
               this.subState = 6;
            } else if(k == KEY_NUM8) {
               this.inputEnabled = false;
               this.subState = 9;
            }
         }
      }

   }

   /**
    * '1' clears the stage and returns to the main menu; '2' goes back to the pause menu.
    */
   public final void keyQuitPrompt(int keyCode) {
      if(keyCode == KEY_NUM1) {
         this.clearStageState();
         this.state = 4;
      } else if(keyCode == KEY_NUM2) {
         this.subState = 8;
      }

   }

   /**
    * Up and down move selection without bounds, and updateGameplay wraps it over four rows every
    * frame. Confirming resumes the saved subState, opens settings or help with returnState 20 so
    * they come back to this stage, or opens the quit prompt.
    */
   public final void keyPauseMenu(int k) {
      if(k != keyUp && k != KEY_NUM2) {
         if(k == keyDown || k == KEY_NUM8) {
            ++this.selection;
            this.listDirty = true;
         }
      } else {
         --this.selection;
         this.listDirty = true;
      }

      if(k == keySoftLeft || k == keyFire || k == KEY_NUM5) {
         switch(this.selection) {
         case 0:
            this.subState = this.savedSubState;
            break;
         case 1:
            this.returnState = 20;
            this.state = 9;
            break;
         case 2:
            this.returnState = 20;
            this.state = 8;
            break;
         case 3:
            this.subState = 11;
         }
      }

   }

   /**
    * Runs the gameplay step chosen by subState. Several steps do one-time work on their first
    * frame (stateTimer 0), and the timed fade steps switch at stateTimer 3.
    */
   public final void updateGameplay() {
      switch(this.subState) {
      case 0:
         System.gc();
         // Rebuilds the map and puts the player at the centre of the start tile, 16 px per tile,
         // so column 2 gives x = 40; play then fades in through subState 5.
         this.tileMap.loadMap(this.tileMap.mapId, this.tileMap.mobSet, this.tileMap.eventSet, this.tileMap.startEvent, this.tileMap.useAltLayer);
         this.gameData.resetActor(this.gameData.actors[0], 0, 4, this.tileMap.startCol * 16 + 8, this.tileMap.startRow * 16 + 8, 64);
         this.tileMap.updateCamera();
         this.gameData.clearPopups();
         this.subState = 5;
         break;
      case 1:
         // Fade-out into the dialog: popups and music stop on the first frame and subState 3
         // begins at stateTimer 3.
         if(this.stateTimer == 0) {
            this.gameData.clearPopups();
            this.stopMusic();
         }

         if(this.stateTimer == 3) {
            this.subState = 3;
         }
         break;
      case 2:
         System.gc();
         // The same rebuild as subState 0 plus the stage's start events; this branch leaves
         // subState as it is and turns input on.
         this.tileMap.loadMap(this.tileMap.mapId, this.tileMap.mobSet, this.tileMap.eventSet, this.tileMap.startEvent, this.tileMap.useAltLayer);
         this.gameData.resetActor(this.gameData.actors[0], 0, 4, this.tileMap.startCol * 16 + 8, this.tileMap.startRow * 16 + 8, 64);
         this.tileMap.updateCamera();
         this.gameData.clearPopups();
         this.gameData.checkEvents(this.gameData.actors[0], true, true);
         this.inputEnabled = true;
         break;
      case 3:
         // scriptAdvance is raised by keyGameplay when another script value follows; the next line
         // is then read and wrapped into three-line pages. Values below 10 and the value 99 get a
         // box across the top of the screen, 6 + (glyph height + 7) * 3 px tall.
         if(this.scriptAdvance) {
            this.dirty = true;
            this.scriptAdvance = false;
            this.titleText = this.renderer.readLine(0);
            if(this.renderer.record[0][this.scriptIndex] < 10 || this.renderer.record[0][this.scriptIndex] == 99) {
               this.itemsPerPage = 3;
               this.menuItems = this.renderer.wrapLines(this.titleText, this.screenWidth - 12, (this.renderer.glyphHeights[0] + this.renderer.glyphHeights[0] / 2) * this.itemsPerPage, this.renderer.glyphWidths[0], this.renderer.glyphHeights[0], this.renderer.glyphHeights[0] / 2);
               this.itemCount = this.menuItems.length;
               if(this.renderer.record[0][this.scriptIndex] < 10) {
                  this.panelX = this.viewLeft;
                  this.panelY = this.viewTop;
                  this.panelWidth = this.screenWidth;
                  this.panelHeight = 6 + (this.renderer.glyphHeights[0] + 7) * this.itemsPerPage;
               } else {
                  this.panelX = this.viewLeft;
                  this.panelY = this.viewTop;
                  this.panelWidth = this.screenWidth;
                  this.panelHeight = 6 + (this.renderer.glyphHeights[0] + 7) * this.itemsPerPage;
               }
            }

            this.pageCount = this.renderer.getPageCount(this.itemsPerPage);
            this.cursor = 0;
         }
         break;
      case 4:
         // subStates 4 and 5 each end at stateTimer 3: 4 leads to 5, and 5 leads to live play.
         if(this.stateTimer == 3) {
            this.subState = 5;
         }
         break;
      case 5:
         if(this.stateTimer == 3) {
            this.subState = 6;
         }
         break;
      case 6:
         if(this.stateTimer > 5) {
            // From the sixth frame of live play the scene track is requested every frame;
            // queueMusic turns any track from 6 up into 7 and skips repeats, so it is stored once.
            this.queueMusic(6 + this.tileMap.sceneType, true);
         }

         this.gameData.update();
         this.tileMap.updateCamera(this.cameraMode);
         if(this.hasExtraOptions) {
            // The timer (tileMap.timeLeft) runs down one per tick in timed stages. With extra
            // options on, the "no time limit" flag stops it. It never goes below 0.
            if(!this.gameData.actors[0].noTimeLimit && this.gameData.timerEnabled) {
               --this.tileMap.timeLeft;
            }
         } else if(this.gameData.timerEnabled) {
            --this.tileMap.timeLeft;
         }

         if(this.tileMap.timeLeft <= 0) {
            this.tileMap.timeLeft = 0;
         }

         this.inputEnabled = true;
         break;
      case 7:
         // Fade-out to pendingSubState, such as the cleared result once the dialog ends.
         if(this.stateTimer == 0) {
            this.gameData.clearPopups();
            this.stopMusic();
         }

         if(this.stateTimer == 3) {
            this.subState = this.pendingSubState;
         }
         break;
      case 8:
         // First frame of the pause menu: four entries from text 6 in a centred panel 108 px wide.
         if(this.stateTimer == 0) {
            this.stopMusic();
            this.menuItems = this.loadTextArray(6);
            this.panelWidth = this.screenWidth / 11 * 9;
            this.panelHeight = this.renderer.glyphHeights[1] * 2 + 60;
            this.panelX = this.centerX - this.panelWidth / 2;
            this.panelY = this.centerY - this.panelHeight / 2;
            this.selection = 0;
            this.listDirty = true;
         }

         // Wraps the row each frame: -1 becomes 3 and 4 becomes 0.
         this.selection = (this.selection + 4) % 4;
         break;
      case 9:
         // Cleared result: the colorTable pairs are added as a palette before "result" loads and
         // reset afterwards, and texts 23 and 24 become the banner texts.
         if(this.stateTimer == 0) {
            this.renderer.initPalette(this.colorTable.length);

            for(this.loopIndex = 0; this.loopIndex < this.colorTable.length; ++this.loopIndex) {
               this.renderer.addPaletteEntry(this.colorTable[this.loopIndex][0], this.colorTable[this.loopIndex][1]);
            }

            this.resultImage = this.renderer.loadImage("result");
            this.renderer.resetPalette();
            this.subtitleText = this.loadText(23);
            this.titleText = this.loadText(24);
            this.stopMusic();
            this.storeMusic(1, false);
            this.listDirty = true;
         }
         break;
      case 10:
         // Failed result: the same banner image without the palette, with text 25 as its title.
         if(this.stateTimer == 0) {
            this.resultImage = this.renderer.loadImage("result");
            this.subtitleText = this.loadText(23);
            this.titleText = this.loadText(25);
            this.stopMusic();
            this.storeMusic(2, false);
            this.listDirty = true;
         }
         break;
      case 11:
         // Quit prompt: text 5 wrapped into a panel with text 26 as the answer line under it.
         if(this.stateTimer == 0) {
            this.titleText = this.loadText(5);
            this.panelWidth = this.screenWidth / 11 * 9;
            this.menuItems = this.renderer.wrapLines(this.titleText, this.panelWidth - this.renderer.glyphWidths[1] * 2, (this.renderer.glyphHeights[1] + this.renderer.glyphHeights[1] / 2) * 5, this.renderer.glyphWidths[1], this.renderer.glyphHeights[1], this.renderer.glyphHeights[1] / 2);
            this.itemCount = this.menuItems.length;
            this.panelHeight = 19 + (this.renderer.glyphHeights[1] + 5) * (this.itemCount + 1);
            this.panelX = this.centerX - this.panelWidth / 2;
            this.panelY = this.centerY - this.panelHeight / 2;
            this.subtitleText = this.loadText(26);
            this.listDirty = true;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Draws the scene for the current subState, skipping the frame in which subState just changed
    * so that step's setup runs first. Fade steps mix the map, the actors and barImage tiled over
    * the screen with frames filled with colour 0; dialog, pause and result steps draw once per
    * dirty flag.
    */
   public final void paintGameplay(Graphics g) {
      if(this.subState != this.prevSubState) {
         ;
      } else {
         switch(this.subState) {
         case 0:
            break;
         case 1:
            // After a first frame of colour 0, the scene is drawn with barImage tiled over it
            // until the dialog starts.
            if(this.stateTimer <= 0) {
               this.renderer.fillScreen(g, 0);
            } else {
               this.tileMap.drawMap(g, 0, this.stateTimer);
               this.gameData.render(g, 0, this.stateTimer);
               this.tileMap.drawMap(g, 1, this.stateTimer);
               this.tileBackground(g, this.barImage);
            }
            break;
         case 2:
         default:
            break;
         case 3:
            if(this.dirty) {
               this.tileMap.drawMap(g, 0, this.stateTimer);
               this.gameData.render(g, 0, this.stateTimer);
               this.tileMap.drawMap(g, 1, this.stateTimer);
               if(this.renderer.record[0][this.scriptIndex] < 10 || this.renderer.record[0][this.scriptIndex] == 99) {
                  if(this.renderer.record[0][this.scriptIndex] < 10) {
                     this.drawPanel(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
                  } else {
                     this.fillBlackBox(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
                  }

                  // Same last-page rule as paintListPanel with cursor as the page: 5 lines at 3
                  // per page give pages of 3 and 2.
                  for(this.loopIndex = 0; this.loopIndex < (this.cursor != this.pageCount - 1?this.itemsPerPage:(this.itemCount % this.itemsPerPage == 0?this.itemsPerPage:this.itemCount % this.itemsPerPage)); ++this.loopIndex) {
                     this.renderer.drawText(g, this.menuItems[this.cursor * this.itemsPerPage + this.loopIndex], this.panelX + 6, this.panelY + 6 + this.loopIndex * (this.renderer.glyphHeights[0] + 7), 20, 0);
                  }
               }

               this.drawLabel(g, 2, keySoftRight, 1);
               this.drawLabel(g, 0, keySoftLeft, 1);
               this.dirty = false;
            }
            break;
         case 4:
            // Frames 0 and 1 still show the scene under barImage; later frames are colour 0.
            if(this.stateTimer <= 1) {
               this.tileMap.drawMap(g, 0, this.stateTimer);
               this.gameData.render(g, 0, this.stateTimer);
               this.tileMap.drawMap(g, 1, this.stateTimer);
               this.tileBackground(g, this.barImage);
            } else {
               this.renderer.fillScreen(g, 0);
            }
            break;
         case 5:
            if(this.stateTimer <= 0) {
               this.renderer.fillScreen(g, 0);
            } else {
               this.tileMap.drawMap(g, 0, this.stateTimer);
               this.gameData.render(g, 0, this.stateTimer);
               this.tileMap.drawMap(g, 1, this.stateTimer);
               this.gameData.render(g, 1, this.stateTimer);
               this.tileBackground(g, this.barImage);
            }
            break;
         case 6:
            this.tileMap.drawMap(g, 0, this.stateTimer);
            this.gameData.render(g, 0, this.stateTimer);
            this.tileMap.drawMap(g, 1, this.stateTimer);
            this.gameData.render(g, 1, this.stateTimer);
            break;
         case 7:
            if(this.stateTimer <= 1) {
               this.tileMap.drawMap(g, 0, this.stateTimer);
               this.gameData.render(g, 0, this.stateTimer);
               this.tileMap.drawMap(g, 1, this.stateTimer);
               this.gameData.render(g, 1, this.stateTimer);
               this.tileBackground(g, this.barImage);
            } else {
               this.renderer.fillScreen(g, 0);
            }
            break;
         case 8:
            if(this.listDirty) {
               this.tileMap.drawMap(g, 0, this.stateTimer);
               this.tileMap.drawMap(g, 1, this.stateTimer);
               this.tileBackground(g, this.barImage);
               this.drawLabel(g, 4, keySoftLeft, 1);
               this.drawPanel(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
               // Highlight for the pause row, 15 px per row starting one glyph height below the
               // panel top.
               this.fillBar(g, 20721, this.panelX + 4, this.panelY + this.renderer.glyphHeights[1] + this.selection * 15, this.panelWidth - 8);

               for(this.loopIndex = 0; this.loopIndex < 4; ++this.loopIndex) {
                  this.renderer.drawText(g, this.menuItems[this.loopIndex], this.centerX, this.panelY + this.renderer.glyphHeights[1] + 7 + this.loopIndex * 15, 3, 1);
               }

               this.listDirty = false;
            }

            // Input is turned on only here, after the menu has been drawn.
            this.inputEnabled = true;
            break;
         case 9:
            if(this.listDirty) {
               this.tileMap.drawMap(g, 0, this.stateTimer);
               this.tileMap.drawMap(g, 1, this.stateTimer);
               this.tileBackground(g, this.barImage);
               int titleOffset = 8 + this.renderer.glyphHeights[1] * 2;
               // Panel geometry: viewWidth / 8 = 16, so the panel starts at x 16 and is 96 px wide
               // and 74 px tall.
               this.panelX = this.viewLeft + this.viewWidth / 8;
               this.panelY = this.viewTop + 0 + titleOffset - 4;
               this.panelWidth = this.viewWidth / 8 * 6;
               if(this.gameData.stage <= 13) {
                  this.panelHeight = 74;
               } else if(this.gameData.stage >= 15 && this.gameData.stage < 58) {
                  this.panelHeight = 74;
               } else if(this.gameData.stage == 58) {
                  this.panelHeight = 74;
               }

               // With language 3, the result panel is drawn 10 px wider on each side.
               if(this.language == 3) {
                  this.drawPanel(g, this.panelX - 10, this.panelY, this.panelWidth + 20, this.panelHeight);
               } else {
                  this.drawPanel(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
               }

               // Career result: time left and a fixed "200" in the digit strip, four 1-px
               // separator lines, then the final score below.
               if(this.gameData.stage <= 13) {
                  this.renderer.drawText(g, this.loadText(30), this.panelX + this.renderer.glyphWidths[1], this.panelY + 31, 36, 1);
                  this.drawDigits(g, "" + this.tileMap.timeLeft, this.panelX + this.panelWidth - this.renderer.glyphWidths[1], this.panelY + 31, 40, this.gameData.images[15]);
                  this.renderer.drawText(g, this.loadText(31), this.panelX + this.renderer.glyphWidths[1], this.panelY + 31 + 12, 36, 1);
                  this.drawDigits(g, "200", this.panelX + this.panelWidth - this.renderer.glyphWidths[1], this.panelY + 31 + 12, 40, this.gameData.images[15]);
                  this.renderer.fillRectColor(g, this.panelX + 4, this.panelY + 31 + 12, this.panelWidth - 8, 1, 9474192);
                  this.renderer.fillRectColor(g, this.panelX + 4, this.panelY + 31 + 12 + 1, this.panelWidth - 8, 1, 7631988);
                  this.renderer.fillRectColor(g, this.panelX + 4, this.panelY + 31 + 12 + 2, this.panelWidth - 8, 1, 3750201);
                  this.renderer.fillRectColor(g, this.panelX + 4, this.panelY + 31 + 12 + 3, this.panelWidth - 8, 1, 4276545);
                  this.renderer.drawText(g, this.loadText(32), this.panelX + this.renderer.glyphWidths[1], this.panelY + 31 + 12 + 5 + 10, 36, 1);
                  this.drawDigits(g, "" + this.gameData.finalScore(this.gameData.actors[0]), this.panelX + this.panelWidth - this.renderer.glyphWidths[1], this.panelY + 31 + 12 + 5 + 10 + 11, 40, this.gameData.images[15]);
               } else if(this.gameData.stage >= 15 && this.gameData.stage < 19) {
                  this.renderer.drawText(g, this.loadText(33), this.centerX, this.panelY + 34, 33, 1);
                  this.renderer.drawText(g, this.loadText(26), this.centerX, this.panelY + 34 + 24, 33, 1);
               } else if(this.gameData.stage >= 19 && this.gameData.stage < 58) {
                  this.renderer.drawText(g, concatBytes(this.loadText(0), "?", true), this.centerX, this.panelY + 34, 33, 1);
                  this.renderer.drawText(g, this.loadText(26), this.centerX, this.panelY + 34 + 24, 33, 1);
               } else if(this.gameData.stage == 58) {
                  this.renderer.drawText(g, this.loadText(41), this.centerX, this.panelY + 34, 33, 1);
                  this.renderer.drawText(g, this.loadText(23), this.centerX, this.panelY + 34 + 12, 33, 1);
                  this.renderer.drawText(g, this.loadText(42), this.centerX, this.panelY + 34 + 12 + 12, 33, 1);
               }

               // Banner strip and box, then subtitleText left of the box and titleText 1.5 glyph
               // widths in from the right edge, below the result image.
               this.drawResultBanner(g, this.viewLeft, 0, this.titleText, false);
               if(this.language == 3) {
                  this.renderer.drawText(g, this.subtitleText, this.viewRight + 8 - (this.renderer.glyphWidths[1] + this.renderer.glyphWidths[1] / 2 + this.titleText.length * this.renderer.glyphWidths[1] + this.renderer.glyphWidths[1]) + this.renderer.glyphWidths[1] * 2 - this.renderer.glyphWidths[1] / 2, this.viewTop + 0 + 4 + this.renderer.glyphHeights[1] / 2, 24, 1);
               } else {
                  this.renderer.drawText(g, this.subtitleText, this.viewRight - (this.renderer.glyphWidths[1] + this.renderer.glyphWidths[1] / 2 + this.titleText.length * this.renderer.glyphWidths[1] + this.renderer.glyphWidths[1]) + this.renderer.glyphWidths[1] * 2 - this.renderer.glyphWidths[1] / 2, this.viewTop + 0 + 4 + this.renderer.glyphHeights[1] / 2, 24, 1);
               }

               this.renderer.drawText(g, this.titleText, this.viewRight - (this.renderer.glyphWidths[1] + this.renderer.glyphWidths[1] / 2), this.viewTop + 0 + this.resultImage.getHeight() + this.renderer.glyphHeights[1] / 2, 24, 1);
               if(this.gameData.stage <= 13 || this.gameData.stage == 58) {
                  this.drawLabel(g, 4, keySoftLeft, 1);
               }

               // Input turns on only once the result is on screen, so no key acts on it earlier.
               this.inputEnabled = true;
               this.listDirty = false;
            }
            break;
         case 10:
            if(this.listDirty) {
               this.tileMap.drawMap(g, 0, this.stateTimer);
               this.tileMap.drawMap(g, 1, this.stateTimer);
               this.tileBackground(g, this.barImage);
               int titleOffset = 8 + this.renderer.glyphHeights[1] * 2;
               this.panelX = this.viewLeft + this.viewWidth / 8;
               this.panelY = this.viewTop + 0 + titleOffset - 4;
               this.panelWidth = this.viewWidth / 8 * 6;
               this.panelHeight = 74;
               if(this.language == 3) {
                  this.drawPanel(g, this.panelX - 10, this.panelY, this.panelWidth + 20, this.panelHeight);
               } else {
                  this.drawPanel(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
               }

               this.renderer.drawText(g, this.loadText(33), this.centerX, this.panelY + 34, 33, 1);
               this.renderer.drawText(g, this.loadText(26), this.centerX, this.panelY + 34 + 24, 33, 1);
               this.drawResultBanner(g, this.viewLeft, 0, this.titleText, true);
               // With language 2 the failure texts move 35 and 8 px right; drawResultBanner also
               // leaves out its image in that case.
               if(this.language == 2) {
                  this.renderer.drawText(g, this.subtitleText, this.viewRight + 35 - (this.renderer.glyphWidths[1] + this.renderer.glyphWidths[1] / 2 + this.titleText.length * this.renderer.glyphWidths[1] + this.renderer.glyphWidths[1]) + this.renderer.glyphWidths[1] * 2 - this.renderer.glyphWidths[1] / 2, this.viewTop + 0 + 4 + this.renderer.glyphHeights[1] / 2, 24, 1);
                  this.renderer.drawText(g, this.titleText, this.viewRight + 8 - (this.renderer.glyphWidths[1] + this.renderer.glyphWidths[1] / 2), this.viewTop + 0 + this.resultImage.getHeight() + this.renderer.glyphHeights[1] / 2, 24, 1);
               } else {
                  this.renderer.drawText(g, this.subtitleText, this.viewRight - (this.renderer.glyphWidths[1] + this.renderer.glyphWidths[1] / 2 + this.titleText.length * this.renderer.glyphWidths[1] + this.renderer.glyphWidths[1]) + this.renderer.glyphWidths[1] * 2 - this.renderer.glyphWidths[1] / 2, this.viewTop + 0 + 4 + this.renderer.glyphHeights[1] / 2, 24, 1);
                  this.renderer.drawText(g, this.titleText, this.viewRight - (this.renderer.glyphWidths[1] + this.renderer.glyphWidths[1] / 2), this.viewTop + 0 + this.resultImage.getHeight() + this.renderer.glyphHeights[1] / 2, 24, 1);
               }

               this.inputEnabled = true;
               this.listDirty = false;
            }
            break;
         case 11:
            if(this.listDirty) {
               this.tileMap.drawMap(g, 0, this.stateTimer);
               this.tileMap.drawMap(g, 1, this.stateTimer);
               this.tileBackground(g, this.barImage);
               this.drawPanel(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
               this.textY = this.panelY + this.renderer.glyphHeights[1];

               for(this.loopIndex = 0; this.loopIndex < this.itemCount; ++this.loopIndex) {
                  this.renderer.drawText(g, this.menuItems[this.loopIndex], this.centerX, this.textY, 17, 1);
                  this.textY += this.renderer.glyphHeights[1] + this.renderer.glyphHeights[1] / 2;
               }

               this.renderer.drawText(g, this.subtitleText, this.centerX, this.textY, 17, 1);
               this.listDirty = false;
            }
            break;
         case 12:
            // Plain-text screen listing the keys that keyGameplay handles in subState 12, with the
            // chosen stage shown 1-based.
            if(this.hasExtraOptions) {
               this.renderer.fillScreen(g, 0);
               this.textY = this.viewTop + 1;
               this.renderer.drawText(g, "8. anyway, clear stage".getBytes(), this.viewLeft, this.textY, 20, 0);
               this.textY += this.renderer.glyphHeights[1];
               this.renderer.drawText(g, ("1.No Damage Mode = " + (this.gameData.actors[0].infiniteHealth?"ON":"OFF")).getBytes(), this.viewLeft, this.textY, 20, 0);
               this.textY += this.renderer.glyphHeights[0];
               this.renderer.drawText(g, ("2.No Stamina Mode = " + (this.gameData.actors[0].infiniteStamina?"ON":"OFF")).getBytes(), this.viewLeft, this.textY, 20, 0);
               this.textY += this.renderer.glyphHeights[0];
               this.renderer.drawText(g, ("3.Skill Point Full = " + (this.gameData.actors[0].heat == 100?"OK, is Full":"not yet")).getBytes(), this.viewLeft, this.textY, 20, 0);
               this.textY += this.renderer.glyphHeights[0];
               this.renderer.drawText(g, ("7.Time Limit = " + (this.gameData.actors[0].noTimeLimit?"No Time Limit":"Time Limit")).getBytes(), this.viewLeft, this.textY, 20, 0);
               this.textY += this.renderer.glyphHeights[0];
               this.renderer.drawText(g, "0 : return current game".getBytes(), this.viewLeft, this.textY, 20, 0);
               this.textY += this.renderer.glyphHeights[0];
               this.renderer.drawText(g, "4,6: Select stage".getBytes(), this.viewLeft, this.textY, 20, 0);
               this.textY += this.renderer.glyphHeights[0];
               this.renderer.drawText(g, ("stage [ " + (this.selection + 1) + " ]").getBytes(), this.centerX, this.textY, 17, 0);
               this.textY += this.renderer.glyphHeights[0];
               this.renderer.drawText(g, "5 : restart stage".getBytes(), this.viewLeft, this.textY, 20, 0);
            }
         }

      }
   }

   /**
    * Fire, soft left or '5' advance the phase; soft right stores the phase in resumePhase and
    * jumps to 99.
    */
   public final void keyTransition(int keyCode) {
      if(keyCode != keySoftLeft && keyCode != keyFire && keyCode != KEY_NUM5) {
         if(keyCode == keySoftRight) {
            this.inputEnabled = false;
            this.resumePhase = this.phase;
            this.phase = 99;
         }
      } else {
         this.inputEnabled = false;
         ++this.phase;
      }

   }

   /**
    * Maps a number key to a 0-based choice: with min KEY_NUM1, '1' gives 0 and '2' gives 1.
    */
   public final void selectDigit(int keyCode, int min, int max) {
      if(keyCode >= min && keyCode <= max) {
         this.inputEnabled = false;
         this.selection = keyCode - KEY_NUM1;
         ++this.phase;
      }

   }

   /**
    * Up and down move cursor without bounds and mark the screen dirty; soft right and the confirm
    * keys then act as in keyTransition.
    */
   public final void keyConfirm(int key) {
      if(key != keyUp && key != KEY_NUM2) {
         if(key == keyDown || key == KEY_NUM8) {
            ++this.cursor;
            this.dirty = true;
         }
      } else {
         --this.cursor;
         this.dirty = true;
      }

      if(key == keySoftRight) {
         this.inputEnabled = false;
         this.resumePhase = this.phase;
         this.phase = 99;
      } else if(key == keySoftLeft || key == keyFire || key == KEY_NUM5) {
         this.inputEnabled = false;
         ++this.phase;
      }

   }

   /**
    * Left and right change selection without bounds; updateStagePicker wraps it.
    */
   public final void keyStagePicker(int key) {
      if(key != keyLeft && key != KEY_NUM4) {
         if(key != keyRight && key != KEY_NUM6) {
            if(key == keySoftRight) {
               this.inputEnabled = false;
               this.resumePhase = this.phase;
               this.phase = 99;
            } else if(key == keySoftLeft || key == KEY_NUM5 || key == keyFire) {
               this.inputEnabled = false;
               ++this.phase;
            }
         } else {
            ++this.selection;
            this.textDirty = true;
         }
      } else {
         --this.selection;
         this.textDirty = true;
      }

   }

   /**
    * Loads 13 logo pieces from the "logo" pack: packed images 0 to 7, then 11, 9, 9, 8 and 10, so
    * pieces 9 and 10 share packed image 9. Every piece starts at -30, -30 until setLogoPosition
    * places it.
    */
   public final void loadLogo() {
      this.loadImages("logo");
      this.logoImages = new Image[13];

      for(int i = 0; i < 8; ++i) {
         this.logoImages[i] = this.renderer.loadPackedImage(i);
      }

      this.logoImages[8] = this.renderer.loadPackedImage(11);
      this.logoImages[9] = this.renderer.loadPackedImage(9);
      this.logoImages[10] = this.renderer.loadPackedImage(9);
      this.logoImages[11] = this.renderer.loadPackedImage(8);
      this.logoImages[12] = this.renderer.loadPackedImage(10);
      this.renderer.clearPack();
      this.iconX = new int[13];
      this.iconY = new int[13];

      for(this.loopIndex = 0; this.loopIndex < 13; ++this.loopIndex) {
         this.iconY[this.loopIndex] = -30;
         this.iconX[this.loopIndex] = -30;
      }

   }

   /**
    * Drops the logo arrays after the splash so their memory can be reclaimed.
    */
   public final void unloadLogo() {
      this.logoImages = null;
      this.iconX = null;
      this.iconY = null;
   }

   /**
    * Places logo pieces by splash tick. A piece keeps its last position on ticks that do not
    * mention it. Ticks 22 and 23 place every piece, the second 2 px right of the first.
    */
   public final void setLogoPosition(int step) {
      switch(step) {
      case 2:
         this.iconX[0] = this.centerX - 4;
         this.iconY[0] = this.centerY - 11;
         break;
      case 3:
         this.iconX[1] = this.centerX - 13;
         this.iconY[1] = this.centerY - 5;
         break;
      case 4:
         this.iconX[2] = this.centerX - 21;
         this.iconY[2] = this.centerY + 3;
         break;
      case 5:
         this.iconX[3] = this.centerX - 30;
         this.iconY[3] = this.centerY + 11;
         break;
      case 6:
      case 7:
         break;
      case 8:
         this.iconX[4] = this.centerX - 15;
         this.iconY[4] = this.centerY - 12;
         break;
      case 9:
         this.iconX[5] = this.centerX - 14;
         this.iconY[5] = this.centerY - 7;
         break;
      case 10:
         this.iconX[6] = this.centerX - 11;
         this.iconY[6] = this.centerY - 2;
         break;
      case 11:
         this.iconX[7] = this.centerX - 4;
         this.iconY[7] = this.centerY + 4;
         break;
      case 12:
         // Pieces 8 to 11 slide in over several ticks, each tick moving them nearer their resting
         // row at centerY - 6.
         this.iconX[8] = this.centerX - 57;
         this.iconY[8] = this.centerY + 69;
         break;
      case 13:
         this.iconX[8] = this.centerX - 50;
         this.iconY[8] = this.centerY + 41;
         this.iconX[9] = this.centerX - 6;
         this.iconY[9] = this.centerY - 72;
         break;
      case 14:
         this.iconX[8] = this.centerX - 44;
         this.iconY[8] = this.centerY + 17;
         this.iconX[9] = this.centerX - 12;
         this.iconY[9] = this.centerY - 43;
         this.iconX[10] = this.centerX - 18;
         this.iconY[10] = this.centerY + 69;
         break;
      case 15:
         this.iconX[8] = this.centerX - 38;
         this.iconY[8] = this.centerY - 6;
         this.iconX[9] = this.centerX - 18;
         this.iconY[9] = this.centerY - 19;
         this.iconX[10] = this.centerX - 11;
         this.iconY[10] = this.centerY + 41;
         this.iconX[11] = this.centerX + 26;
         this.iconY[11] = this.centerY - 90;
         break;
      case 16:
         this.iconX[8] = this.centerX - 38;
         this.iconY[8] = this.centerY - 6;
         this.iconX[9] = this.centerX - 24;
         this.iconY[9] = this.centerY - 6;
         this.iconX[10] = this.centerX - 5;
         this.iconY[10] = this.centerY + 17;
         this.iconX[11] = this.centerX + 20;
         this.iconY[11] = this.centerY - 54;
         break;
      case 17:
         this.iconX[9] = this.centerX - 24;
         this.iconY[9] = this.centerY - 6;
         this.iconX[10] = this.centerX + 1;
         this.iconY[10] = this.centerY - 6;
         this.iconX[11] = this.centerX + 14;
         this.iconY[11] = this.centerY - 30;
         break;
      case 18:
         this.iconX[10] = this.centerX + 1;
         this.iconY[10] = this.centerY - 6;
         this.iconX[11] = this.centerX + 12;
         this.iconY[11] = this.centerY - 6;
         break;
      case 19:
         this.iconX[11] = this.centerX + 8;
         this.iconY[11] = this.centerY - 6;
         break;
      case 20:
         this.iconX[12] = this.centerX + 55;
         this.iconY[12] = this.centerY - 6;
         break;
      case 21:
         this.iconX[12] = this.centerX + 29;
         break;
      case 22:
         this.iconX[0] = this.centerX - 7;
         this.iconX[1] = this.centerX - 16;
         this.iconX[2] = this.centerX - 24;
         this.iconX[3] = this.centerX - 33;
         this.iconX[4] = this.centerX - 18;
         this.iconX[5] = this.centerX - 17;
         this.iconX[6] = this.centerX - 14;
         this.iconX[7] = this.centerX - 7;
         this.iconX[8] = this.centerX - 41;
         this.iconX[9] = this.centerX - 27;
         this.iconX[10] = this.centerX - 2;
         this.iconX[11] = this.centerX + 5;
         this.iconX[12] = this.centerX + 18;
         break;
      case 23:
         this.iconX[0] = this.centerX - 5;
         this.iconX[1] = this.centerX - 14;
         this.iconX[2] = this.centerX - 22;
         this.iconX[3] = this.centerX - 31;
         this.iconX[4] = this.centerX - 16;
         this.iconX[5] = this.centerX - 15;
         this.iconX[6] = this.centerX - 12;
         this.iconX[7] = this.centerX - 5;
         this.iconX[8] = this.centerX - 39;
         this.iconX[9] = this.centerX - 25;
         this.iconX[10] = this.centerX;
         this.iconX[11] = this.centerX + 7;
         this.iconX[12] = this.centerX + 20;
      }

   }

   /**
    * Fills the screen with one colour and draws all 13 pieces at their current positions.
    */
   public final void paintLogo(Graphics g) {
      this.renderer.fillScreen(g, 16777215);

      for(this.loopIndex = 0; this.loopIndex < 13; ++this.loopIndex) {
         this.renderer.drawImage(g, this.logoImages[this.loopIndex], this.iconX[this.loopIndex], this.iconY[this.loopIndex], 20);
      }

   }

   /**
    * A 15-px band, the row height used by the language and pause menus.
    */
   public final void fillBar(Graphics g, int color, int left, int top, int width) {
      this.renderer.fillRectColor(g, left, top, width, 15, color);
   }

   /**
    * Picks cells from sprite strips. Music uses 15 px cells indexed by musicOn. The sound level
    * uses 21 px cells at 0, 21 and 42 for levels 1 to 3. Language cells start at 63, so language 2
    * uses x = 63 + 42 = 105.
    */
   public final void drawOptionsBox(Graphics g, int top) {
      this.renderer.drawRegion(g, this.optionIcons[0], this.centerX, top + 10 + 7, 3, this.musicOn * 15, 0, 15, 15, 0);
      this.renderer.drawRegion(g, this.optionIcons[1], this.centerX, top + 10 + 27 + 7, 3, this.sfxVolume == 1?0:(this.sfxVolume == 2?21:42), 0, 21, 11, 0);
      this.renderer.drawRegion(g, this.optionIcons[1], this.centerX, top + 10 + 27 + 27 + 7, 3, 63 + this.language * 21, 0, 21, 11, 0);
      this.drawOptionArrows(g, top);
   }

   /**
    * For each of the three settings rows, the 7-px left and right halves of optionIcons[2] go two
    * glyph widths either side of the centre, at the 27-px row pitch.
    */
   public final void drawOptionArrows(Graphics g, int top) {
      for(int i = 0; i < 3; ++i) {
         this.renderer.drawRegion(g, this.optionIcons[2], this.centerX - this.renderer.glyphWidths[1] * 2, top + 10 + 27 * i + 7, 10, 0, 0, 7, 11, 0);
         this.renderer.drawRegion(g, this.optionIcons[2], this.centerX + this.renderer.glyphWidths[1] * 2, top + 10 + 27 * i + 7, 6, 7, 0, 7, 11, 0);
      }

   }

   /**
    * Row labels 1 to 3 of menuItems, 27 px apart; entry 0 is the title.
    */
   public final void drawMenuItems(Graphics g, int top) {
      this.renderer.drawText(g, this.menuItems[1], this.centerX, top, 17, 0);
      this.renderer.drawText(g, this.menuItems[2], this.centerX, top + 27, 17, 0);
      this.renderer.drawText(g, this.menuItems[3], this.centerX, top + 54, 17, 0);
   }

   /**
    * Alternates two colours line by line: height / 2 lines of colorTop on even rows and as many of
    * colorBottom on odd rows, so height 10 gives rows 0, 2, 4, 6, 8 and 1, 3, 5, 7, 9, and an odd
    * height leaves its last row unpainted. It uses the shared loopIndex.
    */
   public final void drawStripe(Graphics g, int left, int top, int width, int height, int colorTop, int colorBottom) {
      g.setColor(colorTop);

      for(this.loopIndex = 0; this.loopIndex < height / 2; ++this.loopIndex) {
         g.drawLine(left, top + this.loopIndex * 2, left + width, top + this.loopIndex * 2);
      }

      g.setColor(colorBottom);

      for(this.loopIndex = 0; this.loopIndex < height / 2; ++this.loopIndex) {
         g.drawLine(left, top + 1 + this.loopIndex * 2, left + width, top + 1 + this.loopIndex * 2);
      }

   }

   /**
    * Framed panel: a striped interior inset 4 px, a 4-px border along each side that stops 5 px
    * short of the corners, two 1-px inner lines in two colours along each side, and cornerImage in
    * each corner, flipped with argument 1, 2 or 3 for the other three.
    */
   public final void drawPanel(Graphics g, int left, int top, int width, int height) {
      this.drawStripe(g, left + 4, top + 4, width - 4, height - 6, 3223857, 4868682);
      g.setColor(5329233);
      g.fillRect(left + 5, top, width - 10, 4);
      g.fillRect(left, top + 5, 4, height - 10);
      g.fillRect(left + width - 4, top + 5, 4, height - 10);
      g.fillRect(left + 5, top + height - 4, width - 10, 4);

      for(int i = 0; i < 2; ++i) {
         if(i == 0) {
            g.setColor(9474192);
         } else {
            g.setColor(7631988);
         }

         g.drawLine(left + 5, top + 1 + i, left + width - 5 - 1, top + 1 + i);
         g.drawLine(left + 1 + i, top + 5, left + 1 + i, top + height - 5 - 1);
         g.drawLine(left + width - 2 - i, top + 5, left + width - 2 - i, top + height - 5 - 1);
         g.drawLine(left + 5, top + height - 2 - i, left + width - 5 - 1, top + height - 2 - i);
      }

      this.renderer.drawImage(g, this.cornerImage, left, top, 20);
      this.renderer.drawImageFlipped(g, this.cornerImage, left + width, top, 24, 1);
      this.renderer.drawImageFlipped(g, this.cornerImage, left, top + height, 36, 2);
      this.renderer.drawImageFlipped(g, this.cornerImage, left + width, top + height, 40, 3);
   }

   /**
    * Fills the rectangle with colour 0.
    */
   public final void fillBlackBox(Graphics g, int left, int top, int width, int height) {
      this.renderer.fillRectColor(g, left, top, width, height, 0);
   }

   /**
    * Overlap test for boxes given as {left, top, right, bottom}: it compares the distance between
    * centres with the sum of half sizes on each axis, so touching edges count. For {0,0,10,10} and
    * {10,0,20,10}, half widths are 5 and centres 5 and 15, so dx = 10 <= 10 and the result is
    * true. Subtraction binds tighter than >>, so each size is halved, rounding down.
    */
   public static final boolean intersects(int[] a, int[] b) {
      int aw = a[2] - a[0] >> 1;
      int ah = a[3] - a[1] >> 1;
      int bw = b[2] - b[0] >> 1;
      int bh = b[3] - b[1] >> 1;
      int centerX1 = a[0] + aw;
      int centerY1 = a[1] + ah;
      int centerX2 = b[0] + bw;
      int centerY2 = b[1] + bh;
      int dx = abs(centerX2 - centerX1);
      int dy = abs(centerY2 - centerY1);
      return dx <= aw + bw && dy <= ah + bh;
   }

   /**
    * Joins a byte array with a string's bytes in the platform default encoding; prefixFirst puts
    * the array first, otherwise the string. For "Stage" and " 3" with prefixFirst true the result
    * is "Stage 3".
    */
   public static final byte[] concatBytes(byte[] prefix, String suffix, boolean prefixFirst) {
      byte[] suffixBytes = suffix.getBytes();
      byte[] result = new byte[prefix.length + suffixBytes.length];
      if(prefixFirst) {
         System.arraycopy(prefix, 0, result, 0, prefix.length);
         System.arraycopy(suffixBytes, 0, result, prefix.length, suffixBytes.length);
      } else {
         System.arraycopy(suffixBytes, 0, result, 0, suffixBytes.length);
         System.arraycopy(prefix, 0, result, suffixBytes.length, prefix.length);
      }

      return result;
   }

   /**
    * Draws text labelId at the bottom: side equal to the soft-left key code gives the left corner,
    * soft right the right corner, anything else the centre. flag 0 uses style 0 placed 1 px
    * higher; any other flag is also the glyph-width index and style.
    */
   public final void drawLabel(Graphics g, int labelId, int side, int flag) {
      byte[] text = this.loadText(labelId);
      if(flag == 0) {
         if(side == keySoftLeft) {
            this.renderer.drawText(g, text, this.viewLeft + 1, this.viewBottom - 2, 36, 0);
         } else if(side == keySoftRight) {
            this.renderer.drawText(g, text, this.viewRight - 2, this.viewBottom - 2, 40, 0);
         } else {
            this.renderer.drawText(g, text, this.centerX, this.viewBottom - 2, 33, 0);
         }
      } else if(side == keySoftLeft) {
         this.renderer.drawText(g, text, this.viewLeft - 2 + this.renderer.glyphWidths[flag] / 2, this.viewBottom - 1, 36, 1);
      } else if(side == keySoftRight) {
         this.renderer.drawText(g, text, this.viewRight + 2 - this.renderer.glyphWidths[flag] / 2, this.viewBottom - 1, 40, 1);
      } else {
         this.renderer.drawText(g, text, this.centerX, this.viewBottom - 1, 33, 1);
      }

   }

   public final void loadLanguage(int language) {
      // Replacing the chunk changes what every later loadText returns, so text a screen already
      // holds stays as it was until reloaded.
      this.renderer.loadChunk("Data40/lang_" + language + ".txt", 1);
   }

   // draws characters '/'..'<' from a strip image split into 12 equal cells
   public final void drawDigits(Graphics g, String text, int x, int y, int anchor, Image font) {
      // A null string draws nothing.
      if(text == null) {
         return;
      }

      int length = text.length();
      int cellWidth = font.getWidth() / 12;
      int height = font.getHeight();
      // Anchor bits follow the MIDP Graphics constants: 32 (BOTTOM) and 2 (VCENTER) move y up by
      // the full or half height, 1 (HCENTER) and 8 (RIGHT) move x left by half or all of the
      // string width; otherwise the point is the top-left.
      if((anchor & 0x20) == 32) {
         y -= height;
      } else if((anchor & 2) == 2) {
         y -= height / 2;
      }

      if((anchor & 1) == 1) {
         x -= cellWidth * length / 2;
      } else if((anchor & 8) == 8) {
         x -= cellWidth * length;
      }

      for(int i = 0; i < length; ++i) {
         char c = text.charAt(i);
         int cell = -1;
         // Character c maps to cell c - 47, so '0' is cell 1 and '9' cell 10; other characters
         // leave an empty cell. For "200" the cells are 3, 1 and 1.
         if(c >= '/' && c <= '<') {
            cell = c - 47;
         }

         if(cell >= 0) {
            // The clip opens a one-cell window, and the strip is drawn shifted left by cell *
            // cellWidth so only that cell falls inside it.
            g.setClip(x + cellWidth * i, y, cellWidth, height);
            this.renderer.drawImage(g, font, x + cellWidth * i - cell * cellWidth, y, 20);
         }
      }

      this.renderer.resetClip(g);
   }

   /**
    * Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
    */
   public static final int abs(int value) {
      if(value < 0) {
         return -value;
      }

      return value;
   }

   /**
    * Title centred on screen with a 1-px bar under it, half the screen wide from a quarter across:
    * 66 px from x 33 on this 132-px screen. The filled width multiplies before dividing, so step
    * 11 of 22 fills 66 * 11 / 22 = 33 px.
    */
   public final void drawProgressBar(Graphics g, byte[] title, int current, int total) {
      this.renderer.fillScreen(g, 0);
      this.renderer.drawText(g, title, this.centerX, this.centerY, 33, 0);
      this.renderer.fillRectColor(g, this.viewLeft + this.screenWidth / 4, this.centerY + this.renderer.glyphHeights[0], this.screenWidth / 2, 1, 7536640);
      this.renderer.fillRectColor(g, this.viewLeft + this.screenWidth / 4, this.centerY + this.renderer.glyphHeights[0], this.screenWidth / 2 * current / total, 1, 16711680);
   }

   /**
    * Needs resultImage loaded, which only subStates 9 and 10 do. A failed banner uses the first colour
    * of each colorTable row. language 2 on the failure screen moves things 40 px and leaves out the
    * image.
    */
   public final void drawResultBanner(Graphics g, int left, int top, byte[] text, boolean failed) {
      int textWidth = text.length * this.renderer.glyphWidths[1];
      int boxHeight = 4 + this.renderer.glyphHeights[1] / 2 + this.renderer.glyphHeights[1] + this.renderer.glyphHeights[1] / 2 + 2 + 2;
      // The box on the right fits the text plus 2.5 glyph widths; the strip on the left spans the
      // rest of the view width plus the same 2.5 glyph widths of overlap, or 40 px more for
      // language 2 on the failure screen.
      int boxWidth = textWidth + this.renderer.glyphWidths[1] * 2 + this.renderer.glyphWidths[1] / 2;
      int stripWidth;
      if(this.language == 2 && this.subState == 10) {
         stripWidth = this.viewWidth + 40 - boxWidth + this.renderer.glyphWidths[1] * 2 + this.renderer.glyphWidths[1] / 2;
      } else {
         stripWidth = this.viewWidth - boxWidth + this.renderer.glyphWidths[1] * 2 + this.renderer.glyphWidths[1] / 2;
      }

      // The three colorTable rows give the outer, inner and fill colours of both the strip and the
      // box.
      g.setColor(this.colorTable[0][failed?0:1]);
      g.fillRect(left, top, stripWidth, 2);
      g.fillRect(left, top + boxHeight - 2, stripWidth, 2);
      g.fillRect(this.viewRight - boxWidth, top + this.resultImage.getHeight() - 2 - 2, boxWidth, 2);
      g.fillRect(this.viewRight - boxWidth, top + boxHeight - 2 - 2 + this.resultImage.getHeight() - 2, boxWidth, 2);
      g.setColor(this.colorTable[1][failed?0:1]);
      g.fillRect(left, top + 2, stripWidth, 2);
      g.fillRect(left, top + boxHeight - 2 - 2, stripWidth, 2);
      g.fillRect(this.viewRight - boxWidth, top + this.resultImage.getHeight() - 2, boxWidth, 2);
      g.fillRect(this.viewRight - boxWidth, top + boxHeight - 2 - 2 + this.resultImage.getHeight() - 2 - 2, boxWidth, 2);
      g.setColor(this.colorTable[2][failed?0:1]);
      g.fillRect(left, top + 4, stripWidth, boxHeight - 8);
      g.fillRect(this.viewRight - boxWidth, top + this.resultImage.getHeight(), boxWidth, boxHeight - 8);
      if(this.language != 2 || this.subState != 10) {
         this.renderer.drawImage(g, this.resultImage, this.viewLeft + stripWidth, top, 20);
         this.renderer.drawImageFlipped(g, this.resultImage, this.viewRight - boxWidth, top + boxHeight - 2 - 2, 24, 3);
      }

   }

   /**
    * Covers the screen with copies of bg from the top-left corner; the last row and column may be
    * cut by the screen edge.
    */
   public final void tileBackground(Graphics g, Image bg) {
      for(int y = 0; y < this.screenHeight; y += bg.getHeight()) {
         for(int x = 0; x < this.screenWidth; x += bg.getWidth()) {
            this.renderer.drawImage(g, bg, x, y, 20);
         }
      }

   }

   public final byte[] loadText(int index) {
      // parseValues selects text entry index in slot 1 and readLine returns its next line; further
      // readLine(1) calls continue in the same entry, which is how menus read extra lines after
      // loadText.
      this.renderer.parseValues(index, 1);
      byte[] text = this.renderer.readLine(1);
      return text;
   }

   public final byte[][] loadTextArray(int chunkId) {
      this.renderer.parseValues(chunkId, 1);
      // The entry's first value, record[1][0], gives the line count, and that many lines are read
      // in order; a count of 0 gives an empty array.
      byte[][] items = new byte[this.renderer.record[1][0]][];

      for(int i = 0; i < items.length; ++i) {
         items[i] = this.renderer.readLine(1);
      }

      return items;
   }

   /**
    * Called by updateState on every state and subState change.
    */
   public final void clearTexts() {
      this.titleText = null;
      this.subtitleText = null;
      this.menuItems = null;
      this.optionItems = null;
   }

   public final void loadGameData() {
      this.renderer.loadPack("Data40/data.mgd");
   }

   public final void openDataPack(String packName) {
      this.renderer.loadPack("Map40/" + packName + ".mgd");
   }

   public final int loadImages(String name) {
      // Returns the number of images in the loaded pack, which loadImageArray uses as its array
      // size.
      int count = this.renderer.loadPack("Img40/" + name + ".mgd");
      return count;
   }

   /**
    * Takes every image of the pack in index order, then frees the pack.
    */
   public final Image[] loadImageArray(String name) {
      int count = this.loadImages(name);
      Image[] images = new Image[count];

      for(int i = 0; i < count; ++i) {
         images[i] = this.renderer.loadPackedImage(i);
      }

      this.renderer.clearPack();
      return images;
   }
}
