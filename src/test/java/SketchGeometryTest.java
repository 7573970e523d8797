/*
 * Tests the geometry that a sketchyiso instance builds without starting it: field contours, the
 * sixteen corner cases of one grid cell, the animated border, loop numbering, the wobbly stroke,
 * ray clipping and the hatched fill. FillSpy fixes the canvas at 1920x1080 and a chosen second,
 * and it sets each palette entry to its own index. It also replaces stroke and sketchLine with
 * recorders, so each hatched span is stored with its colour and midpoint instead of being drawn.
 * Each test builds its own instance, adds lines through the sketch's methods, and then reads back
 * lines, loops or spans.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import processing.core.PVector;

/** The geometry that draw() builds, on a 1920x1080 sketch that is not started. */
class SketchGeometryTest {

  /** Records the spans that fillShapes hatches, with the stroke colour each is drawn in. */
  static class FillSpy extends sketchyiso {
    /**
     * The last value passed to stroke, which is stamped on every span recorded after it.
     */
    int colour;
    List<Span> spans = new ArrayList<>();

    FillSpy(float second) {
      width = 1920;
      height = 1080;
      // The clock is set by hand because no draw() runs, and the border and fill read it from
      // here.
      time = second;
      for (int i = 0; i < colourpalette.length; i++)
        colourpalette[i] = i;  // so the colour is the nesting depth
    }

    @Override
    public void stroke(int rgb) {
      colour = rgb;
    }

    @Override
    public void sketchLine(PVector va, PVector vb, float segment_length) {
      // The midpoint stands for the whole span, so a test can tell which region a span lies in
      // from this one point.
      spans.add(new Span(colour, PVector.lerp(va, vb, 0.5f)));
    }
  }

  record Span(int colour, PVector middle) {}

  /**
   * The bounds are strict, so a point lying exactly on an edge counts as outside.
   */
  static boolean inside(PVector p, float x0, float y0, float x1, float y1) {
    return p.x > x0 && p.x < x1 && p.y > y0 && p.y < y1;
  }

  @Test
  void contoursFadeInAndOutAndChainHeadToTail() {
    // The values 9.4 and 64 lie outside the contour window, which starts at 9.5 and ends before
    // 64, while 12.5 and 28.5 lie inside it.
    for (float second : new float[] { 9.4f, 12.5f, 28.5f, 64 }) {
      sketchyiso s = new FillSpy(second);
      s.generateFieldLines(second);
      if (second < 9.5f || second >= 64) {
        assertEquals(0, s.lines.size(), "contours at " + second + " s");
        continue;
      }
      assertTrue(s.lines.size() > 300, "contours at " + second + " s");
      // One winding order: every segment ends where another starts, saddle cells and the grid's
      // outer ring included.
      for (sketchyiso.Line l : s.lines)
        assertTrue(s.lines.stream().anyMatch(m -> m != l && s.pointsAreEqual(l.v1, m.v0)),
                   "open end " + l.v1 + " at " + second + " s");
    }
  }

  @Test
  void cellsCutOffTheCornersAtOrBelowZero() {
    sketchyiso s = new FillSpy(20);
    for (int code = 0; code < 16; code++) {
      float[] ds = new float[4];  // d00, d10, d11, d01, as the code's bits
      for (int i = 0; i < 4; i++)
        ds[i] = (code & (1 << i)) != 0 ? 0 : 0.6f;
      s.lines.clear();
      // This passes ds[3] before ds[2], so drawGridCell takes its corners in the order d00, d10,
      // d01, d11.
      s.drawGridCell(0, 0, ds[0], ds[1], ds[3], ds[2]);
      assertEquals(code == 0 || code == 15 ? 0 : code == 5 || code == 10 ? 2 : 1, s.lines.size(), "code " + code);
    }
    // The cell spans 40..68 by 40..55; -0.2 to 0.6 is crossed a quarter of the way along, and the
    // segment runs from the top edge to the left one (the others chain to it head to tail).
    s.lines.clear();
    s.drawGridCell(0, 0, -0.2f, 0.6f, 0.6f, 0.6f);
    // Along the top edge, 40 + 0.25 × 28 gives 47.
    assertEquals(new PVector(47, 40), s.lines.get(0).v0);
    // Down the left edge, 40 + 0.25 × 15 gives 43.75.
    assertEquals(new PVector(40, 43.75f), s.lines.get(0).v1);
  }

  /** The border's corners at a time, as the starts of its four edges. */
  static List<PVector> border(float second) {
    sketchyiso s = new FillSpy(second);
    // With nothing else added, lines holds only the border's four edges.
    s.addBorder();
    List<PVector> corners = new ArrayList<>();
    s.lines.forEach(l -> corners.add(l.v0));
    return corners;
  }

  static void assertOutline(List<PVector> expected, List<PVector> actual) {
    assertEquals(4, actual.size());
    // The corners are matched without regard to order, to within 0.01.
    for (PVector p : expected)
      assertTrue(actual.stream().anyMatch(q -> PVector.dist(p, q) < 0.01f), p + " in " + actual);
  }

  @Test
  void borderGrowsTurnsAHalfTurnAndShrinks() {
    List<PVector> full = List.of(new PVector(10, 10), new PVector(1910, 10), new PVector(1910, 1070), new PVector(10, 1070));
    // This outline is the full one halved about the centre (960, 540): 950 wide, from 485 to 1435,
    // and 530 tall, from 275 to 805.
    List<PVector> half = List.of(new PVector(485, 275), new PVector(1435, 275), new PVector(1435, 805), new PVector(485, 805));
    assertOutline(half, border(1.225f));
    assertOutline(full, border(29));
    // Midway through the turn, no corner lies near the full outline's top-left corner.
    assertFalse(border(35).stream().anyMatch(p -> PVector.dist(p, full.get(0)) < 100));
    assertOutline(full, border(41));
    assertOutline(half, border(64.5f));
  }

  @Test
  void detectLoopsNumbersChainsOfLinesWhoseEndsMeetWithinOneUnit() {
    sketchyiso s = new FillSpy(20);
    s.addLine(new PVector(0, 0), new PVector(100, 0));
    // The first three lines meet within 0.5 and 0.9 units and so form loop 0.
    s.addLine(new PVector(100, 0.5f), new PVector(100, 100));
    s.addLine(new PVector(100, 100), new PVector(0, 0.9f));
    s.addLine(new PVector(300, 300), new PVector(400, 300));
    s.addLine(new PVector(400, 301.5f), new PVector(500, 300));
    s.detectLoops();
    assertEquals(3, s.loops.size());
    assertEquals(3, s.loops.get(0).size());
    assertEquals(List.of(0, 0, 0, 1, 2), s.lines.stream().map(l -> l.loop).toList());
  }

  @Test
  void sketchLineDrawsAConnectedWobblyStroke() {
    List<PVector[]> segments = new ArrayList<>();
    sketchyiso s = new sketchyiso() {
      @Override
      public void line(float x1, float y1, float x2, float y2) {
        segments.add(new PVector[] { new PVector(x1, y1), new PVector(x2, y2) });
      }
    };
    // A length of 100 at segment length 10 gives 10 pieces.
    s.sketchLine(new PVector(0, 0), new PVector(100, 0), 10);
    assertEquals(10, segments.size());
    float length = 0;
    for (int i = 0; i < segments.size(); i++) {
      PVector[] seg = segments.get(i);
      if (i > 0)
        assertEquals(segments.get(i - 1)[1], seg[0]);
      assertTrue(Math.abs(seg[1].y) <= 13.5f, "off the line by " + seg[1].y);
      length += PVector.dist(seg[0], seg[1]);
    }
    assertTrue(PVector.dist(segments.get(0)[0], new PVector(0, 0)) < 35);
    assertTrue(PVector.dist(segments.get(9)[1], new PVector(100, 0)) < 35);
    assertTrue(segments.stream().anyMatch(seg -> seg[0].y != seg[1].y), "a straight stroke");
    // accum_length ends at the summed length of the pieces.
    assertEquals(length, s.accum_length, 0.01f);  // the wobble carries on into the next line
  }

  @Test
  void fillSweepsInAndHatchesEachSpanInTheColourOfItsDepth() {
    // Midpoints are projected onto this direction, and reach is the furthest one. For the corner
    // (1910, 1070), (2 × 1910 + 30 × 1070) / 30.07 gives about 1194.
    PVector normal = new PVector(2, 30).normalize();  // across the hatching
    for (float second : new float[] { 4.9f, 7.15f, 10 }) {
      FillSpy s = new FillSpy(second);
      s.addBorder();
      s.addSquare(new PVector(500, 300), new PVector(900, 700), 0);
      s.fillShapes();
      if (second == 4.9f) {
        assertEquals(0, s.spans.size());
        continue;
      }
      float reach = 0;
      for (Span span : s.spans) {
        reach = Math.max(reach, span.middle().dot(normal));
        // A span inside the square is nested two deep, and one between the square and the border
        // is one deep.
        assertEquals(inside(span.middle(), 500, 300, 900, 700) ? 2 : 1, span.colour(), "span at " + span);
        assertTrue(inside(span.middle(), 10, 10, 1910, 1070), "span outside the border: " + span);
      }
      assertEquals(second == 10 ? 1194 : 865, reach, 20);  // at 10 s, the border's far corner
    }
  }

  @Test
  void fillDrawsNoSpanUnder40UnitsNorAtNegativeDepth() {
    FillSpy s = new FillSpy(10);
    s.addBorder();
    // The square is narrower than 40 units, so no spans are drawn inside it.
    s.addSquare(new PVector(1000, 300), new PVector(1030, 700), 0);  // 30 units across
    s.fillShapes();
    assertFalse(s.spans.isEmpty());
    assertFalse(s.spans.stream().anyMatch(span -> inside(span.middle(), 1000, 300, 1030, 700)));

    FillSpy hole = new FillSpy(10);
    // Listing the corners in reverse gives the square a negative depth.
    hole.addSquare(new PVector(900, 300), new PVector(500, 700), 0);  // wound the other way
    hole.fillShapes();
    assertEquals(0, hole.spans.size());
  }

  @Test
  void clipRayCrossesOnlySegmentsItMeetsAlongTheWholeLine() {
    sketchyiso s = new FillSpy(20);
    PVector ro = new PVector(0, 0), rd = new PVector(1, 0);
    assertEquals(new PVector(5, 0), s.clipRay(ro, rd, new PVector(5, -1), new PVector(5, 1)));
    // The ray counts as a full line, so a crossing behind the origin is still returned.
    assertEquals(new PVector(-5, 0), s.clipRay(ro, rd, new PVector(-5, 1), new PVector(-5, -1)));
    assertNull(s.clipRay(ro, rd, new PVector(0, 1), new PVector(5, 1)));  // parallel
    assertNull(s.clipRay(ro, rd, new PVector(5, 0), new PVector(5, 0)));  // zero length
    // The segment spans y from 1 to 2 and never reaches the ray's line at y = 0.
    assertNull(s.clipRay(ro, rd, new PVector(5, 1), new PVector(5, 2)));  // missed
  }
}
