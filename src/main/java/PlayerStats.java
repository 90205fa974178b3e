/**
 * Counters for a run; health, shield and gauge stay within 0 to 100.
 */
public final class PlayerStats
{
    public int stage;
    public int level;
    public int combo;
    public int multiplier;
    public int ammo;
    public int bombs;
    public int speed;
    public int lives;
    public int selectedItem = -1;
    public int coins;
    public int kills;
    public int wave;
    public int spawnDelay;
    public int spawnTimer;
    public int cooldown;
    public int phase;
    public int health;
    public int shield;
    public int gauge;
    public int score;
    public int highScore;
    public int timeLeft;
    public int stars;
    public int rank;
    public int bonus;
    public int targetScore;
    public boolean infiniteHealth;
    public boolean infiniteShield;
    public boolean soundOn;
    public boolean vibrateOn;
    public boolean paused;
    public boolean debugMode = false;
    public boolean cheatsOn = false;
    /**
     * One entry for each of 72 sprite ids, filled elsewhere.
     */
    public int[][] spriteFrames = new int[72][];
    public int[][][] animFrames = new int[72][][];
    public int[] inventory = new int[4];

    /**
     * Clamps first, then infiniteHealth forces the full 100, so damage never lowers it while that
     * flag is on.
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
     * Same as addHealth; infiniteShield keeps the shield at 100.
     */
    public final void addShield(int amount)
    {
        shield += amount;
        if (shield >= 100)
        {
            shield = 100;
        }
        else if (shield <= 0)
        {
            shield = 0;
        }
        if (infiniteShield)
        {
            shield = 100;
        }
    }

    public final void addGauge(int amount)
    {
        gauge += amount;
        if (gauge >= 100)
        {
            gauge = 100;
            return;
        }
        if (gauge <= 0)
        {
            gauge = 0;
        }
    }

    /**
     * Empties the gauge only while stage is 0.
     */
    public final void resetGaugeIfIdle()
    {
        if (stage == 0)
        {
            gauge = 0;
        }
    }

    /**
     * Caps at 100000000; negative amounts have no lower bound.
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
