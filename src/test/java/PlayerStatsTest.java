/*
 * Each test builds its own PlayerStats and pushes it through a sequence of adds, asserting the
 * running value after each step, so the expected numbers follow from the previous step, starting
 * from zero.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The counters of a run: clamps, cheat pins, heat reset on hurt, score cap. */
public class PlayerStatsTest {

    @Test
    public void healthStaminaAndHeatStayWithinZeroToHundred() {
        PlayerStats p = new PlayerStats();
        p.addHealth(60);
        p.addHealth(-25);
        p.addStamina(70);
        p.addStamina(-30);
        p.addHeat(45);
        p.addHeat(-5);
        // From zero: 60-25=35, 70-30=40, 45-5=40, so no clamp has acted yet.
        assertEquals(35, p.health);
        assertEquals(40, p.stamina);
        assertEquals(40, p.heat);
        p.addHealth(80);
        p.addStamina(61);
        p.addHeat(75);
        // 35+80=115, 40+61=101 and 40+75=115 each clamp to 100.
        assertEquals(100, p.health);
        assertEquals(100, p.stamina);
        assertEquals(100, p.heat);
        p.addHealth(-130);
        p.addStamina(-101);
        p.addHeat(-250);
        // Losses larger than the current value stop at 0 instead of going negative.
        assertEquals(0, p.health);
        assertEquals(0, p.stamina);
        assertEquals(0, p.heat);
    }

    @Test
    public void infiniteHealthAndShieldPinTheirGaugeAtFull() {
        PlayerStats p = new PlayerStats();
        p.addHealth(30);
        p.addStamina(30);
        p.infiniteHealth = true;
        p.addHealth(-50);
        // Health was 30; with the flag set, even a loss leaves it at 100.
        assertEquals(100, p.health);
        assertEquals(30, p.stamina); // the health cheat leaves stamina alone
        p.infiniteStamina = true;
        p.addStamina(-90);
        assertEquals(100, p.stamina);
        p.infiniteHealth = false;
        p.addHealth(-50);
        // With the flag cleared, 100-50 applies normally.
        assertEquals(50, p.health);
    }

    @Test
    public void hurtEmptiesTheHeatOnlyInNormalStatus() {
        PlayerStats p = new PlayerStats();
        p.addHeat(70);
        p.status = 2; // overheated
        p.onHurt();
        assertEquals(70, p.heat);
        p.status = 4; // timed item status
        p.onHurt();
        assertEquals(70, p.heat);
        p.status = 0;
        p.onHurt();
        assertEquals(0, p.heat);
    }

    @Test
    public void scoreIsCappedAtOneHundredMillion() {
        PlayerStats p = new PlayerStats();
        p.addScore(99999900);
        p.addScore(50);
        assertEquals(99999950, p.score);
        p.addScore(51);
        // 99999950+51=100000001 clamps to the cap; the later -300 shows the cap does not block
        // losses.
        assertEquals(100000000, p.score);
        p.addScore(-300);
        assertEquals(99999700, p.score);
    }
}
