/*
 * Runs the single player actor of a level: keypad input, per-update movement, the action state
 * machine, pickups, damage, level end, and drawing of the actor and the on-screen overlay.
 * handleKey and the checks in update only request actions through setAction, which applies heat,
 * score, popup, damage and stamina effects and records the follow-up action. update then sees the
 * change, restarts tick and animation, takes velocity from the per-action motion table, moves, and
 * lets updateAction choose the next action from tile probes on map. A level ends when
 * game.subState is set to 7 with pendingSubState 9 or 10; events read in checkEvents can also set
 * it. setGame and the loaders must run before update or render, and the shared field index serves
 * both as a loop counter and as the slot that updateBounds and updateVelocity read.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage
{
  /**
   * Set by setGame. Its renderer and tileMap fill bank and map, and its subState, pendingSubState
   * and inputEnabled fields are what this class writes to leave a level or open a script.
   */
  public Game game;
  public GameMap map;
  public ImageBank bank;
  /**
   * Holds exactly one actor. Every loop over actors stops at index < 1, and the overlay code reads
   * actors[0] directly.
   */
  public PlayerStats[] actors = new PlayerStats[1];
  /**
   * Filled by loadStageImages in three steps: slots 0-1 in step 0, slot 2 in step 1 and slots 3-17
   * in step 2. Drawing before step 2 would reach slots that are still null.
   */
  public Image[] images;
  /**
   * When loaded, drawActor uses this sheet for facing 256. While it is null, images[2] is drawn
   * with last drawRegion argument 1 instead.
   */
  public Image heroImage = null;
  /**
   * Shared counter for the actor loops and the loaders. updateBounds and updateVelocity read
   * actors[index], so index must still equal the actor's slot when they run. The loaders leave it
   * at their record count, and update and render reset it to 0 before use.
   */
  public int index;
  public int subIndex;
  /**
   * A stage of 13 or below enables score gain and the score display and selects event set 0. The
   * stage also picks the talk part, and stage + 1 forms the leading digits of event record keys.
   */
  public int stage;
  /**
   * Row of the current action's motion table that updateVelocity picked on its last call.
   */
  public int motionStep;
  /**
   * First value of the matched event record; it selects which branch of checkEvents applies the
   * rest.
   */
  public int eventKind;
  /**
   * Cell sequence for the action-53 overlay, indexed by tick modulo 7, so the cells run 0 to 3 and
   * back.
   */
  public int[] swingFrames;
  /**
   * The vertical lift and the cell (the next array), both indexed 0-3, of the effect drawn over
   * four ticks of actions 41, 43, 68 and 69.
   */
  public int[] dustOffsets;
  public int[] dustFrames;
  /**
   * Four score limits that rank tests in order. A final score at or below limit k gives rank 4 -
   * k, and a score above all four gives 0.
   */
  public int[] rankThresholds;
  /**
   * For each frame, {x offset, y offset, width, height} of the collision box relative to the
   * frame's left and top edges. Filled by loadHitBoxes.
   */
  public int[][] hitBoxes;
  /**
   * For each frame, {x, y, width, height} of the source rectangle in the actor sheet. Width and
   * height also place the hit box and the popups.
   */
  public int[][] frameRects;
  /**
   * Tuning values read at fixed indices: 0-10 pickup rewards, 11 heat per special action, 12-13
   * action scores, 14-21 landing damage bands, 22-23 damage for actions 5 and 9, 24 stamina cost,
   * 25 heat cooling, 26 and 29-30 pickup scores, 27 stamina needed to leave action 40, 28
   * regeneration amount and period, 31-32 hazard damage.
   */
  public int[] params;
  // Each popup is { age, icon }; an age of -2 marks a free slot.
  public int[][] popups;
  /**
   * When set, setAction adds heat on special actions and render draws the heat bar.
   */
  public boolean heatEnabled;
  /**
   * Enables the countdown display and the level end in checkTimeUp.
   */
  public boolean timerEnabled;
  /**
   * Shows hint text while the actor is in action 0. It is set from event records.
   */
  public boolean hintEnabled;
  /**
   * Draws the arrow cell chosen by compassDirection. It is set from event records.
   */
  public boolean compassEnabled;
  /**
   * Lets update copy posX into startX only on the first pass of its inner loop in each call. It
   * goes back to false once the actor is done.
   */
  public boolean startSaved;
  /**
   * Set to false by event kinds 0-2 whose second value is not 1. This class only ever assigns
   * false.
   */
  public boolean resumeFlag;

  /**
   * Builds the fixed tables and one actor. rankThresholds and params start as zeros, and images,
   * the frame tables and the game links stay null until setGame and the loaders run.
   */
  public Stage()
  {
    swingFrames = new int[] { 0, 1, 2, 3, 2, 1, 0 };
    dustOffsets = new int[] { 14, 20, 26, 34 };
    dustFrames = new int[] { 0, 1, 1, 0 };
    rankThresholds = new int[4];
    params = new int[33];
    popups = new int[4][2];
    startSaved = false;
    resumeFlag = false;
    index = 0;
    while (index < 1)
    {
      actors[index] = newActor();
      index++;
    }
  }

  /**
   * Must run before anything that touches bank or map, since nearly every method dereferences
   * them.
   */
  public final void setGame(Game game)
  {
    this.game = game;
    bank = this.game.renderer;
    map = this.game.tileMap;
  }

  /**
   * Loads the stage images over three calls. Step 0 drops the old array and asks for garbage
   * collection before opening the "game" images and creating the 18 slots, so it must come first.
   * Step 2 clears the pack after the last packed image. Any other step value does nothing.
   */
  public final void loadStageImages(int step)
  {
    if (step == 0)
    {
      images = null;
      System.gc();
      game.loadImages("game");
      images = new Image[18];
      for (int i = 0; i <= 1; i++)
      {
        images[i] = bank.loadPackedImage(i);
      }
      return;
    }
    if (step == 1)
    {
      images[2] = bank.loadPackedImage(2);
      heroImage = bank.loadImage("hero");
      return;
    }
    if (step == 2)
    {
      for (int i = 3; i <= 17; i++)
      {
        images[i] = bank.loadPackedImage(i);
      }
      bank.clearPack();
    }
  }

  // Facing is 64 for right and 256 for left.
  public final void handleKey(PlayerStats actor, int key)
  {
    // Key 5 depends on the current action. Action 2 becomes 18 only when runJumpEnabled. Actions
    // 13 and 27 set rollHeld and grabHeld and stamp markTick, so updateAction clears them two
    // ticks later. Action 53 continues through comboSwing.
    if (key == Canvas.KEY_NUM5)
    {
      switch (getAction(actor))
      {
      case 2:
        if (actor.runJumpEnabled)
        {
          setAction(actor, 18, 45);
          return;
        }
        return;
      case 13:
      case 27:
        requestRoll(actor);
        requestGrab(actor);
        actor.markTick = actor.tick;
        break;
      case 53:
        comboSwing(actor);
        return;
      default:
        break;
      }
      return;
    }
    // Key 2 first tries a key event one tile above posY. Only if none is handled do actions 0 and
    // 1 become 3, and action 2 becomes 4 returning to 2. From action 7 it becomes 22.
    if (key == Canvas.KEY_NUM2)
    {
      switch (getAction(actor))
      {
      case 0:
      case 1:
        if (checkEvents(actor, false, false))
        {
          return;
        }
        setAction(actor, 3, 0);
        return;
      case 2:
        if (checkEvents(actor, false, false))
        {
          return;
        }
        setAction(actor, 4, 2);
        return;
      case 7:
        setAction(actor, 22, 0);
        break;
      default:
        break;
      }
      return;
    }
    // Key 6 while already facing 64 steps up: 0 becomes 1, and 1 becomes 2 unless status is 4.
    // While facing the other way it turns the actor in action 0, or drops 1 or 2 back to 0, so a
    // reversal from motion takes two presses.
    if (key == Canvas.KEY_NUM6)
    {
      if (actor.facing == 64)
      {
        switch (getAction(actor))
        {
        case 0:
          setAction(actor, 1, 1);
          return;
        case 1:
          if (actor.status != 4)
          {
            setAction(actor, 2, 2);
            break;
          }
          return;
        default:
          break;
        }
        return;
      }
      switch (getAction(actor))
      {
      case 0:
        actor.facing = 64;
        break;
      case 1:
      case 2:
        setAction(actor, 0, 0);
        break;
      default:
        break;
      }
      return;
    }
    // Mirror of key 6 for facing 256.
    if (key == Canvas.KEY_NUM4)
    {
      if (actor.facing == 256)
      {
        switch (getAction(actor))
        {
        case 0:
          setAction(actor, 1, 1);
          return;
        case 1:
          if (actor.status != 4)
          {
            setAction(actor, 2, 2);
            break;
          }
          return;
        default:
          break;
        }
        return;
      }
      switch (getAction(actor))
      {
      case 0:
        actor.facing = 256;
        break;
      case 1:
      case 2:
        setAction(actor, 0, 0);
        break;
      default:
        break;
      }
      return;
    }
    // Key 8 also tries an event first from actions 0 and 2. Action 0 becomes 23, and action 2
    // becomes 34 only with dropJumpEnabled. From 7 it becomes 24, and actions 13 and 27 get the
    // same rollHeld and grabHeld handling as key 5.
    if (key == Canvas.KEY_NUM8)
    {
      switch (getAction(actor))
      {
      case 0:
        if (checkEvents(actor, false, false))
        {
          return;
        }
        setAction(actor, 23, 21);
        return;
      case 2:
        if (checkEvents(actor, false, false))
        {
          return;
        }
        if (actor.dropJumpEnabled)
        {
          setAction(actor, 34, 45);
        }
        break;
      case 7:
        setAction(actor, 24, 0);
        return;
      case 13:
      case 27:
        requestRoll(actor);
        requestGrab(actor);
        actor.markTick = actor.tick;
        return;
      default:
        break;
      }
    }
  }

  /**
   * Ticks 1-5 flip the facing. Then tick 3 requests 55, ticks 2 and 4 request 56, and ticks 1 and
   * 5 request 57, each returning to 53. At tick 0 or 6 and later nothing changes. Example: at tick
   * 2 facing 64, the actor turns to 256 and 56 is requested.
   */
  private void comboSwing(PlayerStats actor)
  {
    if (actor.tick >= 1 && actor.tick <= 5)
    {
      if (actor.facing == 64)
      {
        actor.facing = 256;
      }
      else
      {
        actor.facing = 64;
      }
    }
    if (actor.tick == 3)
    {
      setAction(actor, 55, 53);
      return;
    }
    if (actor.tick != 2 && actor.tick != 4)
    {
      if (actor.tick == 1 || actor.tick == 5)
      {
        setAction(actor, 57, 53);
      }
      return;
    }
    setAction(actor, 56, 53);
  }

  /**
   * rollHeld and grabHeld are read only by actions 13 and 27 in updateAction, which clear both at
   * tick 0 and again two ticks after markTick.
   */
  private void requestRoll(PlayerStats actor)
  {
    actor.rollHeld = true;
  }

  private void clearRoll(PlayerStats actor)
  {
    actor.rollHeld = false;
  }

  private void requestGrab(PlayerStats actor)
  {
    actor.grabHeld = true;
  }

  private void clearGrab(PlayerStats actor)
  {
    actor.grabHeld = false;
  }

  /**
   * Advances each actor one tick, then repeats the inner loop once per action change, so a newly
   * chosen action moves and is checked within the same call.
   */
  public final void update()
  {
    index = 0;
    while (index < 1)
    {
      actors[index].tick++;
      // Repeat while the action changes so a new action starts in the same frame.
      do
      {
        // On a change, lastTick keeps the tick the old action reached (actions 19 and 47 compare
        // against it), and tick restarts at 0. The animation id equals the action id, so
        // animations and motions need an entry for every action used.
        if (actors[index].action != actors[index].lastAction)
        {
          actors[index].lastTick = actors[index].tick;
          actors[index].tick = 0;
          actors[index].lastAction = actors[index].action;
          startAnimation(actors[index], actors[index].action);
          setupAnimFlags(actors[index]);
        }
        // Velocity is set before move so this pass already uses the new action's motion row.
        updateVelocity(actors[index]);
        if (!startSaved)
        {
          actors[index].startX = actors[index].posX;
          startSaved = true;
        }
        move(actors[index]);
        advanceAnimation(actors[index]);
        // Bounds are refreshed before updateAction and collectItems, because their box checks and
        // hitMob calls read actor.bounds.
        updateBounds(actors[index]);
        updateAction(actors[index]);
        collectItems(actors[index]);
        checkStamina(actors[index]);
        updateStatus(actors[index]);
        checkHealth(actors[index]);
        checkTimeUp();
        checkDeathEnd(actors[index]);
        // In camera mode 0, the screen y is viewBottom - (camera[1] - posY). The level ends with
        // pendingSubState 10 once viewTop plus that y exceeds viewBottom + 48. Returning here
        // skips events, popups and regeneration for this call.
        if (game.cameraMode == 0 && game.viewTop + game.viewBottom - (map.camera[1] - actors[index].posY) > game.viewBottom + 48)
        {
          game.inputEnabled = false;
          game.subState = 7;
          game.pendingSubState = 10;
          return;
        }
        checkGoal();
      }
      while (actors[index].lastAction != actors[index].action);
      // The automatic event check uses the tile at posY. A handled event returns at once, so
      // popups are not aged in that call.
      if (checkEvents(actors[index], true, false))
      {
        return;
      }
      updatePopups();
      // restTicks counts calls spent in action 0 or 1, and setAction resets it on entering 0 or 1
      // from another action. With params[28] = 3, stamina rises by 3 when restTicks is 3, 7, 11
      // and so on, every fourth call. Action 40 uses its own tick in the same formula.
      switch (getAction(actors[index]))
      {
      case 0:
      case 1:
        map.restTicks++;
        if ((map.restTicks + 1) % (params[28] + 1) == 0)
        {
          actors[index].addStamina(params[28]);
        }
        break;
      case 40:
        if ((actors[index].tick + 1) % (params[28] + 1) == 0)
        {
          actors[index].addStamina(params[28]);
        }
        break;
      default:
        break;
      }
      startSaved = false;
      index++;
    }
  }

  public final int finalScore(PlayerStats actor)
  {
    // Example: score 1200 with timeLeft 450 gives 1200 + 200 + 450 = 1850.
    return actor.score + 200 + map.timeLeft;
  }

  public final int rank(PlayerStats actor)
  {
    int total;
    int result;
    // With thresholds {1000, 2000, 3000, 4000}, a final score of exactly 2000 is not above the
    // second limit, so the result is 3. Scores from 4001 give 0.
    if ((total = finalScore(actor)) <= rankThresholds[0])
    {
      result = 4;
    }
    else if (total <= rankThresholds[1])
    {
      result = 3;
    }
    else if (total <= rankThresholds[2])
    {
      result = 2;
    }
    else if (total <= rankThresholds[3])
    {
      result = 1;
    }
    else
    {
      result = 0;
    }
    return result;
  }

  /**
   * Status 0 switches to 2 once heat reaches 100. In status 2, heat drops by params[25] per call
   * until it reaches 0 or below, then status returns to 0. Status 4 lasts while statusTimer, set
   * by pickup 29, stays above 0. setAction skips damage and stamina costs during status 2.
   */
  private void updateStatus(PlayerStats actor)
  {
    if (actor.status == 0)
    {
      if (actor.heat >= 100)
      {
        actor.status = 2;
        return;
      }
    }
    else if (actor.status == 2)
    {
      actor.addHeat(-params[25]);
      if (actor.heat <= 0)
      {
        actor.status = 0;
        return;
      }
    }
    else if (actor.status == 4)
    {
      actor.statusTimer--;
      if (actor.statusTimer <= 0)
      {
        actor.status = 0;
      }
    }
  }

  private void checkGoal()
  {
    // A negative clearDelay means the count is off. Reaching collectGoal starts it at 0, and a
    // goal of 0 disables this. The delay then rises every call, and from 6 on, each call requests
    // the level end with pendingSubState 9.
    if (map.collectGoal != 0 && map.collected >= map.collectGoal && map.clearDelay < 0)
    {
      map.clearDelay = 0;
    }
    if (map.clearDelay >= 0)
    {
      map.clearDelay++;
      if (map.clearDelay > 5)
      {
        game.inputEnabled = false;
        game.subState = 7;
        game.pendingSubState = 9;
      }
    }
  }

  /**
   * Ends the level with pendingSubState 10 when action 41, 43 or 68 reaches tick 15, or action 69
   * reaches tick 20. The result tells whether it fired in this call.
   */
  private boolean checkDeathEnd(PlayerStats actor)
  {
    boolean ended = false;
    switch (actor.action)
    {
    case 41:
    case 43:
    case 68:
      if (actor.tick == 15)
      {
        ended = true;
        game.inputEnabled = false;
        game.subState = 7;
        game.pendingSubState = 10;
      }
      break;
    case 69:
      if (actor.tick == 20)
      {
        ended = true;
        game.inputEnabled = false;
        game.subState = 7;
        game.pendingSubState = 10;
      }
      break;
    default:
      break;
    }
    return ended;
  }

  private void checkTimeUp()
  {
    // Uses the same pendingSubState 10 as checkDeathEnd, and repeats on every call while time
    // stays at 0 or below.
    if (timerEnabled && map.timeLeft <= 0)
    {
      game.inputEnabled = false;
      game.subState = 7;
      game.pendingSubState = 10;
    }
  }

  private void checkHealth(PlayerStats actor)
  {
    // Health is tested only in actions 0, 8 and 19, so an actor whose health drops during another
    // action reaches 41, 69 or 68 only after entering one of these. Actions 41 and 69 are also
    // aligned to the tile; 68 is not.
    switch (actor.action)
    {
    case 0:
      if (actor.health <= 0)
      {
        setAction(actor, 41, 0);
        snapToTile(actor, actor.posX, actor.posY);
        return;
      }
      break;
    case 8:
      if (actor.health <= 0)
      {
        setAction(actor, 69, 0);
        snapToTile(actor, actor.posX, actor.posY);
      }
      break;
    case 19:
      if (actor.health <= 0)
      {
        setAction(actor, 68, 0);
        return;
      }
      break;
    default:
      break;
    }
  }

  private void checkStamina(PlayerStats actor)
  {
    // With no stamina left and a kind-1 tile at posY, actions 0-2 switch to 40. updateAction ends
    // 40 once stamina reaches params[27]. During action 53, running out of stamina ends it with
    // 24.
    switch (actor.action)
    {
    case 0:
    case 1:
    case 2:
      if (actor.stamina <= 0 && map.checkTile(actor.posX, actor.posY, actor.facing, 1))
      {
        setAction(actor, 40, 40);
        return;
      }
      break;
    case 53:
      if (actor.stamina <= 0)
      {
        setAction(actor, 24, 0);
      }
      break;
    default:
      break;
    }
  }

  public final void updateBounds(PlayerStats actor)
  {
    // The box is placed from the frame size: left = posX - width / 2 + x offset, top = posY -
    // height + y offset. Example: posX 100, posY 200, a 32 x 40 frame, offsets (6, 4) and a 20 x
    // 36 box give bounds {90, 164, 110, 200}. The frame is read from actors[index], not from the
    // argument.
    actor.bounds[0] = actor.posX - frameRects[actors[index].frame][2] / 2 + hitBoxes[actors[index].frame][0];
    actor.bounds[1] = actor.posY - frameRects[actors[index].frame][3] + hitBoxes[actors[index].frame][1];
    actor.bounds[2] = actor.bounds[0] + hitBoxes[actors[index].frame][2];
    actor.bounds[3] = actor.bounds[1] + hitBoxes[actors[index].frame][3];
  }

  public final void render(Graphics graphics, int layer, int frameCount)
  {
    // Layer 0 draws the actor. Any other layer draws the overlay. Positions are x = viewLeft +
    // posX - camera[0] and y = viewBottom - (camera[1] - posY), so camera[1] is the world y shown
    // at viewBottom.
    if (layer == 0)
    {
      index = 0;
      while (index < 1)
      {
        drawActor(actors[index], graphics, game.viewLeft + actors[0].posX - map.camera[0], game.viewBottom - (map.camera[1] - actors[0].posY), frameCount);
        index++;
      }
      return;
    }
    // Popups start at the top of the current frame, one frame height above posY.
    drawPopups(graphics, game.viewLeft + actors[0].posX - map.camera[0], game.viewBottom - (map.camera[1] - actors[0].posY) - frameRects[actors[0].frame][3]);
    // The health gauge (kind 0, 47 wide) sits on the first row, and the stamina gauge (41 wide)
    // sits 6 pixels below it.
    drawGauge(actors[0], graphics, game.viewLeft, game.viewTop + 1, 47, 0, frameCount);
    drawGauge(actors[0], graphics, game.viewLeft, game.viewTop + 7, 41, 1, frameCount);
    if (heatEnabled)
    {
      drawHeatBar(actors[0], graphics, game.viewLeft, game.viewTop + 16, 42, frameCount);
    }
    if (stage <= 13)
    {
      // The score is shown only for stages up to 13, the same range in which addScore counts
      // points.
      game.drawDigits(graphics, new StringBuffer().append(actors[0].score).toString(), game.viewRight - 3, game.viewTop + 9 + 1, 24, images[16]);
    }
    if (timerEnabled)
    {
      // timeLeft is counted in tenths of a second
      game.drawDigits(graphics, new StringBuffer().append(map.timeLeft / 600).append(":").append(map.timeLeft % 600 < 100 ? "0" : "").append(map.timeLeft % 600 / 10).toString(), game.viewRight - 1, game.viewTop + 1, 24, images[15]);
      // In the last 300 tenths, a second copy of the time is drawn at the centre on frames where
      // frameCount % 4 is 0 or 1. On the other two frames a red (0xFF0000) frame is drawn around
      // the screen.
      if (map.timeLeft <= 300)
      {
        if (frameCount % 4 < 2)
        {
          game.drawDigits(graphics, new StringBuffer().append(map.timeLeft / 600).append(":").append(map.timeLeft % 600 < 100 ? "0" : "").append(map.timeLeft % 600 / 10).toString(), game.centerX, game.viewTop + 5 + images[10].getHeight() * 2, 17, images[15]);
        }
        if (frameCount % 4 > 1)
        {
          bank.drawRect(graphics, game.viewLeft, game.viewTop, game.screenWidth, game.screenHeight, 16711680);
        }
      }
    }
    if (map.collectGoal != 0)
    {
      drawCollectCounter(graphics, game.viewLeft + 2, game.viewBottom - 1);
    }
    // Camera mode 2 shows text 1 from loadText and camera mode 0 shows game.hintText, both only
    // while the actor is in action 0.
    if (game.cameraMode == 2)
    {
      if (hintEnabled && actors[0].action == 0)
      {
        bank.drawText(graphics, game.loadText(1), game.viewRight - 1, game.viewBottom - 1, 40, 1);
      }
    }
    else if (game.cameraMode == 0 && hintEnabled && actors[0].action == 0)
    {
      bank.drawText(graphics, game.hintText, game.viewRight - 1, game.viewBottom - 1, 40, 1);
    }
    if (compassEnabled)
    {
      // The arrow sheet is cut into cells one eighth of its width wide, and compassDirection picks
      // the cell.
      bank.drawRegion(graphics, images[10], game.centerX, game.viewTop + 5, 17, images[10].getWidth() / 8 * compassDirection(), 0, images[10].getWidth() / 8, images[10].getHeight(), 0);
    }
  }

  public final PlayerStats newActor()
  {
    return new PlayerStats();
  }

  public final void loadFrameRects()
  {
    // Reads 61 frame records of four values each from data 3. parseValues leaves the values in
    // bank.record[0].
    game.loadGameData();
    bank.openData(3, 0);
    frameRects = new int[61][4];
    index = 0;
    while (index < 61)
    {
      bank.parseValues(index, 0);
      subIndex = 0;
      while (subIndex < 4)
      {
        frameRects[index][subIndex] = bank.record[0][subIndex];
        subIndex++;
      }
      index++;
    }
  }

  public final void loadHitBoxes()
  {
    game.loadGameData();
    // Reads 61 x 4 signed bytes from chunk 5 in order, storing width and height (positions 2 and
    // 3) one lower. Example: bytes {3, -2, 10, 20} become {3, -2, 9, 19}.
    byte[] data = bank.extractChunk(5);
    int offset = 0;
    hitBoxes = new int[61][4];
    index = 0;
    while (index < 61)
    {
      subIndex = 0;
      while (subIndex < 4)
      {
        hitBoxes[index][subIndex] = data[offset] + (subIndex >= 2 ? -1 : 0);
        offset++;
        subIndex++;
      }
      index++;
    }
  }

  public final void loadAnimations(PlayerStats actor, int dataId)
  {
    // Reads 72 animation records, and the count that parseValues returns sizes each frame list.
    bank.openData(dataId, 0);
    index = 0;
    while (index < 72)
    {
      int count;
      int[] frames = new int[count = bank.parseValues(index, 0)];
      subIndex = 0;
      while (subIndex < count)
      {
        frames[subIndex] = bank.record[0][subIndex];
        subIndex++;
      }
      setAnimation(actor, index, count, frames);
      index++;
    }
  }

  private void setAnimation(PlayerStats actor, int id, int count, int[] frames)
  {
    // A null actor is ignored. The frames are copied element by element into a new array one slot
    // longer than count.
    if (actor == null)
    {
      return;
    }
    // The frame list is terminated by -1.
    actor.animations[id] = new int[count + 1];
    for (int i = 0; i < count; i++)
    {
      actor.animations[id][i] = frames[i];
    }
    actor.animations[id][count] = -1;
  }

  public final void loadMotions(PlayerStats actor, int dataId)
  {
    // Each motion record is read as {x, y} velocity pairs, so its value count is halved and an odd
    // trailing value is dropped. Example: 7 values give 3 steps.
    bank.openData(dataId, 0);
    index = 0;
    while (index < 72)
    {
      int count;
      int[][] steps = new int[count = bank.parseValues(index, 0) / 2][2];
      subIndex = 0;
      while (subIndex < count)
      {
        steps[subIndex][0] = bank.record[0][subIndex * 2];
        steps[subIndex][1] = bank.record[0][subIndex * 2 + 1];
        subIndex++;
      }
      setMotion(actor, index, count, steps);
      index++;
    }
  }

  private void setMotion(PlayerStats actor, int id, int count, int[][] steps)
  {
    if (actor == null)
    {
      return;
    }
    actor.motions[id] = new int[count][2];
    for (int i = 0; i < count; i++)
    {
      actor.motions[id][i][0] = steps[i][0];
      actor.motions[id][i][1] = steps[i][1];
    }
  }

  public final void resetActor(PlayerStats actor, int action, int flags, int x, int y, int facing)
  {
    // Puts the actor into an action without setAction, so no heat, score, damage or stamina
    // effects apply. lastAction is set equal to action, so update does not restart the animation,
    // and it runs from animation 0 at position 0.
    if (actor == null)
    {
      return;
    }
    actor.action = action;
    actor.lastAction = action;
    actor.animFlags = flags;
    actor.animDone = 0;
    actor.posX = x;
    actor.startX = x;
    actor.posY = y;
    actor.velX = 0;
    actor.velY = 0;
    actor.facing = facing;
    actor.frame = 0;
    actor.animId = 0;
    actor.animPos = 0;
    actor.baseAction = 0;
  }

  public final void initStats(PlayerStats actor, int health, int stamina)
  {
    // Starts from zero and adds through addHealth and addStamina, so whatever those methods do to
    // an amount also applies to the starting values. Heat and status are reset.
    actor.health = 0;
    actor.addHealth(health);
    actor.stamina = 0;
    actor.addStamina(stamina);
    actor.heat = 0;
    actor.status = 0;
  }

  private void addAnimFlags(PlayerStats actor, int flags)
  {
    actor.animFlags |= flags;
  }

  private void setAnimFlags(PlayerStats actor, int flags)
  {
    actor.animFlags = flags;
  }

  // Flag 4 plays the animation, flag 8 holds its last frame instead of looping.
  public final void setupAnimFlags(PlayerStats actor)
  {
    setAnimFlags(actor, 4);
    // Actions 0, 1, 2, 13 and 40 loop their animation. Every other action holds its last frame and
    // sets animDone, which many updateAction cases wait for.
    switch (getAction(actor))
    {
    case 0:
    case 1:
    case 2:
    case 13:
    case 40:
      return;
    default:
      addAnimFlags(actor, 8);
      return;
    }
  }

  private void setPosition(PlayerStats actor, int x, int y)
  {
    if (actor == null)
    {
      return;
    }
    actor.posX = x;
    actor.posY = y;
  }

  public final void updateVelocity(PlayerStats actor)
  {
    // Actions 0, 1, 2 and 7 take velocity only at tick 0, from the first motion row, and keep it
    // afterwards. Other actions read the row for their tick on every call and stay on the last row
    // once tick passes the table; a 4-row table at tick 6 uses row 3. The x part is negated when
    // facing is not 64, and the y part is read through actors[index].
    switch (getAction(actor))
    {
    case 0:
    case 1:
    case 2:
    case 7:
      if (actor.tick == 0)
      {
        setVelocity(actor, actor.motions[getAction(actor)][0][0] * (actor.facing == 64 ? 1 : -1), actors[index].motions[getAction(actors[index])][0][1]);
        return;
      }
      break;
    default:
      motionStep = actor.tick >= actor.motions[getAction(actor)].length ? actor.motions[getAction(actor)].length - 1 : actor.tick % actor.motions[getAction(actor)].length;
      setVelocity(actor, actor.motions[getAction(actor)][motionStep][0] * (actor.facing == 64 ? 1 : -1), actors[index].motions[getAction(actors[index])][motionStep][1]);
      break;
    }
  }

  private void setVelocity(PlayerStats actor, int velX, int velY)
  {
    if (actor == null)
    {
      return;
    }
    actor.velX = velX;
    actor.velY = velY;
  }

  private void move(PlayerStats actor)
  {
    // Only the horizontal step is undone at the world edges, when posX is at or below 0 or at or
    // above worldWidth. The vertical step is never limited here.
    if (actor == null)
    {
      return;
    }
    actor.posX += actor.velX;
    actor.posY += actor.velY;
    if (actor.posX <= 0 || actor.posX >= map.worldWidth)
    {
      actor.posX -= actor.velX;
    }
  }

  private void undoMove(PlayerStats actor)
  {
    // Reverses both parts of the current velocity. updateAction calls it after switching actions,
    // so the step move made in this pass under the old action is taken back.
    if (actor == null)
    {
      return;
    }
    actor.posX -= actor.velX;
    actor.posY -= actor.velY;
  }

  public final void startAnimation(PlayerStats actor, int animId)
  {
    // animPos starts at -1 so that the first advanceAnimation lands on position 0.
    if (actor == null)
    {
      return;
    }
    actor.animId = animId;
    actor.animPos = -1;
    actor.animDone = 0;
  }

  public final void advanceAnimation(PlayerStats actor)
  {
    if (actor == null)
    {
      return;
    }
    // Steps one position per call while flag 4 is set. On the -1 terminator it either holds,
    // stepping back to the last frame and setting animDone, or wraps to position 0. Example: list
    // {5, 6, 7, -1} shows 5, 6, 7, then stays on 7 with animDone 1 under flag 8, or shows 5 again
    // without it.
    if ((actor.animFlags & 4) == 4)
    {
      actor.animPos++;
      actor.frame = actor.animations[actor.animId][actor.animPos];
      if (actor.frame == -1)
      {
        if ((actor.animFlags & 8) == 8)
        {
          actor.animDone = 1;
          actor.animPos--;
          actor.frame = actor.animations[actor.animId][actor.animPos];
          return;
        }
        actor.animPos = 0;
        actor.frame = actor.animations[actor.animId][actor.animPos];
      }
    }
  }

  public final void drawHeatBar(PlayerStats actor, Graphics graphics, int x, int y, int width, int frameCount)
  {
    // The marker sits at heat percent of width: heat 50 with width 42 puts it 2 + 21 pixels from
    // x. In status 2, a strip alternates between two rows each frame and a yellow (0xFFFF00)
    // screen frame appears on half the frames. In status 0 or 4, the bar is filled to the same
    // length.
    if (actor == null)
    {
      return;
    }
    bank.drawImage(graphics, images[12], x, y, 20);
    bank.drawImage(graphics, images[13], x + 2 + actor.heat * width / 100, y - 2, 24);
    if (actor.status != 0 && actor.status != 4)
    {
      if (actor.status == 2)
      {
        bank.drawRegion(graphics, images[14], x + actor.heat * width / 100, y + 2, 24, 0, frameCount % 2 == 0 ? 0 : 2, images[14].getWidth(), 2, 0);
        if (frameCount % 4 > 1)
        {
          bank.drawRect(graphics, game.viewLeft, game.viewTop, game.screenWidth, game.screenHeight, 16776960);
        }
      }
      return;
    }
    bank.fillRectColor(graphics, x, y + 2, actor.heat * width / 100, 2, 16774208);
  }

  public final void drawGauge(PlayerStats actor, Graphics graphics, int x, int y, int width, int kind, int frameCount)
  {
    // Kind 0 draws health and any other kind draws stamina, each as three one-pixel rows of length
    // value * width / 100; health 60 on a 47-wide gauge gives 28 pixels.
    if (actor == null)
    {
      return;
    }
    bank.drawImage(graphics, images[11], x + width + 6, y, 24);
    if (kind == 0)
    {
      bank.fillRectColor(graphics, x, y + 2, actor.health * width / 100, 1, 16755270);
      bank.fillRectColor(graphics, x, y + 3, actor.health * width / 100, 1, 16281916);
      bank.fillRectColor(graphics, x, y + 4, actor.health * width / 100, 1, 15292189);
      // In status 2 the health gauge gets a yellow outline. In status 0 or 4 with health from 1 to
      // 10, it alternates every two frames between a red outline and a red screen frame.
      if (actor.status != 0 && actor.status != 4)
      {
        if (actor.status == 2)
        {
          bank.drawRect(graphics, x - 1, y + 2, width + 1, 3, 16776960);
          return;
        }
      }
      else if (actor.health > 0 && actor.health <= 10)
      {
        if (frameCount % 4 < 2)
        {
          bank.drawRect(graphics, x - 1, y + 2, width + 1, 3, 16711680);
          return;
        }
        bank.drawRect(graphics, game.viewLeft, game.viewTop, game.screenWidth, game.screenHeight, 16711680);
        return;
      }
    }
    else
    {
      bank.fillRectColor(graphics, x, y + 2, actor.stamina * width / 100, 1, 11189754);
      bank.fillRectColor(graphics, x, y + 3, actor.stamina * width / 100, 1, 6915552);
      bank.fillRectColor(graphics, x, y + 4, actor.stamina * width / 100, 1, 5665483);
      if (actor.status == 2)
      {
        bank.drawRect(graphics, x - 1, y + 2, width + 1, 3, 16776960);
      }
    }
  }

  public final void drawCollectCounter(Graphics graphics, int x, int y)
  {
    // Draws the first cell of the object image for the collect type, a third or a half of its
    // width, then "collected/goal" 3 pixels to its right. Types outside 1-4 draw nothing.
    switch (map.collectType)
    {
    case 1:
      bank.drawRegion(graphics, map.objectImages[26], x, y, 36, 0, 0, map.objectImages[26].getWidth() / 3, map.objectImages[26].getHeight(), 0);
      game.drawDigits(graphics, new StringBuffer(String.valueOf(map.collected)).append("/").append(map.collectGoal).toString(), x + map.objectImages[26].getWidth() / 3 + 3, y, 36, images[15]);
      return;
    case 2:
      bank.drawRegion(graphics, map.objectImages[27], x, y, 36, 0, 0, map.objectImages[27].getWidth() / 2, map.objectImages[27].getHeight(), 0);
      game.drawDigits(graphics, new StringBuffer(String.valueOf(map.collected)).append("/").append(map.collectGoal).toString(), x + map.objectImages[27].getWidth() / 2 + 3, y, 36, images[15]);
      return;
    case 3:
      bank.drawRegion(graphics, map.objectImages[30], x, y, 36, 0, 0, map.objectImages[30].getWidth() / 2, map.objectImages[30].getHeight(), 0);
      game.drawDigits(graphics, new StringBuffer(String.valueOf(map.collected)).append("/").append(map.collectGoal).toString(), x + map.objectImages[30].getWidth() / 2 + 3, y, 36, images[15]);
      return;
    case 4:
      bank.drawRegion(graphics, map.objectImages[32], x, y, 36, 0, 0, map.objectImages[32].getWidth() / 2, map.objectImages[32].getHeight(), 0);
      game.drawDigits(graphics, new StringBuffer(String.valueOf(map.collected)).append("/").append(map.collectGoal).toString(), x + map.objectImages[32].getWidth() / 2 + 3, y, 36, images[15]);
      break;
    default:
      break;
    }
  }

  // Returns the arrow frame pointing from the visible area towards the target tile; 8 means on screen.
  public final int compassDirection()
  {
    // The visible range spans columns from camera[0] to camera[0] + screenWidth and rows from
    // camera[1] - screenHeight to camera[1], since camera[1] is the world y at the view's bottom.
    // Outside that range the cells run clockwise from 0 above: 1 above-right, 2 right, 3
    // below-right, 4 below, 5 below-left, 6 left, 7 above-left.
    int left = map.toColumn(map.camera[0]);
    int right = map.toColumn(map.camera[0] + game.screenWidth);
    int top = map.toRow(map.camera[1] - game.screenHeight);
    int bottom = map.toRow(map.camera[1]);
    int direction;
    if (map.targetTile[0] < left)
    {
      if (map.targetTile[1] < top)
      {
        direction = 7;
      }
      else if (map.targetTile[1] >= top && map.targetTile[1] <= bottom)
      {
        direction = 6;
      }
      else
      {
        direction = 5;
      }
    }
    else if (map.targetTile[0] >= left && map.targetTile[0] <= right)
    {
      if (map.targetTile[1] < top)
      {
        direction = 0;
      }
      else if (map.targetTile[1] >= top && map.targetTile[1] <= bottom)
      {
        direction = 8;
      }
      else
      {
        direction = 4;
      }
    }
    else if (map.targetTile[1] < top)
    {
      direction = 1;
    }
    else if (map.targetTile[1] >= top && map.targetTile[1] <= bottom)
    {
      direction = 2;
    }
    else
    {
      direction = 3;
    }
    return direction;
  }

  public final void drawActor(PlayerStats actor, Graphics graphics, int x, int y, int frameCount)
  {
    // render passes view-relative x and y, and viewLeft and viewTop are added again here. The
    // value 33 equals Graphics.HCENTER | Graphics.BOTTOM, which puts the frame's bottom centre at
    // the given point.
    if (actor == null)
    {
      return;
    }
    if (actor.facing == 64)
    {
      bank.drawRegion(graphics, images[2], game.viewLeft + x, game.viewTop + y, 33, frameRects[actor.frame][0], frameRects[actor.frame][1], frameRects[actor.frame][2], frameRects[actor.frame][3], 0);
    }
    else if (actor.facing == 256)
    {
      if (heroImage == null)
      {
        bank.drawRegion(graphics, images[2], game.viewLeft + x, game.viewTop + y, 33, frameRects[actor.frame][0], frameRects[actor.frame][1], frameRects[actor.frame][2], frameRects[actor.frame][3], 1);
      }
      else
      {
        bank.drawRegion(graphics, heroImage, game.viewLeft + x, game.viewTop + y, 33, frameRects[actor.frame][0], frameRects[actor.frame][1], frameRects[actor.frame][2], frameRects[actor.frame][3], 0);
      }
    }
    // Once a pickup sets sparkleFrame to 0, five cells of images[3] play, one per drawActor call,
    // half a frame height above posY. Then sparkleFrame returns to -1.
    if (map.sparkleFrame >= 0)
    {
      bank.drawRegion(graphics, images[3], game.viewLeft + x, game.viewTop + y - frameRects[0][3] / 2, 3, map.sparkleFrame * (images[3].getWidth() / 5), 0, images[3].getWidth() / 5, images[3].getHeight(), 0);
      map.sparkleFrame++;
      if (map.sparkleFrame >= 5)
      {
        map.sparkleFrame = -1;
      }
    }
    // Statuses 2 and 4 draw a marker above the head from images[5] or images[7]. It is skipped on
    // frames where frameCount % 5 is 0, and blinkFrames picks the cell on the others.
    if (actor.status == 4 || actor.status == 2)
    {
      int[] blinkFrames = { 2, 0, 1, 1, 0 };
      if (frameCount % 5 != 0)
      {
        if (actor.status == 2)
        {
          bank.drawRegion(graphics, images[5], game.viewLeft + x, game.viewTop + y - frameRects[actor.frame][3], 33, blinkFrames[frameCount % 5] * (images[5].getWidth() / 2), 0, images[5].getWidth() / 2, images[5].getHeight(), 0);
        }
        else
        {
          bank.drawRegion(graphics, images[7], game.viewLeft + x, game.viewTop + y - frameRects[actor.frame][3], 33, blinkFrames[frameCount % 5] * (images[7].getWidth() / 2), 0, images[7].getWidth() / 2, images[7].getHeight(), 0);
        }
      }
    }
    // Actions 41, 43, 68 and 69 draw the effect for four ticks, indexing dustOffsets and
    // dustFrames by tick minus the first tick (4, 6, 6 or 13). Action 53 draws its overlay 25
    // pixels to the left when facing 64 and to the right when facing 256.
    switch (actor.action)
    {
    case 41:
      if (actor.tick >= 4 && actor.tick <= 7)
      {
        bank.drawRegion(graphics, images[0], game.viewLeft + x, game.viewTop + y - dustOffsets[actor.tick - 4], 33, dustFrames[actor.tick - 4] * (images[0].getWidth() / 2), 0, images[0].getWidth() / 2, images[0].getHeight(), 0);
        return;
      }
      break;
    case 43:
    case 68:
      if (actor.tick >= 6 && actor.tick <= 9)
      {
        bank.drawRegion(graphics, images[0], game.viewLeft + x, game.viewTop + y - dustOffsets[actor.tick - 6], 33, dustFrames[actor.tick - 6] * (images[0].getWidth() / 2), 0, images[0].getWidth() / 2, images[0].getHeight(), 0);
        return;
      }
      break;
    case 53:
      if (actor.facing == 64)
      {
        bank.drawRegion(graphics, images[4], game.viewLeft + x - 25, game.viewTop + y - 10, 36, swingFrames[actor.tick % swingFrames.length] * (images[4].getWidth() / 4), 0, images[4].getWidth() / 4, images[4].getHeight(), 1);
        return;
      }
      if (actor.facing == 256)
      {
        bank.drawRegion(graphics, images[4], game.viewLeft + x + 25, game.viewTop + y - 10, 40, swingFrames[actor.tick % swingFrames.length] * (images[4].getWidth() / 4), 0, images[4].getWidth() / 4, images[4].getHeight(), 0);
        return;
      }
      break;
    case 69:
      if (actor.tick >= 13 && actor.tick <= 16)
      {
        bank.drawRegion(graphics, images[0], game.viewLeft + x, game.viewTop + y - dustOffsets[actor.tick - 13], 33, dustFrames[actor.tick - 13] * (images[0].getWidth() / 2), 0, images[0].getWidth() / 2, images[0].getHeight(), 0);
      }
      break;
    default:
      break;
    }
  }

  public final void clearPopups()
  {
    // Frees all four slots, so addPopup fills them again from slot 0.
    for (int i = 0; i < popups.length; i++)
    {
      popups[i][0] = -2;
      popups[i][1] = -2;
    }
  }

  public final void addPopup(int icon)
  {
    // Takes the first free slot with age -1, so the next updatePopups raises it to 0. With all
    // four slots busy, the popup is dropped.
    for (int i = 0; i < popups.length; i++)
    {
      if (popups[i][0] == -2)
      {
        popups[i][0] = -1;
        popups[i][1] = icon;
        return;
      }
    }
  }

  public final void updatePopups()
  {
    // Each busy slot ages by one per call. At age 4 it is freed and later slots move down one
    // place, keeping busy slots packed at the front. The entry moved into slot i is not aged again
    // in the same pass.
    for (int i = 0; i < popups.length; i++)
    {
      if (popups[i][0] != -2)
      {
        popups[i][0]++;
      }
      // A popup is removed at age 4 by freeing its slot and shifting later slots down.
      if (popups[i][0] == 4)
      {
        popups[i][0] = -2;
        popups[i][1] = -2;
        for (int j = i; j < popups.length - 1; j++)
        {
          popups[j][0] = popups[j + 1][0];
          popups[j][1] = popups[j + 1][1];
          popups[j + 1][0] = -2;
          popups[j + 1][1] = -2;
        }
      }
    }
  }

  public final void drawPopups(Graphics graphics, int x, int y)
  {
    // Each popup rises 2 pixels per age from 5 above y, and its icon is one of nine equal cells of
    // images[9].
    for (int i = 0; i < popups.length; i++)
    {
      if (popups[i][0] != -2)
      {
        bank.drawRegion(graphics, images[9], x, y - (5 + popups[i][0] * 2), 33, images[9].getWidth() / 9 * popups[i][1], 0, images[9].getWidth() / 9, images[9].getHeight(), 0);
      }
    }
  }

  private void snapToTile(PlayerStats actor, int x, int y)
  {
    // Aligns the actor to the tile holding (x, y). The new x is colToX of the column, plus 16 when
    // facing is not 64, and the new y is rowToY of the row.
    setPosition(actor, map.colToX(map.toColumn(x)) + (actor.facing == 64 ? 0 : 16), map.rowToY(map.toRow(y)));
  }

  // Event ids below 16 fire by standing on them in order; higher ids fire on an up or down key press.
  public final boolean checkEvents(PlayerStats actor, boolean automatic, boolean direct)
  {
    boolean handled = false;
    // Actions 41, 43, 68 and 69 never trigger events. Otherwise, automatic checks read layer 2 at
    // posY and key checks read it 16 pixels higher.
    switch (actor.action)
    {
    case 41:
    case 43:
    case 68:
    case 69:
      return false;
    default:
      if (automatic)
      {
        map.eventId = map.tileAt(actor.posX, actor.posY, 2);
      }
      else
      {
        map.eventId = map.tileAt(actor.posX, actor.posY - 16, 2);
      }
      if (map.eventId > 0)
      {
        if (automatic && map.eventId < 16)
        {
          // Automatic ids fire once each and only in sequence: id n needs eventDone[n] to be 0 and
          // eventDone[n - 1] to be 1, so id 1 depends on slot 0 being 1.
          if (map.eventDone[map.eventId] == 0 && map.eventDone[map.eventId - 1] == 1)
          {
            map.eventDone[map.eventId] = 1;
            loadEvents(stage);
            // Keys are stage + 1 followed by a two-digit id: stage 2 with id 7 gives "307", parsed
            // as 307. A result of -1 means no record, and the event is then not reported as
            // handled.
            if (bank.parseValues(Integer.parseInt(new StringBuffer(String.valueOf(stage + 1)).append(map.eventId < 10 ? "0" : "").append(map.eventId).toString()), 0) != -1)
            {
              eventKind = bank.record[0][0];
              switch (eventKind)
              {
              case 0:
              case 1:
                {
                  // Kinds 0 and 1 reset the actor to action 0, facing 64, at the centre of its
                  // tile (column * 16 + 8), then move the camera. Values 2 and 3, when not
                  // bank.emptyValue, give a 1-based target tile.
                  resetActor(actor, 0, 4, map.toColumn(actor.posX) * 16 + 8, map.toRow(actor.posY) * 16 + 8, 64);
                  map.updateCamera();
                  if (bank.record[0][1] != 1)
                  {
                    resumeFlag = false;
                  }
                  if (bank.record[0][2] != bank.emptyValue)
                  {
                    map.targetTile[0] = bank.record[0][2] - 1;
                    map.targetTile[1] = bank.record[0][3] - 1;
                  }
                  // loadTalk opens the talk data, so parsing the same key again fills bank.record
                  // from that data before scriptIndex restarts at 0.
                  loadTalk(game.language, stage);
                  bank.parseValues(Integer.parseInt(new StringBuffer(String.valueOf(stage + 1)).append(map.eventId < 10 ? "0" : "").append(map.eventId).toString()), 0);
                  game.scriptIndex = 0;
                  game.scriptAdvance = true;
                  // Direct calls go straight to subState 3; others go through subState 7 with
                  // pendingSubState 1.
                  if (direct)
                  {
                    game.subState = 3;
                    break;
                  }
                  game.subState = 7;
                  game.pendingSubState = 1;
                  break;
                }
              case 2:
                {
                  resetActor(actor, 0, 4, map.toColumn(actor.posX) * 16 + 8, map.toRow(actor.posY) * 16 + 8, 64);
                  map.updateCamera();
                  if (bank.record[0][1] != 1)
                  {
                    resumeFlag = false;
                  }
                  // Kind 2 also sets the next map from values 2 to 13: map, mob set, event set,
                  // layer and camera options, both jump permissions, start event, hint and compass
                  // flags and target tile. It always goes through subState 7 with pendingSubState
                  // 1, whatever direct is.
                  map.mapId = bank.record[0][2];
                  map.mobSet = bank.record[0][3];
                  map.eventSet = bank.record[0][4];
                  map.useAltLayer = bank.record[0][5] == 1;
                  map.cameraFree = bank.record[0][6] == 1;
                  actors[0].dropJumpEnabled = bank.record[0][7] == 1;
                  actors[0].runJumpEnabled = bank.record[0][8] == 1;
                  map.startEvent = (byte) bank.record[0][9];
                  hintEnabled = bank.record[0][10] != 0;
                  compassEnabled = bank.record[0][11] != 0;
                  if (bank.record[0][12] != bank.emptyValue)
                  {
                    map.targetTile[0] = bank.record[0][12] - 1;
                    map.targetTile[1] = bank.record[0][13] - 1;
                  }
                  loadTalk(game.language, stage);
                  bank.parseValues(Integer.parseInt(new StringBuffer(String.valueOf(stage + 1)).append(map.eventId < 10 ? "0" : "").append(map.eventId).toString()), 0);
                  game.scriptIndex = 0;
                  game.scriptAdvance = true;
                  game.subState = 7;
                  game.pendingSubState = 1;
                  break;
                }
              case 3:
                // Kind 3 only moves the target tile, and only a direct call switches to subState
                // 6.
                if (bank.record[0][1] != bank.emptyValue)
                {
                  map.targetTile[0] = bank.record[0][1] - 1;
                  map.targetTile[1] = bank.record[0][2] - 1;
                }
                if (direct)
                {
                  game.subState = 6;
                }
                break;
              case 4:
                // Kind 4 ends the level the same way checkGoal does, with pendingSubState 9.
                game.inputEnabled = false;
                game.subState = 7;
                game.pendingSubState = 9;
                break;
              case 5:
                // Kind 5 applies the same map settings as kind 2, shifted to values 1 to 12,
                // without a script, and goes through pendingSubState 0.
                map.mapId = bank.record[0][1];
                map.mobSet = bank.record[0][2];
                map.eventSet = bank.record[0][3];
                map.useAltLayer = bank.record[0][4] == 1;
                map.cameraFree = bank.record[0][5] == 1;
                actors[0].dropJumpEnabled = bank.record[0][6] == 1;
                actors[0].runJumpEnabled = bank.record[0][7] == 1;
                map.startEvent = (byte) bank.record[0][8];
                hintEnabled = bank.record[0][9] != 0;
                compassEnabled = bank.record[0][10] != 0;
                if (bank.record[0][11] != bank.emptyValue)
                {
                  map.targetTile[0] = bank.record[0][11] - 1;
                  map.targetTile[1] = bank.record[0][12] - 1;
                }
                game.subState = 7;
                game.pendingSubState = 0;
                break;
              default:
                break;
              }
              handled = true;
            }
          }
        }
        else if (!automatic && (map.eventId >= 16 && map.eventId <= 49 || map.eventId >= 50 && map.triggerDone[map.eventId - 50] == 0))
        {
          if (map.eventId >= 50)
          {
            map.triggerDone[map.eventId - 50] = 1;
          }
          loadEvents(stage);
          if (bank.parseValues(Integer.parseInt(new StringBuffer(String.valueOf(stage + 1)).append(map.eventId).toString()), 0) != -1)
          {
            // Values 0 to 11 carry the same map settings as kind 5, each one position earlier.
            map.mapId = bank.record[0][0];
            map.mobSet = bank.record[0][1];
            map.eventSet = bank.record[0][2];
            map.useAltLayer = bank.record[0][3] == 1;
            map.cameraFree = bank.record[0][4] == 1;
            actors[0].dropJumpEnabled = bank.record[0][5] == 1;
            actors[0].runJumpEnabled = bank.record[0][6] == 1;
            map.startEvent = (byte) bank.record[0][7];
            hintEnabled = bank.record[0][8] != 0;
            compassEnabled = bank.record[0][9] != 0;
            if (bank.record[0][10] != bank.emptyValue)
            {
              map.targetTile[0] = bank.record[0][10] - 1;
              map.targetTile[1] = bank.record[0][11] - 1;
            }
            game.subState = 7;
            game.pendingSubState = 0;
          }
          // Reported as handled even when no record exists, so handleKey does not start its own
          // action for that key.
          handled = true;
        }
      }
      return handled;
    }
  }

  // Picks up items on the 3x3 tiles around the actor.
  private void collectItems(PlayerStats actor)
  {
    // Probes nine points: x at posX - 16, posX and posX + 16, and y at posY - 32, posY - 16 and
    // posY. Each point is passed with the actor's bounds to hitMob, whose result selects the
    // pickup. An actor with health 0 or below takes nothing.
    for (int row = 0; row < 3; row++)
    {
      int py = actor.posY - 32 + row * 16;
      for (int col = 0; col < 3; col++)
      {
        int px = actor.posX - 16 + col * 16;
        if (actor.health > 0)
        {
          switch (map.hitMob(actor.bounds, px, py))
          {
          // Every pickup clears its cell to -1 in altLayer when altLayerEnabled, otherwise in
          // mobLayer. Values 23 and 24 add health and 25 and 26 add stamina, each with a score and
          // popup 2 or 3.
          case 23:
            map.sparkleFrame = 0;
            actor.addHealth(params[0]);
            addScore(actor, params[1]);
            addPopup(2);
            if (!map.altLayerEnabled)
            {
              map.mobLayer[map.toRow(py)][map.toColumn(px)] = -1;
              break;
            }
            map.altLayer[map.toRow(py)][map.toColumn(px)] = -1;
            break;
          case 24:
            map.sparkleFrame = 0;
            actor.addHealth(params[2]);
            addScore(actor, params[3]);
            addPopup(2);
            if (!map.altLayerEnabled)
            {
              map.mobLayer[map.toRow(py)][map.toColumn(px)] = -1;
              break;
            }
            map.altLayer[map.toRow(py)][map.toColumn(px)] = -1;
            break;
          case 25:
            map.sparkleFrame = 0;
            actor.addStamina(params[4]);
            addScore(actor, params[5]);
            addPopup(3);
            if (!map.altLayerEnabled)
            {
              map.mobLayer[map.toRow(py)][map.toColumn(px)] = -1;
              break;
            }
            map.altLayer[map.toRow(py)][map.toColumn(px)] = -1;
            break;
          case 26:
            map.sparkleFrame = 0;
            actor.addStamina(params[6]);
            addScore(actor, params[7]);
            addPopup(3);
            if (!map.altLayerEnabled)
            {
              map.mobLayer[map.toRow(py)][map.toColumn(px)] = -1;
              break;
            }
            map.altLayer[map.toRow(py)][map.toColumn(px)] = -1;
            break;
          case 27:
            map.sparkleFrame = 0;
            // Values 27 and 28 count toward collectGoal with score params[8] and popup 5.
            map.collected++;
            addScore(actor, params[8]);
            addPopup(5);
            if (!map.altLayerEnabled)
            {
              map.mobLayer[map.toRow(py)][map.toColumn(px)] = -1;
              break;
            }
            map.altLayer[map.toRow(py)][map.toColumn(px)] = -1;
            break;
          case 28:
            map.sparkleFrame = 0;
            map.collected++;
            addScore(actor, params[8]);
            addPopup(5);
            if (!map.altLayerEnabled)
            {
              map.mobLayer[map.toRow(py)][map.toColumn(px)] = -1;
              break;
            }
            map.altLayer[map.toRow(py)][map.toColumn(px)] = -1;
            break;
          case 29:
            // Value 29 starts status 4 for params[9] calls, or extends an active one. In status 2
            // the pickup is removed with no effect.
            if (actor.status == 0)
            {
              actor.status = 4;
              actor.statusTimer = params[9];
            }
            else if (actor.status == 4)
            {
              actor.statusTimer += params[9];
            }
            if (!map.altLayerEnabled)
            {
              map.mobLayer[map.toRow(py)][map.toColumn(px)] = -1;
              break;
            }
            map.altLayer[map.toRow(py)][map.toColumn(px)] = -1;
            break;
          case 30:
            map.sparkleFrame = 0;
            addScore(actor, params[26]);
            // Value 30 adds params[10] seconds, since timeLeft counts tenths.
            map.timeLeft += params[10] * 10;
            addPopup(4);
            if (!map.altLayerEnabled)
            {
              map.mobLayer[map.toRow(py)][map.toColumn(px)] = -1;
              break;
            }
            map.altLayer[map.toRow(py)][map.toColumn(px)] = -1;
            break;
          case 31:
            // Value 31 counts toward the goal like 27 but leaves sparkleFrame alone.
            map.collected++;
            addScore(actor, params[8]);
            addPopup(5);
            if (!map.altLayerEnabled)
            {
              map.mobLayer[map.toRow(py)][map.toColumn(px)] = -1;
              break;
            }
            map.altLayer[map.toRow(py)][map.toColumn(px)] = -1;
            break;
          case 32:
            map.sparkleFrame = 0;
            addScore(actor, params[29]);
            if (!map.altLayerEnabled)
            {
              map.mobLayer[map.toRow(py)][map.toColumn(px)] = -1;
              break;
            }
            map.altLayer[map.toRow(py)][map.toColumn(px)] = -1;
            break;
          case 33:
            // Value 33 counts toward the goal when the stage has one, and otherwise gives its own
            // score with popup 6.
            if (map.collectGoal == 0)
            {
              map.sparkleFrame = 0;
              addScore(actor, params[30]);
              addPopup(6);
            }
            else
            {
              map.collected++;
              addScore(actor, params[8]);
              addPopup(5);
            }
            if (!map.altLayerEnabled)
            {
              map.mobLayer[map.toRow(py)][map.toColumn(px)] = -1;
              break;
            }
            map.altLayer[map.toRow(py)][map.toColumn(px)] = -1;
            break;
          default:
            break;
          }
        }
      }
    }
  }

  private boolean checkHazards(PlayerStats actor)
  {
    boolean hit = false;
    int hazard;
    // findTouchedObject result 13 becomes action 42, and result 15 becomes 71 aligned to the tile;
    // setAction applies the damage for both. The return value tells callers whether to stop.
    if ((hazard = map.findTouchedObject(actor.bounds, actor.posX, actor.posY)) == 13)
    {
      setAction(actor, 42, 0);
      hit = true;
    }
    else if (hazard == 15)
    {
      setAction(actor, 71, 0);
      snapToTile(actor, actor.posX, actor.posY);
      hit = true;
    }
    return hit;
  }

  private void startFall(PlayerStats actor, int next)
  {
    // A kind-1 tile one tile below gives 11 and two tiles below gives 12, both carrying next.
    // Otherwise the actor enters 13 with 19 as its next action. The actor is aligned to its tile
    // in every case.
    if (map.checkTile(actor.posX, actor.posY + 16, actor.facing, 1))
    {
      setAction(actor, 11, next);
    }
    else if (map.checkTile(actor.posX, actor.posY + 32, actor.facing, 1))
    {
      setAction(actor, 12, next);
    }
    else
    {
      setAction(actor, 13, 19);
    }
    snapToTile(actor, actor.posX, actor.posY);
  }

  private void hitWall(PlayerStats actor, int action)
  {
    // Nothing happens when the layer-1 tile under the bottom corner opposite the facing is 24
    // (left edge, facing 64) or 23 (right edge, facing 256). Otherwise the step is undone, and
    // action 9 also aligns to the tile.
    if (actor.facing == 64 && map.tileAt(actor.bounds[0], actor.bounds[3], 1) == 24)
    {
      return;
    }
    if (actor.facing == 256 && map.tileAt(actor.bounds[2], actor.bounds[3], 1) == 23)
    {
      return;
    }
    setAction(actor, action, 0);
    undoMove(actor);
    if (action == 9)
    {
      snapToTile(actor, actor.posX, actor.posY);
    }
  }

  private void startRecoil(PlayerStats actor)
  {
    // Overwrites the first row of this actor's action-5 motion so it moves by posY % 16 (posY 200
    // gives 8). The actor is placed one tile back from its leading box edge before 5 starts.
    actor.motions[5][0][1] = actor.posY % 16;
    snapToTile(actor, actor.bounds[actor.facing == 64 ? 2 : 0] + 16 * (actor.facing == 64 ? -1 : 1), actor.posY);
    setAction(actor, 5, 0);
  }

  private void tryGrab(PlayerStats actor)
  {
    // Looks for a kind-7 tile at four spots, and the first match wins. In the actor's column one
    // tile up or at posY, it gives 60 then 61; in the column behind, it gives 61 then 62.
    if (map.checkTile(actor.posX, actor.posY - 16, actor.facing, 7))
    {
      setAction(actor, 60, 61);
      snapToTile(actor, actor.posX, actor.posY - 16);
      return;
    }
    if (map.checkTile(actor.posX, actor.posY, actor.facing, 7))
    {
      setAction(actor, 60, 61);
      snapToTile(actor, actor.posX, actor.posY);
      return;
    }
    if (map.checkTile(actor.posX - 16 * (actor.facing == 64 ? 1 : -1), actor.posY - 16, actor.facing, 7))
    {
      setAction(actor, 61, 62);
      snapToTile(actor, actor.posX, actor.posY - 16);
      return;
    }
    if (map.checkTile(actor.posX - 16 * (actor.facing == 64 ? 1 : -1), actor.posY, actor.facing, 7))
    {
      setAction(actor, 61, 62);
      snapToTile(actor, actor.posX, actor.posY);
    }
  }

  private void updateAction(PlayerStats actor)
  {
    // Most branches return right after a setAction. Where they do not, a later setAction in the
    // same call overrides the earlier one. Probes ahead use posX + 16 * (1 when facing 64, else
    // -1).
    switch (getAction(actor))
    {
    // Action 0 checks only on tick 0. A kind-0 tile at posY starts a fall; otherwise, standing on
    // a kind-1 box, y snaps to the row middle (posY 203 becomes 200). Hazards are checked last.
    case 0:
      if (actor.tick == 0)
      {
        if (map.checkTile(actor.posX, actor.posY, actor.facing, 0))
        {
          startFall(actor, 0);
        }
        else if (map.checkBox(actor.bounds, actor.facing, 1) && actor.posY % 16 != 8)
        {
          actor.posY = actor.posY / 16 * 16 + 8;
        }
        checkHazards(actor);
        return;
      }
      break;
    // Action 1: a kind-3 box hit goes through hitWall back to 0. A kind-0 tile starts a fall on
    // tick 0; on later ticks it picks 11, 12 or 67, which returns to 0.
    case 1:
      {
        if (map.checkBox(actor.bounds, actor.facing, 3))
        {
          hitWall(actor, 0);
        }
        else if (map.checkTile(actor.posX, actor.posY, actor.facing, 0))
        {
          if (actor.tick == 0)
          {
            startFall(actor, 1);
          }
          else
          {
            if (map.checkTile(actor.posX, actor.posY + 16, actor.facing, 1))
            {
              setAction(actor, 11, 1);
            }
            else if (map.checkTile(actor.posX, actor.posY + 32, actor.facing, 1))
            {
              setAction(actor, 12, 1);
            }
            else
            {
              setAction(actor, 67, 0);
            }
            snapToTile(actor, actor.posX, actor.posY);
          }
        }
        else if (map.checkBox(actor.bounds, actor.facing, 1) && actor.posY % 16 != 8)
        {
          actor.posY = actor.posY / 16 * 16 + 8;
        }
        checkHazards(actor);
        return;
      }
    // Action 2: a kind-3 box hit gives 9, and a kind-0 tile falls. On a kind-1 box, x moves back
    // by posX % 4 unless posX % 16 is 4 (posX 102 facing 64 becomes 100), y snaps to the row
    // middle, and status 4 drops the action to 1.
    case 2:
      {
        if (map.checkBox(actor.bounds, actor.facing, 3))
        {
          hitWall(actor, 9);
        }
        else if (map.checkTile(actor.posX, actor.posY, actor.facing, 0))
        {
          startFall(actor, 2);
        }
        else if (map.checkBox(actor.bounds, actor.facing, 1))
        {
          if (actor.posX % 16 != 4)
          {
            actor.posX += actor.posX % 4 * (actor.facing == 64 ? -1 : 1);
          }
          if (actor.posY % 16 != 8)
          {
            actor.posY = actor.posY / 16 * 16 + 8;
          }
          if (actor.status == 4)
          {
            setAction(actor, 1, 1);
            undoMove(actor);
          }
        }
        checkHazards(actor);
        return;
      }
    case 3:
      // On tick 0, probes in this order: kind 4 ahead one tile up gives 48; kind 2 ahead one or
      // two tiles up gives 14 or 15; an open tile behind with kind 2 overhead three tiles up gives
      // 16; kind 4 or kind 2 ahead three tiles up gives 66 or 17. With no match, the action
      // returns to 0 once its animation is done.
      if (actor.tick == 0)
      {
        if (map.checkTile(actor.posX + 16 * (actor.facing == 64 ? 1 : -1), actor.posY - 16, actor.facing, 4))
        {
          setAction(actor, 48, 0);
          snapToTile(actor, actor.posX, actor.posY);
          return;
        }
        if (map.checkTile(actor.posX + 16 * (actor.facing == 64 ? 1 : -1), actor.posY - 16, actor.facing, 2))
        {
          setAction(actor, 14, 0);
          snapToTile(actor, actor.posX, actor.posY);
          return;
        }
        if (map.checkTile(actor.posX + 16 * (actor.facing == 64 ? 1 : -1), actor.posY - 32, actor.facing, 2))
        {
          setAction(actor, 15, 0);
          snapToTile(actor, actor.posX, actor.posY);
          return;
        }
        if (map.checkTile(actor.posX + 16 * (actor.facing == 64 ? -1 : 1), actor.posY - 48, actor.facing, 0) && map.checkTile(actor.posX, actor.posY - 48, actor.facing, 2))
        {
          setAction(actor, 16, 0);
          snapToTile(actor, actor.posX, actor.posY);
          return;
        }
        if (map.checkTile(actor.posX + 16 * (actor.facing == 64 ? 1 : -1), actor.posY - 48, actor.facing, 4))
        {
          setAction(actor, 66, 7);
          snapToTile(actor, actor.posX, actor.posY);
          return;
        }
        if (map.checkTile(actor.posX + 16 * (actor.facing == 64 ? 1 : -1), actor.posY - 48, actor.facing, 2))
        {
          setAction(actor, 17, 0);
          snapToTile(actor, actor.posX, actor.posY);
          return;
        }
      }
      if (actor.animDone == 1)
      {
        setAction(actor, 0, 0);
        return;
      }
      break;
    case 4:
      // Action 4 reacts per tick. Tick 0 realigns, repeats the step and refreshes bounds. Ticks
      // 1-6 probe ahead for kind-2 and kind-3 tiles, and a kind-3 box hit during ticks 1-6 starts
      // the recoil. When the animation is done it becomes 2.
      switch (actor.tick)
      {
      case 0:
        undoMove(actor);
        snapToTile(actor, actor.posX, actor.posY);
        move(actor);
        updateBounds(actor);
        break;
      case 1:
        if (map.checkTile(actor.posX + 16 * (actor.facing == 64 ? 1 : -1), actor.posY - 16, actor.facing, 2))
        {
          setAction(actor, 30, 2);
          snapToTile(actor, actor.posX, actor.posY);
          return;
        }
        break;
      case 2:
      case 3:
        if (map.checkTile(actor.posX + 16 * (actor.facing == 64 ? 1 : -1), actor.posY, actor.facing, 2))
        {
          setAction(actor, 31, 2);
          snapToTile(actor, actor.posX, actor.posY);
          return;
        }
        if (map.checkTile(actor.posX + 16 * (actor.facing == 64 ? 1 : -1), actor.posY - 16, actor.facing, 2))
        {
          setAction(actor, 32, 7);
          snapToTile(actor, actor.posX, actor.posY);
          return;
        }
        break;
      case 5:
        // This request for 2 can be replaced by a later match in the same tick.
        if (map.checkTile(actor.posX, actor.posY, actor.facing, 1))
        {
          setAction(actor, 2, 2);
        }
        if (map.checkTile(actor.posX + 16 * (actor.facing == 64 ? 1 : -1), actor.posY - 16, actor.facing, 2))
        {
          if (!map.checkTile(actor.posX, actor.posY + 16, actor.facing, 1))
          {
            setAction(actor, 46, 7);
            snapToTile(actor, actor.posX, actor.posY - 16);
            return;
          }
          break;
        }
        if (map.checkTile(actor.posX + 16 * (actor.facing == 64 ? 1 : -1), actor.posY, actor.facing, 2))
        {
          if (map.checkTile(actor.posX, actor.posY + 32, actor.facing, 1))
          {
            setAction(actor, 65, 0);
            snapToTile(actor, actor.posX, actor.posY + 16);
            return;
          }
          if (!map.checkTile(actor.posX, actor.posY + 16, actor.facing, 1))
          {
            setAction(actor, 46, 7);
            snapToTile(actor, actor.posX, actor.posY);
            return;
          }
        }
        break;
      case 6:
        if (map.checkTile(actor.posX + 16 * (actor.facing == 64 ? -1 : 1), actor.posY, actor.facing, 1) && map.checkTile(actor.posX, actor.posY, actor.facing, 3))
        {
          setAction(actor, 64, 0);
          snapToTile(actor, actor.posX + 16 * (actor.facing == 64 ? -1 : 1), actor.posY);
          return;
        }
        break;
      default:
        break;
      }
      if (actor.tick > 0 && actor.tick <= 6 && map.checkBox(actor.bounds, actor.facing, 3))
      {
        startRecoil(actor);
        return;
      }
      if (actor.animDone == 1)
      {
        setAction(actor, 2, 2);
        undoMove(actor);
      }
      break;
    case 5:
      // From tick 3 a kind-1 tile one tile up ends action 5 as 8 at that row. At any tick, a
      // kind-1 tile at posY ends it as 8.
      if (actor.tick >= 3 && map.checkTile(actor.posX, actor.posY - 16, actor.facing, 1))
      {
        setAction(actor, 8, 0);
        snapToTile(actor, actor.posX, actor.posY - 16);
        return;
      }
      if (map.checkTile(actor.posX, actor.posY, actor.facing, 1))
      {
        setAction(actor, 8, 0);
        snapToTile(actor, actor.posX, actor.posY);
        return;
      }
      break;
    case 6:
      {
        // Action 6 is entered from a landing while rollHeld. It stops on kind-3 boxes as 9 and
        // falls on kind-0 tiles, then takes nextAction, which is the baseAction saved before the
        // fall.
        if (map.checkBox(actor.bounds, actor.facing, 3))
        {
          hitWall(actor, 9);
          return;
        }
        if (map.checkTile(actor.posX, actor.posY, actor.facing, 0))
        {
          startFall(actor, 1);
          return;
        }
        checkHazards(actor);
        if (actor.animDone == 1)
        {
          setAction(actor, actor.nextAction, actor.nextAction);
          undoMove(actor);
          return;
        }
        break;
      }
    // Action 7 stays until key 2 or 8 changes it to 22 or 24.
    case 7:
      return;
    case 8:
    case 9:
    case 10:
    case 16:
    case 17:
    case 20:
    case 21:
    case 25:
    case 26:
    case 28:
    case 29:
    case 30:
    case 31:
    case 32:
    case 39:
    case 42:
    case 46:
    case 56:
    case 58:
    case 59:
    case 63:
    case 64:
    case 65:
    case 66:
    case 67:
    case 70:
    case 71:
      // These actions only wait for their held animation to end, then take nextAction and undo
      // this pass's step.
      if (actor.animDone == 1)
      {
        setAction(actor, actor.nextAction, actor.nextAction);
        undoMove(actor);
        return;
      }
      break;
    case 11:
      // A kind-3 tile ahead turns 11 into 64 at tick 1; action 12 does the same at tick 2.
      if (actor.tick == 1 && map.checkTile(actor.posX + 16 * (actor.facing == 64 ? 1 : -1), actor.posY, actor.facing, 3))
      {
        setAction(actor, 64, 0);
        snapToTile(actor, actor.posX, actor.posY);
      }
      if (actor.animDone == 1)
      {
        setAction(actor, actor.nextAction, actor.nextAction);
        undoMove(actor);
        return;
      }
      break;
    case 12:
      if (actor.tick == 2 && map.checkTile(actor.posX + 16 * (actor.facing == 64 ? 1 : -1), actor.posY, actor.facing, 3))
      {
        setAction(actor, 64, 0);
        snapToTile(actor, actor.posX, actor.posY);
      }
      if (actor.animDone == 1)
      {
        setAction(actor, actor.nextAction, actor.nextAction);
        undoMove(actor);
        return;
      }
      break;
    case 13:
      // Action 13: tick 0 catches a kind-2 tile ahead, and tick 1 moves onto kind 1 ahead as 47.
      // Before tick 2, box hits recoil and a kind-1 tile at posY lands as 19. From tick 2 on,
      // kind-2 tiles ahead are caught, grabHeld tries tryGrab, and a landing becomes 6 only when
      // rollHeld is set and tick is below params[20].
      switch (actor.tick)
      {
      case 0:
        if (map.checkTile(actor.posX + 16 * (actor.facing == 64 ? 1 : -1), actor.posY - 16, actor.facing, 2))
        {
          setAction(actor, 46, 7);
          snapToTile(actor, actor.posX, actor.posY - 16);
          return;
        }
        if (map.checkTile(actor.posX + 16 * (actor.facing == 64 ? 1 : -1), actor.posY, actor.facing, 2))
        {
          setAction(actor, 46, 7);
          snapToTile(actor, actor.posX, actor.posY);
          return;
        }
        break;
      case 1:
        if (map.checkTile(actor.posX + 16 * (actor.facing == 64 ? 1 : -1), actor.posY, actor.facing, 1))
        {
          setAction(actor, 47, 20);
          snapToTile(actor, actor.posX + 16 * (actor.facing == 64 ? 1 : -1), actor.posY);
          return;
        }
        break;
      default:
        break;
      }
      if (actor.tick < 2)
      {
        if (map.checkBox(actor.bounds, actor.facing, 3))
        {
          startRecoil(actor);
        }
        else if (map.checkTile(actor.posX, actor.posY, actor.facing, 1))
        {
          setAction(actor, 19, 20);
          snapToTile(actor, actor.posX, actor.posY);
        }
      }
      if (actor.tick >= 2)
      {
        if (map.checkTile(actor.posX + 16 * (actor.facing == 64 ? 1 : -1), actor.posY - 32, actor.facing, 2))
        {
          if (!map.checkTile(actor.posX, actor.posY - 16, actor.facing, 1) && !map.checkTile(actor.posX, actor.posY, actor.facing, 1))
          {
            setAction(actor, 46, 7);
            snapToTile(actor, actor.posX, actor.posY - 32);
          }
        }
        else if (map.checkTile(actor.posX + 16 * (actor.facing == 64 ? 1 : -1), actor.posY - 16, actor.facing, 2) && !map.checkTile(actor.posX, actor.posY, actor.facing, 1)
            && !map.checkTile(actor.posX, actor.posY + 16, actor.facing, 1))
        {
          setAction(actor, 46, 7);
          snapToTile(actor, actor.posX, actor.posY - 16);
        }
        if (actor.grabHeld)
        {
          tryGrab(actor);
        }
        if (map.checkTile(actor.posX, actor.posY - 16, actor.facing, 1))
        {
          if (actor.tick < params[20] && actor.rollHeld)
          {
            setAction(actor, 6, actor.baseAction);
          }
          else
          {
            setAction(actor, 19, 20);
          }
          snapToTile(actor, actor.posX, actor.posY - 16);
        }
        else if (map.checkTile(actor.posX, actor.posY, actor.facing, 1))
        {
          if (actor.tick < params[20] && actor.rollHeld)
          {
            setAction(actor, 6, actor.baseAction);
          }
          else
          {
            setAction(actor, 19, 20);
          }
          snapToTile(actor, actor.posX, actor.posY);
        }
      }
      // rollHeld and grabHeld clear two ticks after the key press that stamped markTick, and again
      // at tick 0.
      if (actor.markTick + 2 == actor.tick)
      {
        clearRoll(actor);
        clearGrab(actor);
      }
      if (actor.tick == 0)
      {
        clearRoll(actor);
        clearGrab(actor);
        return;
      }
      break;
    case 14:
    case 15:
    case 50:
    case 51:
      // These four end without undoMove, so this pass's step is kept.
      if (actor.animDone == 1)
      {
        setAction(actor, actor.nextAction, actor.nextAction);
        return;
      }
      break;
    case 18:
      {
        // Reads layer-3 values 16, 32 and 48 pixels ahead and picks an action by value range. For
        // several ranges, facing 64 tests one cell farther than facing 256. Values 11 or 12 ahead,
        // or 18 in the facing-dependent cell, give 39; with no match the result is 45, after a
        // kind-5 or kind-6 test for 10.
        int near = map.tileAt(actor.posX + 16 * (actor.facing == 64 ? 1 : -1), actor.posY, 3);
        int mid = map.tileAt(actor.posX + 32 * (actor.facing == 64 ? 1 : -1), actor.posY, 3);
        int far = map.tileAt(actor.posX + 48 * (actor.facing == 64 ? 1 : -1), actor.posY, 3);
        if (mid >= 0 && mid <= 3)
        {
          setAction(actor, 33, 2);
          snapToTile(actor, actor.posX, actor.posY);
          return;
        }
        if (actor.facing == 64 && (mid == 16 || mid == 17) || actor.facing == 256 && (near == 16 || near == 17))
        {
          setAction(actor, 50, 2);
          snapToTile(actor, actor.posX, actor.posY);
          return;
        }
        if (mid >= 4 && mid <= 8)
        {
          setAction(actor, 36, 2);
          snapToTile(actor, actor.posX, actor.posY);
          return;
        }
        if (actor.facing == 64 && far >= 9 && far <= 10 || actor.facing == 256 && mid >= 9 && mid <= 10)
        {
          setAction(actor, 38, 2);
          snapToTile(actor, actor.posX, actor.posY);
          return;
        }
        if (mid != 11 && mid != 12 && (actor.facing != 64 || mid != 18) && (actor.facing != 256 || near != 18))
        {
          if (actor.facing == 64 && mid == 19 || actor.facing == 256 && near == 19)
          {
            setAction(actor, 52, 2);
            snapToTile(actor, actor.posX, actor.posY);
            return;
          }
          if (mid == 20)
          {
            setAction(actor, 44, 2);
            snapToTile(actor, actor.posX, actor.posY);
            return;
          }
          if (actor.facing == 64 && (far == 21 || far == 22) || actor.facing == 256 && (mid == 21 || mid == 22))
          {
            setAction(actor, 54, 0);
            snapToTile(actor, actor.posX, actor.posY);
            return;
          }
          if (map.checkTile(actor.posX, actor.posY, actor.facing, 5) && actor.facing == 64 || map.checkTile(actor.posX, actor.posY, actor.facing, 6) && actor.facing == 256)
          {
            setAction(actor, 10, 53);
            snapToTile(actor, actor.posX, actor.posY);
            return;
          }
          setAction(actor, 45, 2);
          return;
        }
        setAction(actor, 39, 0);
        snapToTile(actor, actor.posX, actor.posY);
        return;
      }
    case 19:
    case 47:
      // The action becomes 20 once its tick equals lastTick, the tick the previous action reached.
      // Hazards are checked only in its first two ticks.
      if (actor.tick == actor.lastTick)
      {
        setAction(actor, 20, 0);
      }
      if (actor.tick < 2)
      {
        checkHazards(actor);
        return;
      }
      break;
    case 22:
      // On its first tick, action 22 becomes 49 if a kind-4 tile is ahead one tile up.
      if (actor.tick == 0 && map.checkTile(actor.posX + 16 * (actor.facing == 64 ? 1 : -1), actor.posY - 16, actor.facing, 4))
      {
        setAction(actor, 49, 0);
        snapToTile(actor, actor.posX, actor.posY);
      }
      if (actor.animDone == 1)
      {
        setAction(actor, actor.nextAction, actor.nextAction);
        undoMove(actor);
        return;
      }
      break;
    case 23:
      // Probes the column behind on tick 0: kind 1 one tile down gives 28, two down gives 29, and
      // three open tiles give 21 continuing as 7. Otherwise it returns to 0.
      if (actor.tick == 0)
      {
        if (map.checkTile(actor.posX + 16 * (actor.facing == 64 ? -1 : 1), actor.posY, actor.facing, 0)
            && map.checkTile(actor.posX + 16 * (actor.facing == 64 ? -1 : 1), actor.posY + 16, actor.facing, 1))
        {
          setAction(actor, 28, 0);
          snapToTile(actor, actor.posX, actor.posY);
          return;
        }
        if (map.checkTile(actor.posX + 16 * (actor.facing == 64 ? -1 : 1), actor.posY, actor.facing, 0)
            && map.checkTile(actor.posX + 16 * (actor.facing == 64 ? -1 : 1), actor.posY + 16, actor.facing, 0)
            && map.checkTile(actor.posX + 16 * (actor.facing == 64 ? -1 : 1), actor.posY + 32, actor.facing, 1))
        {
          setAction(actor, 29, 0);
          snapToTile(actor, actor.posX, actor.posY);
          return;
        }
        if (map.checkTile(actor.posX + 16 * (actor.facing == 64 ? -1 : 1), actor.posY, actor.facing, 0)
            && map.checkTile(actor.posX + 16 * (actor.facing == 64 ? -1 : 1), actor.posY + 16, actor.facing, 0)
            && map.checkTile(actor.posX + 16 * (actor.facing == 64 ? -1 : 1), actor.posY + 32, actor.facing, 0))
        {
          setAction(actor, 21, 7);
          snapToTile(actor, actor.posX, actor.posY);
          return;
        }
        setAction(actor, 0, 0);
        return;
      }
      break;
    case 24:
      // Resolves at once: a kind-1 tile two tiles below gives 25, the same in the next column
      // gives 26, and otherwise 27 continues as 19.
      if (map.checkTile(actor.posX, actor.posY + 32, actor.facing, 1))
      {
        setAction(actor, 25, 0);
        return;
      }
      if (map.checkTile(actor.posX + 16 * (actor.facing == 64 ? 1 : -1), actor.posY + 32, actor.facing, 1))
      {
        setAction(actor, 26, 0);
        return;
      }
      setAction(actor, 27, 19);
      return;
    case 27:
      // From tick 2 on, action 27 lands like 13, without the kind-2 catches.
      if (actor.tick >= 2)
      {
        if (actor.grabHeld)
        {
          tryGrab(actor);
        }
        if (map.checkTile(actor.posX, actor.posY - 16, actor.facing, 1))
        {
          if (actor.tick < params[20] && actor.rollHeld)
          {
            setAction(actor, 6, actor.baseAction);
          }
          else
          {
            setAction(actor, 19, 20);
          }
          snapToTile(actor, actor.posX, actor.posY - 16);
        }
        else if (map.checkTile(actor.posX, actor.posY, actor.facing, 1))
        {
          if (actor.tick < params[20] && actor.rollHeld)
          {
            setAction(actor, 6, actor.baseAction);
          }
          else
          {
            setAction(actor, 19, 20);
          }
          snapToTile(actor, actor.posX, actor.posY);
        }
        if (actor.markTick + 2 == actor.tick)
        {
          clearRoll(actor);
          clearGrab(actor);
        }
      }
      if (actor.tick == 0)
      {
        clearRoll(actor);
        clearGrab(actor);
        return;
      }
      break;
    case 33:
      // Action 33 recoils from box hits through tick 9, and checks kind-0 tiles and hazards once
      // at tick 10.
      if (actor.tick <= 9)
      {
        if (map.checkBox(actor.bounds, actor.facing, 3))
        {
          startRecoil(actor);
          return;
        }
      }
      else if (actor.tick == 10)
      {
        if (map.checkTile(actor.posX, actor.posY, actor.facing, 0))
        {
          startFall(actor, 0);
          return;
        }
        if (checkHazards(actor))
        {
          return;
        }
      }
      if (actor.animDone == 1)
      {
        setAction(actor, actor.nextAction, actor.nextAction);
        undoMove(actor);
        return;
      }
      break;
    case 34:
      {
        // Mirrors action 18 with its own results (35, 51, 37, 52, 54, 44, 39, 45) and without the
        // test for 10.
        int near = map.tileAt(actor.posX + 16 * (actor.facing == 64 ? 1 : -1), actor.posY, 3);
        int mid = map.tileAt(actor.posX + 32 * (actor.facing == 64 ? 1 : -1), actor.posY, 3);
        int far = map.tileAt(actor.posX + 48 * (actor.facing == 64 ? 1 : -1), actor.posY, 3);
        if (mid >= 0 && mid <= 3)
        {
          setAction(actor, 35, 2);
          snapToTile(actor, actor.posX, actor.posY);
          return;
        }
        if (actor.facing == 64 && (mid == 16 || mid == 17) || actor.facing == 256 && (near == 16 || near == 17))
        {
          setAction(actor, 51, 2);
          snapToTile(actor, actor.posX, actor.posY);
          return;
        }
        if (mid >= 4 && mid <= 8 || actor.facing == 64 && far >= 9 && far <= 10 || actor.facing == 256 && mid >= 9 && mid <= 10)
        {
          setAction(actor, 37, 2);
          snapToTile(actor, actor.posX, actor.posY);
          return;
        }
        if (mid != 11 && mid != 12 && (actor.facing != 64 || mid != 18 && mid != 19)
            && (actor.facing != 256 || near != 18 && near != 19))
        {
          if (actor.facing == 64 && mid == 19 || actor.facing == 256 && near == 19)
          {
            setAction(actor, 52, 0);
            snapToTile(actor, actor.posX, actor.posY);
            return;
          }
          if (actor.facing == 64 && (far == 21 || far == 22) || actor.facing == 256 && (mid == 21 || mid == 22))
          {
            setAction(actor, 54, 0);
            snapToTile(actor, actor.posX, actor.posY);
            return;
          }
          if (mid == 20)
          {
            setAction(actor, 44, 2);
            snapToTile(actor, actor.posX, actor.posY);
            return;
          }
          setAction(actor, 45, 2);
          return;
        }
        setAction(actor, 39, 0);
        snapToTile(actor, actor.posX, actor.posY);
        return;
      }
    case 35:
      // Actions 35, 44, 48 and 49 check falling, box hits and hazards only in a two-tick window:
      // 4-5, 4-5, 3-4 and 5-6.
      if (actor.tick >= 4 && actor.tick <= 5)
      {
        if (map.checkTile(actor.posX, actor.posY, actor.facing, 0))
        {
          startFall(actor, 0);
          return;
        }
        if (map.checkBox(actor.bounds, actor.facing, 3))
        {
          hitWall(actor, 9);
          return;
        }
        if (checkHazards(actor))
        {
          return;
        }
      }
      if (actor.animDone == 1)
      {
        setAction(actor, actor.nextAction, actor.nextAction);
        return;
      }
      break;
    case 36:
    case 37:
      // Actions 36 and 37 recoil from box hits at ticks 6-7, and action 38 at ticks 5-8.
      if (actor.tick >= 6 && actor.tick <= 7 && map.checkBox(actor.bounds, actor.facing, 3))
      {
        startRecoil(actor);
        return;
      }
      if (actor.animDone == 1)
      {
        setAction(actor, actor.nextAction, actor.nextAction);
        return;
      }
      break;
    case 38:
      if (actor.tick >= 5 && actor.tick <= 8 && map.checkBox(actor.bounds, actor.facing, 3))
      {
        startRecoil(actor);
        return;
      }
      if (actor.animDone == 1)
      {
        setAction(actor, actor.nextAction, actor.nextAction);
        return;
      }
      break;
    case 40:
      {
        // Snaps y to the row middle and returns to 0 once stamina reaches params[27].
        if (map.checkBox(actor.bounds, actor.facing, 1) && actor.posY % 16 != 8)
        {
          actor.posY = actor.posY / 16 * 16 + 8;
        }
        if (actor.stamina >= params[27])
        {
          setAction(actor, 0, 0);
        }
        checkHazards(actor);
        return;
      }
    case 44:
      if (actor.tick >= 4 && actor.tick <= 5)
      {
        if (map.checkTile(actor.posX, actor.posY, actor.facing, 0))
        {
          startFall(actor, 0);
          return;
        }
        if (map.checkBox(actor.bounds, actor.facing, 3))
        {
          hitWall(actor, 9);
          return;
        }
        if (checkHazards(actor))
        {
          return;
        }
      }
      if (actor.animDone == 1)
      {
        setAction(actor, actor.nextAction, actor.nextAction);
        return;
      }
      break;
    case 45:
      // A box hit at any tick turns action 45 into 9.
      if (map.checkBox(actor.bounds, actor.facing, 3))
      {
        hitWall(actor, 9);
      }
      if (actor.animDone == 1)
      {
        setAction(actor, actor.nextAction, actor.nextAction);
        return;
      }
      break;
    case 48:
      if (actor.tick >= 3 && actor.tick <= 4)
      {
        if (map.checkTile(actor.posX, actor.posY, actor.facing, 0))
        {
          startFall(actor, 0);
          return;
        }
        if (map.checkBox(actor.bounds, actor.facing, 3))
        {
          hitWall(actor, 9);
          return;
        }
        if (checkHazards(actor))
        {
          return;
        }
      }
      if (actor.animDone == 1)
      {
        setAction(actor, actor.nextAction, actor.nextAction);
        undoMove(actor);
        return;
      }
      break;
    case 49:
      if (actor.tick >= 5 && actor.tick <= 6)
      {
        if (map.checkTile(actor.posX, actor.posY, actor.facing, 0))
        {
          startFall(actor, 0);
          return;
        }
        if (map.checkBox(actor.bounds, actor.facing, 3))
        {
          hitWall(actor, 9);
          return;
        }
        if (checkHazards(actor))
        {
          return;
        }
      }
      if (actor.animDone == 1)
      {
        setAction(actor, actor.nextAction, actor.nextAction);
        undoMove(actor);
        return;
      }
      break;
    case 52:
      // Action 52 checks hazards only at tick 10.
      if (actor.tick == 10 && checkHazards(actor))
      {
        return;
      }
      if (actor.animDone == 1)
      {
        setAction(actor, actor.nextAction, actor.nextAction);
        undoMove(actor);
        return;
      }
      break;
    case 53:
      // Action 53 ends at tick 6, so comboSwing can only act up to tick 5.
      if (actor.tick == 6)
      {
        setAction(actor, 24, 0);
        return;
      }
      break;
    case 54:
      // Action 54 recoils from box hits in ticks 11-13, and checks falling, box hits and hazards
      // in ticks 14-15.
      if (actor.tick >= 11 && actor.tick <= 13)
      {
        if (map.checkBox(actor.bounds, actor.facing, 3))
        {
          startRecoil(actor);
          return;
        }
      }
      else if (actor.tick >= 14 && actor.tick <= 15)
      {
        if (map.checkTile(actor.posX, actor.posY, actor.facing, 0))
        {
          startFall(actor, 0);
          return;
        }
        if (map.checkBox(actor.bounds, actor.facing, 3))
        {
          hitWall(actor, 9);
          return;
        }
        if (checkHazards(actor))
        {
          return;
        }
      }
      if (actor.animDone == 1)
      {
        setAction(actor, actor.nextAction, actor.nextAction);
        undoMove(actor);
        return;
      }
      break;
    case 55:
      // At tick 3, a kind-2 tile ahead one tile down gives 70, and one level with posY gives 59.
      // At tick 4, one a tile up gives 7.
      if (actor.tick == 3)
      {
        if (map.checkTile(actor.posX + 16 * (actor.facing == 64 ? 1 : -1), actor.posY + 16, actor.facing, 2))
        {
          setAction(actor, 70, 0);
          snapToTile(actor, actor.posX, actor.posY);
        }
        else if (map.checkTile(actor.posX + 16 * (actor.facing == 64 ? 1 : -1), actor.posY, actor.facing, 2))
        {
          setAction(actor, 59, 0);
          snapToTile(actor, actor.posX, actor.posY);
        }
      }
      else if (actor.tick == 4 && map.checkTile(actor.posX + 16 * (actor.facing == 64 ? 1 : -1), actor.posY - 16, actor.facing, 2))
      {
        setAction(actor, 7, 7);
      }
      if (actor.animDone == 1)
      {
        setAction(actor, actor.nextAction, actor.nextAction);
        undoMove(actor);
        return;
      }
      break;
    case 57:
      // Action 57 becomes 58 if a kind-1 tile is at posY at tick 3.
      if (actor.tick == 3 && map.checkTile(actor.posX, actor.posY, actor.facing, 1))
      {
        setAction(actor, 58, 0);
        snapToTile(actor, actor.posX, actor.posY);
      }
      if (actor.animDone == 1)
      {
        setAction(actor, actor.nextAction, actor.nextAction);
        undoMove(actor);
        return;
      }
      break;
    case 60:
      // When 60 is done, the actor moves one tile forward and enters its nextAction (61) with 62
      // to follow.
      if (actor.animDone == 1)
      {
        setAction(actor, actor.nextAction, 62);
        undoMove(actor);
        snapToTile(actor, actor.posX + 16 * (actor.facing == 64 ? 1 : -1), actor.posY);
        return;
      }
      break;
    case 61:
      // The facing flips at tick 5 and again when the animation ends, then the action takes
      // nextAction with 63 to follow.
      if (actor.tick == 5)
      {
        if (actor.facing == 64)
        {
          actor.facing = 256;
        }
        else
        {
          actor.facing = 64;
        }
      }
      if (actor.animDone == 1)
      {
        if (actor.facing == 64)
        {
          actor.facing = 256;
        }
        else
        {
          actor.facing = 64;
        }
        setAction(actor, actor.nextAction, 63);
        return;
      }
      break;
    case 62:
      // Waits for a kind-1 tile at posY, then aligns and takes nextAction with 0 to follow.
      if (map.checkTile(actor.posX, actor.posY, actor.facing, 1))
      {
        setAction(actor, actor.nextAction, 0);
        snapToTile(actor, actor.posX, actor.posY);
        return;
      }
      break;
    default:
      break;
    }
  }

  public final int getAction(PlayerStats actor)
  {
    // A null actor reads as action 0.
    if (actor == null)
    {
      return 0;
    }
    return actor.action;
  }

  public final void setAction(PlayerStats actor, int action, int next)
  {
    // Effects run in order: heat or refusal, then score and popup, then damage and stamina unless
    // status is 2, then the restTicks reset, and last the action itself with next as its
    // follow-up.
    if (actor == null)
    {
      return;
    }
    boolean apply = true;
    switch (action)
    {
    case 33:
    case 35:
    case 36:
    case 37:
    case 38:
    case 39:
    case 44:
    case 50:
    case 51:
    case 52:
    case 54:
    case 60:
    case 61:
      // These actions add params[11] heat when heatEnabled. In status 4 they are refused and the
      // action stays unchanged.
      if (actor.status != 4)
      {
        if (heatEnabled)
        {
          actor.addHeat(params[11]);
        }
        break;
      }
      apply = false;
      break;
    default:
      break;
    }
    // Scores and popups here depend only on the requested id, not on apply.
    switch (action)
    {
    case 33:
    case 36:
    case 38:
    case 50:
      addScore(actor, params[12]);
      addPopup(8);
      break;
    case 35:
    case 37:
    case 39:
    case 44:
    case 51:
    case 52:
    case 54:
    case 60:
    case 61:
      addScore(actor, params[13]);
      addPopup(7);
      break;
    case 55:
      addPopup(8);
      break;
    default:
      break;
    }
    // Status 2 skips every damage and stamina cost below.
    if (actor.status != 2)
    {
      switch (action)
      {
      case 5:
        actor.addHealth(-params[22]);
        actor.onHurt();
        addPopup(1);
        break;
      // tick is still the ending action's tick, since update resets it only afterwards. The bands
      // are tried in order and the first match applies. With params[14..15] = 4..6, a landing at
      // tick 5 costs params[16]; ticks outside every band cost nothing.
      case 8:
      case 19:
        // Landing damage depends on how long the fall lasted.
        if (actor.tick >= params[14] && actor.tick <= params[15])
        {
          actor.addHealth(-params[16]);
          actor.onHurt();
          addPopup(0);
          break;
        }
        if (actor.tick >= params[17] && actor.tick <= params[18])
        {
          actor.addHealth(-params[19]);
          actor.onHurt();
          addPopup(0);
          break;
        }
        if (actor.tick >= params[20])
        {
          actor.addHealth(-params[21]);
          actor.onHurt();
          addPopup(0);
        }
        break;
      case 9:
        actor.addHealth(-params[23]);
        actor.onHurt();
        addPopup(1);
        break;
      case 42:
        actor.addHealth(-params[31]);
        actor.onHurt();
        addPopup(0);
        break;
      case 71:
        actor.addHealth(-params[32]);
        actor.onHurt();
        addPopup(0);
        break;
      default:
        break;
      }
      // Entering any action not listed costs params[24] stamina.
      switch (action)
      {
      case 0:
      case 1:
      case 2:
      case 3:
      case 5:
      case 7:
      case 8:
      case 9:
      case 11:
      case 12:
      case 13:
      case 18:
      case 20:
      case 23:
      case 24:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 34:
      case 40:
      case 41:
      case 42:
      case 43:
      case 47:
      case 53:
      case 62:
      case 63:
        break;
      default:
        actor.addStamina(-params[24]);
        break;
      }
    }
    // restTicks restarts whenever 0 or 1 is entered from another action, so the regeneration in
    // update counts from that moment.
    if (actor.action != 0 && actor.action != 1 && (action == 0 || action == 1))
    {
      map.restTicks = 0;
    }
    if (apply)
    {
      actor.action = action;
      actor.nextAction = next;
      // baseAction keeps the last 0, 1 or 2, and action 6 is given it as its follow-up.
      if (actor.action == 0 || actor.action == 1 || actor.action == 2)
      {
        actor.baseAction = actor.action;
      }
    }
  }

  public final void addScore(PlayerStats actor, int points)
  {
    // Points count only for stages up to 13.
    if (stage <= 13)
    {
      actor.addScore(points);
    }
  }

  public final void loadEvents(int stage)
  {
    // Opens event data 0 for stages up to 13 and data 1 beyond. checkEvents calls parseValues with
    // the event key right after this.
    game.openDataPack("mapevt");
    if (stage <= 13)
    {
      bank.openData(0, 0);
    }
    else
    {
      bank.openData(1, 0);
    }
    bank.clearPack();
  }

  public final void loadTalk(int language, int stage)
  {
    // Talk part 0 covers stages up to 5, part 1 stages 6 to 11, and part 2 the rest. The pack name
    // is "talk_" plus the language number, so language 1 opens "talk_1".
    int part = stage <= 5 ? 0 : stage <= 11 ? 1 : 2;
    game.openDataPack(new StringBuffer("talk_").append(language).toString());
    bank.openData(part, 0);
    bank.clearPack();
  }
}
