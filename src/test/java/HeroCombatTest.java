/*
 * Drives level 93 through GameHarness to check the hero's chained attacks, knockback, the special
 * and its energy cost, the stun and the mash meter, hit damage against the Tuning table, and
 * guarding, taking hits, dying and being halted. start() reloads the level, caches soldier 7 and
 * clears the shared special energy, so every test begins with none. Damage is measured by sampling
 * the soldier's health around single ticks.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Jobs 5 and 10 on level 93: the hero, soldier 7 (130, combo sequence 6) and mash zone 10 on it. */
public class HeroCombatTest {

    /**
     * Reassigned by each start(); attack reads it, so start must run first.
     */
    private static Actor soldier;

    private static Actor start() throws Exception {
        GameHarness.load(93);
        soldier = GameHarness.find(7);
        // The energy is static and shared by all tests, so leftover energy would change what the
        // star key does.
        Actor.specialEnergy = 0;
        return GameHarness.hero();
    }

    /** Presses fire every 4 frames for n frames; minMax gets the least/most damage per hit in 1062, 1063. */
    private static void attack(Actor hero, int n, int[] minMax) {
        int fire = GameHarness.code(GameHarness.FIRE);
        for (int i = 0; i < n; i++) {
            if (i % 4 == 0) GameHarness.press(fire);
            if (i % 4 == 2) GameHarness.release(fire);
            // Health and action are sampled before the tick, so a hit counts toward the action the
            // hero had when that tick began.
            int hp = soldier.currentHealth, action = hero.action;
            GameHarness.step(1);
            int k = action == 1062 ? 0 : action == 1063 ? 2 : -1;
            // A hit that ends the soldier's health is left out, so only hits that leave it alive
            // count.
            if (k >= 0 && soldier.currentHealth < hp && soldier.currentHealth > 0) {
                minMax[k] = Math.min(minMax[k], hp - soldier.currentHealth);
                minMax[k + 1] = Math.max(minMax[k + 1], hp - soldier.currentHealth);
            }
        }
        GameHarness.release(fire);
    }

    private static void special() {
        // Exactly the special's cost, so the test can check that it drops to 0.
        Actor.specialEnergy = 150;
        GameHarness.press(Canvas.KEY_STAR);
        GameHarness.step(1);
        GameHarness.release(Canvas.KEY_STAR);
    }

    /** Starts the level and stuns the soldier with the special. */
    private static Actor stunSoldier() throws Exception {
        Actor hero = start();
        GameHarness.step(14);
        special();
        GameHarness.step(8);
        return hero;
    }

    @Test
    public void attackChainHitsPushesBackAndSpecialSpendsEnergy() throws Exception {
        Actor hero = start();
        GameHarness.step(30);
        // Minimums start at 999 and maximums at 0, so unrecorded slots are easy to tell apart.
        int[] d = {999, 0, 999, 0};
        attack(hero, 14, d);
        assertEquals("attack, then the chained second attack", 1063, hero.action);
        assertTrue("the soldier was hit", soldier.currentHealth < 150);
        assertTrue("and knocked back", soldier.posX > 100);
        GameHarness.step(40);
        special();
        assertEquals(1078, hero.action);
        assertEquals("the special costs 150 energy", 0, Actor.specialEnergy);
    }

    @Test
    public void stunnedSoldierIsComboedAndTheMashMeterFills() throws Exception {
        Actor hero = stunSoldier();
        assertEquals("stunned by the special", 34, soldier.state2);
        assertTrue(soldier.isStunned());
        GameHarness.press(Canvas.KEY_NUM5);
        GameHarness.step(3);
        assertTrue("the meter fills while 5 is mashed", GameCanvas.meterFill > 0 && GameCanvas.meterTicks > 0);
        GameHarness.step(6);
        assertEquals("full: the meter flashes", -1, GameCanvas.meterFill);
        GameHarness.release(Canvas.KEY_NUM5);
        soldier.currentHealth = 28; // one hit per swing (8..12, then 20..28): two swings beat it while stunned
        attack(hero, 24, new int[4]);
        assertEquals("beaten while stunned: the combo ends it, it is removed", 11, soldier.state2);
        assertEquals("a stunned soldier does not strike", hero.maxHealth, hero.currentHealth);
    }

    @Test
    public void hitDamageComesFromTuningTableRanges() throws Exception {
        Actor hero = stunSoldier();
        int[] d = {999, 0, 999, 0};
        attack(hero, 40, d); // the first 1062 swing falls short; the second chain's lands
        // The d[1] > 0 and d[3] > 0 checks stop an untouched minimum of 999 from passing on its
        // own.
        assertTrue("1062: table 0-1", d[0] >= Tuning.hitDamage[0] && d[1] <= Tuning.hitDamage[1] && d[1] > 0);
        assertTrue("1063: table 2-3", d[2] >= Tuning.hitDamage[2] && d[3] <= Tuning.hitDamage[3] && d[3] > 0);
    }

    @Test
    public void heroHitBlockDeathAndIgnoredHits() throws Exception {
        Actor hero = start();
        GameHarness.press(Canvas.KEY_NUM0);
        GameHarness.step(2);
        assertEquals("guard", 1025, hero.action);
        // Event 4 with the soldier as source stands for the soldier's blow.
        hero.onEvent(4, 0, 0, soldier);
        assertEquals("blocked", 1026, hero.action);
        assertEquals(hero.maxHealth, hero.currentHealth);
        GameHarness.release(Canvas.KEY_NUM0);
        GameHarness.step(12);
        hero.currentHealth = 100;
        hero.onEvent(4, 0, 0, soldier);
        int hp = hero.currentHealth;
        // From 100 health, a blow of 40 to 50 leaves 50 to 60.
        assertTrue("soldier damage 40..50", hp >= 50 && hp <= 60);
        // The heaviest blow, leaving exactly 50, is expected to give action 10; any other gives 8.
        assertEquals(hp == 50 ? 10 : 8, hero.action);
        hero.onEvent(44, 0, 0, null);
        assertEquals("a hit that empties health kills (checkDead)", 0, hero.currentHealth);
        assertEquals(10, hero.action);
        // After event 0 a further blow must leave the health at 0.
        hero.onEvent(0, 0, 0, null);
        hero.onEvent(4, 0, 0, soldier);
        assertEquals("no hits while halted (event 0)", 0, hero.currentHealth);
    }
}
