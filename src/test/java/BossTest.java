/*
 * Runs levels 95 and 96 through GameHarness and checks a walking boss's approach and blow rate,
 * how much a hero hit takes off boss 32 from the front and from behind against the Tuning ranges,
 * that boss's death and removal, and the platform phase of boss 34 with its children. Private
 * Actor fields (children, bossLeftSide, bounds, attachedTo) are read through the reflective
 * helper. The helpers load levels and leave the game in the state their callers keep testing, so
 * the order of calls inside each test matters.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Jobs 8 and 9: boss 100 and segment boss 103 (levels 95 and 96). */
public class BossTest {

    /**
     * getDeclaredField finds only fields declared on Actor itself; a missing field throws, which
     * fails the test.
     */
    private static Object get(Actor a, String field) throws Exception {
        java.lang.reflect.Field f = Actor.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(a);
    }

    @Test
    public void bossApproachesAndStrikesOncePerSwing() throws Exception {
        GameHarness.load(95);
        Actor boss = GameHarness.find(31);
        GameHarness.step(60);
        assertTrue("the boss walked up to the hero", boss.posX > 480);
        int lost = GameHarness.hero().maxHealth - GameHarness.hero().currentHealth;
        // Over 60 ticks a blow on every tick would lose far more, so the loss must fall strictly
        // between 100 and 200.
        assertTrue("one blow per swing: 100 plus its damage, no blow on every tick", lost > 100 && lost < 200);
    }

    /** The hero strikes idle boss 32 from its left; true when the first hit is in the range. */
    private static boolean firstHitIn(boolean bossFacesHero, int lowDiv, int highDiv) throws Exception {
        GameHarness.load(95);
        Actor hero = GameHarness.hero();
        Actor boss = GameHarness.find(32);
        GameCanvas.removeActor(GameHarness.find(31));
        boss.facingLeft = !bossFacesHero;
        // Fire is pressed for two ticks and released for two; the loop ends on the first tick that
        // lowers the boss's health, so only the first hit is measured, within 28 ticks.
        for (int i = 0; i < 28 && boss.currentHealth == boss.maxHealth; i++) {
            if (i % 4 < 2) {
                GameHarness.press(Canvas.KEY_NUM5);
            } else {
                GameHarness.release(Canvas.KEY_NUM5);
            }
            GameHarness.step(1);
        }
        GameHarness.release(Canvas.KEY_NUM5);
        int hit = boss.maxHealth - boss.currentHealth;
        // The hero's action on the landing tick picks the Tuning pair: 1063 gives 2-3, 1065 gives
        // 4-5, anything else 0-1. With divisors 3 and k = 0 the accepted range is 8/3 = 2 to 12/3
        // = 4.
        int k = hero.action == 1063 ? 2 : hero.action == 1065 ? 4 : 0;
        return hit >= Tuning.hitDamage[k] / lowDiv && hit <= Tuning.hitDamage[k + 1] / highDiv;
    }

    @Test
    public void frontHitsAreCutToAThirdAndTheBossDies() throws Exception {
        assertTrue("a hit from the front does a third", firstHitIn(true, 3, 3));
        // This second call reloads level 95, so the boss found next is the one from that load.
        assertTrue("a hit in the back does all", firstHitIn(false, 1, 1));
        Actor boss = GameHarness.find(32);
        // With 1 health any landed hit beats it; the 30 further ticks give it time to be removed.
        boss.currentHealth = 1;
        GameHarness.hold(Canvas.KEY_NUM5, 2);
        GameHarness.step(30);
        assertTrue(boss.currentHealth <= 0);
        assertTrue("the beaten boss leaves", GameCanvas.isRemoved(boss));
    }

    /** Platform phase: the hero rides the side platform, leaps to the centre one and strikes. */
    private static Actor[] rideAndStrike(Actor boss) throws Exception {
        Actor hero = GameHarness.hero();
        Actor[] c = (Actor[]) get(boss, "children");
        for (int i = 0; i < 200 && boss.action != 35; i++) {
            GameHarness.step(1);
        }
        assertEquals("platform phase", 35, boss.action);
        boolean left = (Boolean) get(boss, "bossLeftSide");
        int[] b = (int[]) get(c[left ? 0 : 1], "bounds");
        // Shifts bind looser than arithmetic: x is the centre of the side platform's bounds and y
        // one above its top, both shifted left by 8 for setPosition.
        hero.setPosition((b[0] + b[2]) / 2 << 8, b[1] - 1 << 8);
        for (int i = 0; i < 30 && (boss.action != 36 || hero.action != 0); i++) {
            GameHarness.step(1);
        }
        assertEquals("the ride starts", 36, boss.action);
        // The key points away from the boss's side: 3 when bossLeftSide is true, 1 otherwise.
        GameHarness.hold(left ? Canvas.KEY_NUM3 : Canvas.KEY_NUM1, 3);
        // Reference comparison: the wait ends once the hero is attached to child 6 itself.
        for (int i = 0; i < 30 && get(hero, "attachedTo") != c[6]; i++) {
            GameHarness.step(1);
        }
        assertEquals("the hero holds the centre platform", 55, boss.action);
        // Three rounds of two ticks with 5 held and two released.
        for (int i = 0; i < 3; i++) {
            GameHarness.hold(Canvas.KEY_NUM5, 2);
            GameHarness.step(2);
        }
        return c;
    }

    @Test
    public void segmentBossHeadTakesBlowsFromTheCentrePlatform() throws Exception {
        GameHarness.load(96);
        Actor boss = GameHarness.find(34);
        assertSame("HUD bar", boss, GameCanvas.hudBoss);
        Actor[] c = rideAndStrike(boss);
        assertTrue(boss.currentHealth < 250);
        // The boss's health is the sum of its two heads, children 4 and 5.
        assertEquals(boss.currentHealth, c[4].currentHealth + c[5].currentHealth);
    }

    @Test
    public void segmentBossSwitchesToTheLivingSideAndDies() throws Exception {
        GameHarness.load(96);
        Actor boss = GameHarness.find(34);
        Actor[] c = (Actor[]) get(boss, "children");
        // Only the right head has health, so the boss must move to that side and the strikes bring
        // its total to zero.
        c[4].currentHealth = 0;
        c[5].currentHealth = 12;
        rideAndStrike(boss);
        assertFalse("the right side, whose head lives", (Boolean) get(boss, "bossLeftSide"));
        assertEquals(0, boss.currentHealth);
        assertEquals("the end runs once, then the boss rests", 33, boss.action);
        GameHarness.step(6);
        assertNull("the hero lets go", get(GameHarness.hero(), "attachedTo"));
        assertEquals("and lands", 125, GameHarness.hero().posY);
    }
}
