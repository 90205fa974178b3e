/**
 * Counters for a run; health, stamina and heat stay within 0 to 100.
 */
public final class PlayerStats
{
    public int status;
    public int statusTimer;
    public int posX;
    public int startX;
    public int posY;
    public int velX;
    public int velY;
    public int action;
    public int lastAction = -1;
    public int nextAction;
    public int facing;
    public int frame;
    public int animId;
    public int animPos;
    public int animFlags;
    public int animDone;
    /**
     * The add methods below keep health, stamina and heat within 0 to 100.
     */
    public int health;
    public int stamina;
    public int heat;
    public int score;
    public int stageStartScore;
    public int unlockedStage;
    public int tick;
    public int lastTick;
    public int markTick;
    public int baseAction;
    public boolean infiniteHealth;
    public boolean infiniteStamina;
    public boolean noTimeLimit;
    public boolean dropJumpEnabled;
    public boolean runJumpEnabled;
    public boolean rollHeld = false;
    public boolean grabHeld = false;
    /**
     * One entry for each of 72 actions, filled elsewhere.
     */
    public int[][] animations = new int[72][];
    /**
     * One slot per action, as in animations; each slot stays null here until filled.
     */
    public int[][][] motions = new int[72][][];
    public int[] bounds = new int[4];

    /**
     * Adds amount and clamps the result to 0 to 100; with infiniteHealth set, the result is forced
     * to 100 even after a loss. Example: 90 + 25 gives 100, and 10 - 30 gives 0.
     */
    public final void addHealth(int amount)
    {
        health += amount;
        if (health >= 100)
        {
            health = 100;
        }
        else if (health <= 0)
        {
            health = 0;
        }
        if (infiniteHealth)
        {
            health = 100;
        }
    }

    /**
     * Same as addHealth; infiniteStamina keeps the stamina at 100.
     */
    public final void addStamina(int amount)
    {
        stamina += amount;
        if (stamina >= 100)
        {
            stamina = 100;
        }
        else if (stamina <= 0)
        {
            stamina = 0;
        }
        if (infiniteStamina)
        {
            stamina = 100;
        }
    }

    /**
     * Clamps like addHealth but has no override flag, so heat always follows the amount given.
     */
    public final void addHeat(int amount)
    {
        heat += amount;
        if (heat >= 100)
        {
            heat = 100;
            return;
        }
        if (heat <= 0)
        {
            heat = 0;
        }
    }

    /**
     * Empties the heat only while status is 0.
     */
    public final void onHurt()
    {
        if (status == 0)
        {
            heat = 0;
        }
    }

    /**
     * Caps the score at 100000000 from above only; a negative amount can take it below 0.
     */
    public final void addScore(int amount)
    {
        score += amount;
        if (score >= 100000000)
        {
            score = 100000000;
        }
    }
}
