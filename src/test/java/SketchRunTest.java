import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.core.PApplet;
import processing.core.PVector;

/** Runs the real sketch in a window, with the real player, and reads its frames after each draw(). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class SketchRunTest {

  static sketchyiso sketch = new sketchyiso();
  static Frames frames = new Frames();

  /** Registered with the sketch as libraries are: post() runs on the animation thread after draw(). */
  public static class Frames {
    Frame last = new Frame(-1, List.of());

    public synchronized void post() {
      last = new Frame(sketch.time, new ArrayList<>(sketch.lines));
      notifyAll();
    }

    /** Cues the song to the given second and waits for a frame drawn at most half a second past it. */
    synchronized Frame at(float second) throws InterruptedException {
      sketch.player.cue((int) (second * 1000));
      long end = System.currentTimeMillis() + 10000;
      while (!(last.time >= second && last.time < second + 0.5f)) {
        assertTrue(System.currentTimeMillis() < end, "no frame at " + second + " s; last at " + last.time);
        wait(100);
      }
      return last;
    }
  }

  record Frame(float time, List<sketchyiso.Line> lines) {}

  @BeforeAll
  static void start() throws InterruptedException {
    PApplet.runSketch(new String[] { "sketchyiso" }, sketch);
    long end = System.currentTimeMillis() + 20000;
    while (sketch.player == null || !sketch.player.isPlaying()) {
      assertTrue(System.currentTimeMillis() < end, "setup() did not start the song");
      Thread.sleep(50);
    }
    sketch.registerMethod("post", frames);
  }

  /** The lines that draw() adds after the contours and the border, which come first. */
  static List<sketchyiso.Line> added(float second) throws InterruptedException {
    Frame frame = frames.at(second);
    sketchyiso reference = new sketchyiso();
    reference.width = sketch.width;
    reference.height = sketch.height;
    reference.time = frame.time();
    reference.generateFieldLines(frame.time());
    reference.addBorder();
    return frame.lines().subList(reference.lines.size(), frame.lines().size());
  }

  @Test
  @Order(1)
  void theSongsPositionIsTheClock() throws InterruptedException {
    frames.at(30);  // each waits for a frame whose time is the cued position
    assertTrue(frames.at(12).lines().size() > 100, "the field's contours at 12 s");
  }

  @Test
  @Order(2)
  void tenPulsingRectanglesBetween18And39Seconds() throws InterruptedException {
    assertEquals(0, added(17).size());
    assertEquals(40, added(22).size());
    assertEquals(40, added(38).size());
    assertEquals(0, added(39.2f).size());
  }

  @Test
  @Order(3)
  void tenStretchedCirclesWithFixedCentresBetween40And57Seconds() throws InterruptedException {
    List<PVector> centres = new ArrayList<>();
    for (float second : new float[] { 44, 52 }) {
      List<sketchyiso.Line> circles = added(second);
      assertEquals(100, circles.size());
      for (int c = 0; c < 10; c++) {
        List<sketchyiso.Line> circle = circles.subList(c * 10, c * 10 + 10);
        PVector centre = new PVector();
        circle.forEach(l -> centre.add(PVector.mult(l.v0, 0.1f)));
        float radius = (circle.get(0).v0.x - centre.x) * 9 / 16;  // the first point is on the x axis
        for (int k = 0; k < 10; k++) {
          // On an ellipse whose x radius is 16/9 of its y radius, and closed head to tail.
          PVector p = PVector.sub(circle.get(k).v0, centre);
          assertEquals(radius, new PVector(p.x * 9 / 16, p.y).mag(), 0.01f * radius);
          assertEquals(0, PVector.dist(circle.get(k).v1, circle.get((k + 1) % 10).v0), 0.01f);
        }
        centres.add(centre);
      }
    }
    for (int c = 0; c < 10; c++) {
      assertEquals(0, PVector.dist(centres.get(c), centres.get(c + 10)), 0.01f);
    }
    assertEquals(0, added(57.5f).size());
  }

  @Test
  @Order(4)
  void endingTheSketchClosesThePlayer() throws InterruptedException {
    int playing = sketch.player.position();
    long end = System.currentTimeMillis() + 5000;
    while (sketch.player.position() == playing) {
      assertTrue(System.currentTimeMillis() < end, "the song does not advance");
      Thread.sleep(50);
    }
    sketch.dispose();
    Thread.sleep(300);
    int position = sketch.player.position();
    Thread.sleep(1000);
    assertEquals(position, sketch.player.position());
  }
}
