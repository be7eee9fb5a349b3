/*
 * Tests soldiers and their drops on level 94: the assertion messages treat actor 7 as type 130 and
 * actor 8 as type 150, and dropped pickups have state 106. count scans the actor array for a state
 * value, and stepUntilPickupsGone runs up to 40 frames until no pickup is left. Together they let
 * drop tests check both how many pickups spawn and that all are collected. Hits are made by
 * calling onEvent(4, kind, damage, hero) directly, and the assertions read state2, health, the
 * hero's action and the stats array.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 6 and 7: soldiers 130 / 150 and the pickups 106 (level 94). */
public class SoldierTest {

    private static int count(int type) {
        int n = 0;
        // Only slots below actorCount are scanned, and null slots are skipped.
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            if (GameCanvas.actors[i] != null && GameCanvas.actors[i].state == type) {
                n++;
            }
        }
        return n;
    }

    private static void stepUntilPickupsGone() {
        for (int i = 0; i < 40 && count(106) > 0; i++) {
            GameHarness.step(1);
        }
    }

    /** the soldier sees the hero come, chases and strikes him; the hero's blows kill it. */
    @Test
    public void soldierChasesStrikesAndFalls() throws Exception {
        GameHarness.load(94);
        Actor hero = GameHarness.hero(), s = GameHarness.find(7);
        GameHarness.hold(GameHarness.code(GameHarness.RIGHT), 8);
        // Steps up to 120 frames, stopping on the first frame where the hero has lost health.
        for (int i = 0; i < 120 && hero.currentHealth == hero.maxHealth; i++) {
            GameHarness.step(1);
        }
        assertTrue("the soldier came toward the hero", s.posX < 150);
        assertTrue("and hit him", hero.currentHealth < hero.maxHealth);
        GameHarness.step(12);
        // Health is set to 8 so that a few blows finish the soldier: each round holds fire for one
        // frame and then waits 9 frames, with at most four rounds.
        s.currentHealth = 8;
        int defeated = GameCanvas.stats[0];
        for (int i = 0; i < 4 && s.currentHealth > 0; i++) {
            GameHarness.hold(GameHarness.code(GameHarness.FIRE), 1);
            GameHarness.step(9);
        }
        assertEquals(0, s.currentHealth);
        assertEquals(defeated + 1, GameCanvas.stats[0]);
    }

    /** the soldier's drops fly to the hero and pay their bonus. */
    @Test
    public void dropsFlyToTheHero() throws Exception {
        GameHarness.load(94);
        Actor hero = GameHarness.hero(), s = GameHarness.find(7);
        hero.currentHealth = 100;
        int bonus = GameCanvas.stats[3];
        // A damage of 999 kills at once; the test expects at least two pickups and, after
        // collecting them, at least 10 more in stats[3].
        s.onEvent(4, 0, 999, hero);
        assertTrue("two bonus items (10 rolls / 5) at least", count(106) >= 2);
        stepUntilPickupsGone();
        assertEquals("all collected", 0, count(106));
        assertTrue(GameCanvas.stats[3] >= bonus + 10);
    }

    /** Rules of executeAction: stun, a guard that takes no damage, a busy 150 that does, death. */
    @Test
    public void hitStunAndDeathBranches() throws Exception {
        GameHarness.load(94);
        Actor hero = GameHarness.hero(), s = GameHarness.find(7), t = GameHarness.find(8);
        // Event kind 11 with no damage stuns: state2 becomes 32 and health stays at 150, and the
        // stun is over 70 frames later.
        s.onEvent(4, 11, 0, hero);
        assertEquals("event 11 stuns 130", 32, s.state2);
        assertEquals(150, s.currentHealth);
        GameHarness.step(70);
        assertFalse("the stun wears off", s.isStunned());

        // When actor 8 is not busy, a hit of 30 leaves health at 180, sets state2 to 17 and puts
        // the hero in action 1027. With state2 at 44 the same hit lowers health to 150 and sets
        // 50, and with 51 state2 stays 51.
        t.onEvent(4, 0, 30, hero);
        assertEquals("150 not busy: no damage, counter", 180, t.currentHealth);
        assertEquals(17, t.state2);
        assertEquals(1027, hero.action);
        t.state2 = 44;
        t.onEvent(4, 0, 30, hero);
        assertEquals("busy 150 takes the hit", 150, t.currentHealth);
        assertEquals(50, t.state2);
        t.state2 = 51;
        t.onEvent(4, 0, 30, hero);
        assertEquals("already recovering (51): the hit does not restart 50", 51, t.state2);

        int defeated = GameCanvas.stats[0];
        s.currentHealth = 10;
        // A hit of 30 on 10 health kills: state2 takes one of three death values, stats[0] rises
        // by one, and 30 frames later actor 7 is gone.
        s.onEvent(4, 0, 30, hero);
        assertTrue(s.state2 == 9 || s.state2 == 27 || s.state2 == 54);
        assertEquals(defeated + 1, GameCanvas.stats[0]);
        GameHarness.step(30);
        assertEquals("the dead soldier is removed", null, GameHarness.find(7));

        GameCanvas.startSequence(GameCanvas.findSequence(50), false);
        GameHarness.step(2);
        Actor spawned = null;
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            Actor a = GameCanvas.actors[i];
            // A soldier spawned by sequence 50 is found by state 130 together with flag 0x40000;
            // if several match, the last one wins.
            if (a != null && a.state == 130 && (a.flags & 0x40000) != 0) {
                spawned = a;
            }
        }
        assertNotNull("sequence 50 spawned a soldier", spawned);
        hero.currentHealth = 100;
        GameHarness.hold(GameHarness.code(GameHarness.RIGHT), 3);
        GameHarness.step(30);
        assertTrue("the spawned soldier strikes the hero", hero.currentHealth < 100);
    }

    /** A stunned soldier in reach is held by the hero, unless another soldier stands between them. */
    @Test
    public void anotherSoldierBetweenKeepsTheHeroFromHoldingAStunnedOne() throws Exception {
        GameHarness.load(94);
        Actor hero = GameHarness.hero(), s = GameHarness.find(7), t = GameHarness.find(8);
        // attributes[24] is set before the stun, and the loop then waits up to 30 frames for
        // state2 34.
        s.attributes[24] = 1;
        s.onEvent(4, 11, 0, hero);
        for (int i = 0; i < 30 && s.state2 != 34; i++) {
            GameHarness.step(1);
        }
        // Subtraction binds tighter than the shift, so s.posX - 30 is shifted as a whole: the hero
        // stands 30 px left of the soldier and the other soldier 50 px left, outside that gap.
        hero.setPosition(s.posX - 30 << 8, hero.posY << 8);
        t.setPosition(s.posX - 50 << 8, t.posY << 8);
        GameHarness.step(1);
        assertTrue("held", (s.flags & 256) != 0);
        // setLinkedObject(null) lets go; the other soldier is then moved 15 px left, between the
        // hero and the soldier, so flag 256 stays clear.
        hero.setLinkedObject(null);
        t.setPosition(s.posX - 15 << 8, t.posY << 8);
        GameHarness.step(1);
        assertEquals("not held past the soldier between", 0, s.flags & 256);
    }

    /** Drop table and pickup caps: health heals up to maxHealth, energy at full becomes bonus. */
    @Test
    public void dropTableAndPickupCaps() throws Exception {
        GameHarness.load(94);
        Actor hero = GameHarness.hero(), t = GameHarness.find(8);
        // The hero is 40 below full and energy is at its maximum, so a killing hit on a busy actor
        // 8 drops exactly two pickups. Health +50 caps at maxHealth, and the energy pickup, with
        // energy already full, adds 5 to stats[3] instead.
        hero.currentHealth = hero.maxHealth - 40;
        Actor.specialEnergy = Actor.specialEnergyMax;
        int bonus = GameCanvas.stats[3];
        t.state2 = 44;
        t.currentHealth = 10;
        t.onEvent(4, 0, 30, hero);
        assertEquals("1 health + 1 energy roll at 100 %", 2, count(106));
        stepUntilPickupsGone();
        assertEquals("40 below full + 50 is capped at full", hero.maxHealth, hero.currentHealth);
        assertEquals(Actor.specialEnergyMax, Actor.specialEnergy);
        assertEquals("the energy drop turned into a bonus", bonus + 5, GameCanvas.stats[3]);
    }
}
