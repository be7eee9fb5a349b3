import static org.junit.Assert.*;

import org.junit.Test;

/** the MIDlet starts, the level loads, the hero stands on the ground and frames run. */
public class StartTest {

    @Test
    public void heroStandsOnTheGroundOfTheShippedLevel() throws Exception {
        GameHarness.load(0);
        Actor hero = GameHarness.hero();
        assertNotNull(hero);
        GameHarness.step(24);
        int y = hero.posY;
        GameHarness.step(24);
        assertEquals("the hero rests on a solid tile", y, hero.posY);
        // Tiles are 14 px, so posX / 14 is the column; tile values of 8 and up count as solid
        // here, checked below the hero and at its own cell.
        assertTrue(GameCanvas.getTile(hero.posX / 14, hero.posY / 14 + 1) >= 8
                || GameCanvas.getTile(hero.posX / 14, hero.posY / 14) >= 8);
        assertTrue(GameCanvas.drawCount > 0);
    }
}
