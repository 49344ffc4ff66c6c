/*
 * Checks CollisionMesh against the arena it loads, then plays rounds through the canvas: walking
 * onto the goal, stopping at a floor's edge, saving the round on Back or on hide, and the hint
 * button. Positions are read by reflection from the private position vector of the game's logic.
 * Holding key -2, -3 or -4 walks toward larger y, smaller x or larger x.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class PlayTest {

    @After
    public void stop() {
        if (GameMIDlet.getInstance() != null) {
            Game.stop();
        }
    }

    @Test
    public void collisionMeshOnTheShippedArena() {
        CollisionMesh mesh = new CollisionMesh();
        mesh.load();
        Vector3 p = new Vector3();
        Vector3 normal = new Vector3();

        p.set(0, 0, 0);
        // The origin lies on face 0, and its ground height there is 0.
        assertEquals(0, mesh.getGroundAt(mesh.findFace(p), p, normal));
        assertEquals(0, p.z, 0.001);

        p.set(70, 10, 0);
        assertEquals(0, mesh.getGroundAt(mesh.findFace(p), p, normal));
        // At x 70 the ground has risen to 15, and the normal's x and z, -0.4472 and 0.8944, are -1
        // and 2 over √5.
        assertEquals(15, p.z, 0.001);
        assertEquals(-0.4472, normal.x, 0.001);
        assertEquals(0.8944, normal.z, 0.001);

        p.set(120, -20, 0);
        // Farther along, at x 120, face 1 carries the ground at height 30.
        assertEquals(1, mesh.getGroundAt(mesh.findFace(p), p, normal));
        assertEquals(30, p.z, 0.001);

        p.set(0, 50, 0);
        // A point off every face gives -1.
        assertEquals(-1, mesh.findFace(p));
        // a grid cell that holds no face
        p.set(70, 70, 0);
        assertEquals(-1, mesh.findFace(p));
    }

    @Test
    public void walkingToTheGoalFinishesTheRoundAndContinueStartsAnother() {
        EAS3D game = play();
        Vector3 position = position(game);
        // Holding -4 walks in +x until the round ends on menu page 2, and the key is released only
        // after that.
        game.gameCanvas.keyPressed(-4);
        Game.waitFor("menu page 2", () -> GameState.getScreen() == 0);
        game.gameCanvas.keyReleased(-4);
        assertTrue(position.x > 100);
        // The walk ended past x 100, on the raised ground at height 30.
        assertEquals(30, position.z, 0.001);
        Game.key(game, 53);
        Game.waitFor("a new round", () -> GameState.getScreen() == 1 && position.x == 0);
    }

    @Test
    public void floorEndsStopTheWalk() {
        EAS3D game = play();
        Vector3 position = position(game);
        game.gameCanvas.keyPressed(-2);
        // Once y passes 35, the key stays down for another second, which is long enough to cross
        // the edge if nothing stopped the walk.
        Game.waitFor("the floor's end", () -> position.y > 35);
        Game.pause(1000);
        game.gameCanvas.keyReleased(-2);
        // findFace tests the point truncated to whole units, so the floor's edge at 40 reaches 41
        assertTrue(position.y < 41);
        // The edge only stops the walk; the round goes on, still on screen 1.
        assertEquals(1, GameState.getScreen());
    }

    @Test
    public void backAndPauseSaveTheRoundThatContinueBringsBack() {
        EAS3D game = play();
        Vector3 position = position(game);
        game.gameCanvas.keyPressed(-3);
        Game.waitFor("a walk left", () -> position.x < -10);
        game.gameCanvas.keyReleased(-3);
        float x = position.x;
        Game.tap(game, 170, 215);
        Game.waitFor("menu page 2", () -> GameState.getScreen() == 0);
        // Clearing the vector shows that Continue brings x back from the saved round, not from the
        // live object.
        position.set(0, 0, 0);
        Game.key(game, 53);
        Game.waitFor("play", () -> GameState.getScreen() == 1);
        assertEquals(x, position.x, 0.001);

        // hideNotify followed by showNotify pauses the round in the same way as Back, landing on
        // menu page 2.
        game.gameCanvas.hideNotify();
        game.gameCanvas.showNotify();
        Game.waitFor("menu page 2", () -> GameState.getScreen() == 0);
        Game.key(game, 53);
        Game.waitFor("play", () -> GameState.getScreen() == 1);
        assertEquals(x, position.x, 0.001);
    }

    @Test
    public void hintButtonOpensTheHintAndALowerTapClosesIt() {
        EAS3D game = play();
        // The tap at (20, 190) hits the hint button, whose text is Resources string 82.
        Game.tap(game, 20, 190);
        assertTrue(MenuRenderer.dialogActive);
        assertEquals(Resources.getString(82), MenuRenderer.lastText);
        Game.tap(game, 88, 150);
        assertFalse(MenuRenderer.dialogActive);
    }

    private static EAS3D play() {
        EAS3D game = Game.toMenu();
        Game.key(game, 53);
        Game.waitFor("the level screen", () -> GameState.getScreen() == 2);
        Game.key(game, 53);
        // The wait also needs the right command, so that Back is in place before tests tap it.
        Game.waitFor("play", () -> GameState.getScreen() == 1 && Game.softCommand(game, "rightCommand") != null);
        return game;
    }

    private static Vector3 position(EAS3D game) {
        // The game's private gameLogic field is read by reflection, and then its position field.
        return (Vector3) Game.field(Game.field(game, "gameLogic"), "position");
    }
}
