/*
 * Tests a particle-emitting sketch with no window by building it off screen, then calling its key
 * handler and draw() directly and checking its fields and drawn pixels. start() makes a new Sketch
 * before each test, so particles, controllers and the angle never carry over between tests. press
 * and pressCoded set key and keyCode before each keyPressed call, the same fields the sketch
 * reads. The checks cover emission and expiry, clamped editing, steering, the second controller,
 * guides, reset and the matrix helpers.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import processing.awt.PGraphicsJava2D;
import processing.core.PApplet;
import processing.core.PSurfaceNone;
import processing.core.PVector;

class A1Test {

  /** The sketch drawn off screen; it records the frame rate that setup() asks for. */
  static class Sketch extends A1 {
    float targetRate;

    Sketch() throws Exception {
      // settings() runs with PApplet's private insideSettings flag raised, as in normal startup.
      // The flag is lowered again so later calls run as they would outside settings.
      Field inside = PApplet.class.getDeclaredField("insideSettings");
      inside.setAccessible(true);
      inside.set(this, true);
      settings();
      inside.set(this, false);
      // The buffer is sized from the width and height that settings() just set. It is not primary,
      // so it draws into memory only.
      PGraphicsJava2D graphics = new PGraphicsJava2D();
      graphics.setParent(this);
      graphics.setPrimary(false);
      graphics.setSize(width, height);
      g = graphics;
      surface = new PSurfaceNone(graphics);
      // beginDraw comes before setup() so that drawing during setup has an open buffer. Tests read
      // pixels with get() without ever calling endDraw.
      graphics.beginDraw();
      setup();
    }

    public void frameRate(float fps) {
      targetRate = fps;
      super.frameRate(fps);
    }
  }

  Sketch s;

  @BeforeEach
  void start() throws Exception {
    s = new Sketch();
  }

  /**
   * A keyCode of 0 marks a plain character. The loop repeats the same key to push a value towards
   * its limit.
   */
  void press(char key, int times) {
    for (int i = 0; i < times; i++) {
      s.key = key;
      s.keyCode = 0;
      s.keyPressed();
    }
  }

  void pressCoded(int keyCode, int times) {
    for (int i = 0; i < times; i++) {
      s.key = PApplet.CODED;
      s.keyCode = keyCode;
      s.keyPressed();
    }
  }

  /**
   * Takes the last particle added, so the list must not be empty.
   */
  A1.Particle newest() {
    return s.particles.get(s.particles.size() - 1);
  }

  /**
   * atan2 gives the heading in radians, in the range -PI to PI.
   */
  float angleOf(A1.Particle p) {
    return PApplet.atan2(p.direction.y, p.direction.x);
  }

  /**
   * Samples one pixel inside the indicator box near the top-left corner. The tests expect it red
   * while controller 1 is active and green for controller 2.
   */
  int boxColour() {
    return s.g.get(12, 12);
  }

  @Test
  void startsAndEmitsParticlesThatMoveAgeAndExpire() {
    assertEquals(1440, s.sketchWidth());
    assertEquals(810, s.sketchHeight());
    assertEquals(60, s.targetRate);
    s.draw();
    assertEquals(2, s.particles.size());
    A1.Particle first = s.particles.get(0);
    assertEquals(1, first.age);
    // The expected x is 1440 / 2 + 5 = 725, one step of speed 5 away from the centre.
    assertEquals(s.width / 2 + 5, first.position.x, 1e-3);
    assertTrue(Math.abs(angleOf(newest())) <= PApplet.PI / 6 + 1e-4);
    assertEquals(1, newest().direction.mag(), 1e-4);
    assertTrue(s.red(boxColour()) > 100 && s.green(boxColour()) == 0);
    for (int i = 1; i < 60; i++) {
      s.draw();
    }
    // The particle from setup() and the first one drawn reach age 60 together and are removed.
    assertEquals(59, s.particles.size());
    assertFalse(s.particles.contains(first));
    assertEquals(59, s.particles.get(0).age);
  }

  @Test
  void editKeysChangeTheActiveControllerWithinTheirBounds() {
    A1.Particle c = s.control;
    for (char k : "rgbt-haw".toCharArray()) {
      press(k, 600);
    }
    pressCoded(PApplet.DOWN, 20);
    assertArrayEquals(new float[] {0, 0, 0, 0, 0, 0, 0.25f, 0, 0},
        new float[] {c.r, c.g, c.b, c.alpha, c.size, c.speed, c.shape, c.position.x, c.position.y});
    for (char k : "RGBT+Hds".toCharArray()) {
      press(k, 600);
    }
    pressCoded(PApplet.UP, 20);
    assertArrayEquals(new float[] {255, 255, 255, 255, 200, 10, 4, 1440, 810},
        new float[] {c.r, c.g, c.b, c.alpha, c.size, c.speed, c.shape, c.position.x, c.position.y});
    press('a', 1);
    press('w', 1);
    press('h', 1);
    // One press each of 'a', 'w' and 'h' gives a step of 3 px for position and 0.25 for shape:
    // 1440 becomes 1437 and 4 becomes 3.75.
    assertArrayEquals(new float[] {1437, 807, 3.75f},
        new float[] {c.position.x, c.position.y, c.shape});
    s.draw();
    assertEquals(10, newest().speed);
  }

  @Test
  void leftAndRightSteerTheEmission() {
    pressCoded(PApplet.RIGHT, 3);
    // Each arrow press moves the angle by 0.01, so three right presses give 0.03 and one left
    // press brings it back to 0.02.
    assertEquals(0.03f, s.baseAngle, 1e-6);
    pressCoded(PApplet.LEFT, 1);
    assertEquals(0.02f, s.baseAngle, 1e-6);
    s.baseAngle = PApplet.PI / 2;
    for (int i = 0; i < 20; i++) {
      s.draw();
      assertTrue(Math.abs(angleOf(newest()) - PApplet.PI / 2) <= PApplet.PI / 6 + 1e-4);
    }
  }

  @Test
  void secondControllerSpreadsNewParticles() {
    s.draw();
    press('2', 1);
    assertSame(s.control, s.activeController, "2 is ignored while the second controller is off");
    press('3', 1);
    s.draw();
    int[] boxOne = s.g.get(10, 10, 40, 40).pixels;
    press('2', 1);
    assertSame(s.control2, s.activeController);
    press('-', 100);
    press('R', 191);
    press('g', 64);
    press('B', 36);
    press('d', 100);
    press('s', 50);
    press('H', 4);
    pressCoded(PApplet.UP, 5);
    press('t', 255);
    // Each bound is the lower and the higher of the two controllers' values. For x, controller 1
    // stays at 720 and 100 presses of 'd' at 3 px move controller 2 to 1020. For alpha, 255
    // presses of 't' bring controller 2 from 255 down to 0.
    float[] lows = {0, 64, 0, 64, 720, 405, 1, 5, 0};
    float[] highs = {100, 255, 64, 100, 1020, 555, 2, 10, 255};
    List<Set<Float>> seen = new ArrayList<>();
    for (int i = 0; i < 40; i++) {
      s.draw();
      A1.Particle p = newest();
      // The newest particle has already moved once, so one step of speed times direction is
      // subtracted to get back its spawn point. Rounding absorbs float error.
      PVector from = PVector.sub(p.position, PVector.mult(p.direction, p.speed));
      float[] v = {p.size, p.r, p.g, p.b, Math.round(from.x), Math.round(from.y), p.shape, p.speed,
        p.alpha};
      for (int j = 0; j < v.length; j++) {
        assertTrue(v[j] >= lows[j] && v[j] <= highs[j], "attribute " + j);
        if (i == 0) {
          seen.add(new HashSet<>());
        }
        seen.get(j).add(v[j]);
      }
    }
    // More than one value per attribute across 40 particles shows that values are spread between
    // the controllers rather than copied from one.
    seen.forEach(values -> assertTrue(values.size() > 1, "each attribute is spread"));
    assertTrue(s.green(boxColour()) > 100 && s.red(boxColour()) == 0);
    assertFalse(Arrays.equals(boxOne, s.g.get(10, 10, 40, 40).pixels), "the box shows 2");
    press('1', 1);
    assertSame(s.control, s.activeController);
    press('2', 1);
    press('3', 1);
    assertSame(s.control, s.activeController, "switching off returns editing to controller 1");
    s.draw();
    assertEquals(s.control.size, s.control2.size);
    assertEquals(s.control.position, s.control2.position);
  }

  @Test
  void fourSwitchesTheGuides() {
    // The outline's stroke reaches past the left edge of the controller, where no particle is.
    int x = 720 - 50 - 3;
    s.draw();
    assertEquals(0, s.brightness(s.g.get(x, 405)));
    press('4', 1);
    s.draw();
    assertTrue(s.brightness(s.g.get(x, 405)) > 0);
    press('4', 1);
    s.draw();
    assertEquals(0, s.brightness(s.g.get(x, 405)));
  }

  @Test
  void zeroResetsEverything() {
    s.draw();
    press('3', 1);
    press('2', 1);
    press('4', 1);
    press('R', 5);
    pressCoded(PApplet.LEFT, 5);
    press('1', 1);
    press('-', 5);
    // The keys before '0' change controller 2, the angle, the guides and controller 1's size, so
    // the reset has something to undo.
    press('0', 1);
    A1.Particle c = s.control;
    assertSame(c, s.activeController);
    assertFalse(s.secondaryEnabled);
    assertFalse(s.guidesEnabled);
    assertEquals(0, s.baseAngle);
    assertEquals(new PVector(720, 405), c.position);
    assertArrayEquals(new float[] {100, 1, 64, 64, 64, 5, 255},
        new float[] {c.size, c.shape, c.r, c.g, c.b, c.speed, c.alpha});
    assertEquals(100, s.control2.size);
  }

  @Test
  void matrixHelpers() {
    float[][] a = {{1, 2}, {3, 4}, {5, 6}};
    float[][] b = {{1, 0, 2}, {0, 1, 3}};
    assertArrayEquals(new float[][] {{1, 2, 8}, {3, 4, 18}, {5, 6, 28}}, s.matmul(a, b));
    // a has 2 columns but 3 rows, so the inner sizes don't match and matmul returns null.
    assertNull(s.matmul(a, a));
    // vecToMatrix makes a 3×1 column even when z is 0, so the 2-column a cannot take it.
    assertNull(s.matmul(a, new PVector(1, 2)));
    float[][] turn = {{0, -1, 0}, {1, 0, 0}, {0, 0, 1}};
    // This matrix turns 90 degrees about z, so (1, 2, 3) becomes (-2, 1, 3).
    assertEquals(new PVector(-2, 1, 3), s.matrixToVec(s.matmul(turn, new PVector(1, 2, 3))));
    assertArrayEquals(new float[][] {{1}, {2}, {3}}, s.vecToMatrix(new PVector(1, 2, 3)));
    assertEquals(new PVector(4, 5, 0), s.matrixToVec(new float[][] {{4}, {5}}));
    Set<Float> seen = new HashSet<>();
    for (int i = 0; i < 50; i++) {
      // The bounds are given in both orders, and each result must still lie between -2 and 3.
      float u = s.urandom(3, -2);
      float v = s.urandom(-2, 3);
      assertTrue(u >= -2 && u <= 3 && v >= -2 && v <= 3);
      seen.add(u);
    }
    assertTrue(seen.size() > 1, "bounds in falling order still give a spread");
  }
}
