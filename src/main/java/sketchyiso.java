/*
 * Draws an animated, hand-sketched contour picture that is timed by the playback position of an
 * audio file. Each frame, draw rebuilds the shared lines list from a marching-squares contour of a
 * moving scalar field, plus a border square and timed squares and circles. detectLoops then groups
 * connected segments into the loops map. fillShapes casts parallel rays through every line and
 * hatches the spans between crossings in palette colours, and afterwards each loop's outline is
 * drawn with sketchLine. Lines, loops, accum_length and sketch_segment_length are shared state, so
 * all shapes must be added before detectLoops, and both drawing passes use the lines built in the
 * same frame.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

import processing.core.PApplet;
import processing.core.PVector;

public class sketchyiso extends PApplet {

/**
 * Seconds of audio played, read from the player at the start of each frame; every fade in the
 * sketch is a function of it.
 */
float time = 0;
/**
 * Only slots 0 to 4 are assigned in draw, so slots 5 to 7 keep their default value of 0;
 * fillShapes reads any slot its index reaches.
 */
int[] colourpalette = new int[8];

Minim minim;
AudioPlayer player;

public void stop()
{
  player.close();
  minim.stop();
  super.stop();
}


int grid_width = 64;
int grid_height = 64;
/**
 * One more sample than cells in each direction, because cell (x,y) reads the corners x..x+1 and
 * y..y+1.
 */
float[][] dists = new float[grid_width+1][grid_height+1];

/**
 * Total stroke length drawn so far this frame; it is the phase of the noise and cosine wobble, so
 * the jitter keeps changing from stroke to stroke instead of repeating.
 */
float accum_length;
float sketch_segment_length = 10;


List<Line> lines = new ArrayList<Line>();

/**
 * Maps a loop id from detectLoops to the segments that carry that id.
 */
Map<Integer,List<Line>> loops = new HashMap<Integer,List<Line>>();



class Line
{
  public PVector v0, v1;
  public int loop;

  Line()
  {
    // -1 marks a segment not yet claimed by detectLoops.
    loop = -1;
  }
}

public void addLine(PVector v0, PVector v1)
{
  Line l = new Line();
  l.v0 = v0;
  l.v1 = v1;
  lines.add(l);
}


public void setup()
{
  noFill();
  frameRate(12);

  minim = new Minim(this);
  player = minim.loadFile("frogsong.wav");
  player.play();
}

public void draw()
{
  background(220);

  pushMatrix();
  translate(width/4,0);
  scale(PApplet.parseFloat(height)/PApplet.parseFloat(width),1);  // Maintain square aspect 

  // Geometry is rebuilt from scratch each frame, so the lists and the wobble phase are reset
  // first.
  lines.clear();
  loops.clear();
  accum_length = 0;

  // position() is in milliseconds; for example 18500 becomes 18.5 seconds.
  time = PApplet.parseFloat(player.position())/1000.0f;

  generateFieldLines(time);

  addBorder();

  {
    
    // Ramps from 0 to 1 between 18 s and 26 s, holds until 30 s, then falls back to 0 by 39 s; at
    // 22 s it is 0.5.
    float squaresAmount = constrain((time-18)/8,0,1) - constrain((time-30)/9,0,1);
    if (squaresAmount > 0)
    {
      int n = 10;

      for (int i=0; i<n; i++)
      {
        // noise returns 0..1, so each square gets a fixed offset in -1000..1000 that stays the
        // same from frame to frame.
        float ox = noise(i*2+0) * 2000 - 1000;
        float oy = noise(i*2+1) * 2000 - 1000;
        
        float t = time + i * 10;
        // Ranges from -squaresAmount to 3*squaresAmount; a negative s swaps the corners but still
        // yields a square.
        float s = squaresAmount * (0.5f + cos(t)) * 2;
        addSquare(new PVector(width/2 - 260 * s + ox, height/2 - 160 * s + oy),
                  new PVector(width/2 + 260 * s + ox, height/2 + 160 * s + oy),
                  0);
                  
      }
    }
  }

  float circlesAmount = constrain((time-40)/8,0,1) - constrain((time-49)/8,0,1);
  if (circlesAmount > 0)
  {
    // Reseeding every frame keeps the random circle centres identical across frames.
    randomSeed(0);
    int n = 10;
    for (int i=0; i<n; i++)
    {
      float ox = random(1) * 2000;
      float oy = random(1) * 1400;

      float t = time * 2 + i * 10;
      // At circlesAmount 1 and cos(t) = 1 this gives 100 + 200*1.5 = 400 before the scale by
      // circlesAmount.
      float r = 100 + 20 * circlesAmount * (0.5f + cos(t)) * 10.0f;
      r *= circlesAmount;

      addCircle(new PVector(ox,oy), r, 10);
    }
  }

  // Must run after every shape has been added, since it only joins segments that are already in
  // lines.
  detectLoops();


  colourpalette[0] = color(130,130,160);
  colourpalette[1] = color(150,180,150);
  colourpalette[2] = color(160,140,120);
  colourpalette[3] = color(190,190,120);
  colourpalette[4] = color(130,130,160);
  
  // The wide hatch fill is drawn first so that the thinner dark outlines sit on top of it.
  strokeWeight(20);
  sketch_segment_length = 15;
  fillShapes();

  stroke(30);
  strokeWeight(16);
  sketch_segment_length = 5;
  for (List<Line> list : loops.values())
  {
    for (Line l : list)
    {
      sketchLine(l.v0, l.v1, sketch_segment_length);
    }
  }

  
  popMatrix();

}

// iso-surface generation

public void generateFieldLines(float t)
{
  // Fades in over 9.5..12.5 s and out over 59..64 s; at 0, lerp lowers every interior value by 1,
  // shrinking the regions above zero.
  float amount = constrain((time-9.5f)/3,0,1) - constrain((time-59)/5,0,1);
  
  for (int y=0; y < grid_height+1; y++)
  {
    for (int x=0; x < grid_width + 1; x++)
    {
      // outer edge of the grid to be empty
      if (x==0 || y==0 || x == grid_width || y == grid_height)
      {
        // Zero counts as inside (d <= 0), so contours that reach the grid edge are closed, which
        // the loop walk and the fill parity depend on.
        dists[x][y] = 0;
        continue;
      }


      dists[x][y] = sin( x * 0.1f + cos( y * 0.12f + t)) * cos ( y * 0.1f + sin (x * 0.12f + t * 0.3f)) - 0.2f;

      dists[x][y] += (cos(x * 0.02f * 8)*sin(y * 0.013f *8) - 0.4f) * 0.4f  + lerp(-1.0f,0,amount);
    }
  }

  for (int y=0; y < grid_height; y++)
  {
    for (int x=0; x < grid_width; x++)
    {
      float d00 = dists[x][y];
      float d10 = dists[x+1][y];
      float d01 = dists[x][y+1];
      float d11 = dists[x+1][y+1];

      drawGridCell(x,y,d00,d10,d01,d11);
    }
  }

}

/**
 * Half-extent w*x grows from 0 to w/2 over the first 4.9 s and shrinks again from 63 s; the
 * rotation reaches PI at 41 s, where the rectangle lands back on itself.
 */
public void addBorder()
{
  int w = width - 20;
  int h = height - 20;
  
  float x=constrain((time-0)/4.9f,0,0.5f) - constrain((time-63)/6,0,.5f);

  float rotAmount = constrain((time-29)/12,0,1) * PI;
  
  addSquare ( new PVector (width/2 - w * x, height/2 - h * x), new PVector (width/2 + w* x, height/2 + h* x), rotAmount);
}

public void detectLoops()
{
  int loop = -1;
  for (Line l0 : lines)
  {
    if (l0.loop != -1)
      continue;

    // Each unclaimed segment seeds a new loop id.
    loop++;

    l0.loop = loop;

    // Walks the chain: it finds any segment with a different id that shares an endpoint with the
    // current one, claims it, and continues from it until none is found.
    while (true)
    {
      boolean found = false;
      for (Line l1 : lines)
      {
        if (l0 == l1)
          continue;

        if (l1.loop == l0.loop)
          continue;

        if (pointsAreEqual(l0.v0, l1.v0) ||
          pointsAreEqual(l0.v1, l1.v0) ||
          pointsAreEqual(l0.v0, l1.v1) ||
          pointsAreEqual(l0.v1, l1.v1))
        {
          l1.loop = l0.loop;
          found = true;
          // Reassigning the loop variable moves the walk forward; the outer for-each iterator is
          // unaffected.
          l0 = l1;
          break;
        }
      }

      if (!found)
        break;
    }
  }

  // convert to a list

  for (Line l : lines)
  {
    if (loops.containsKey(l.loop) == false)
    {
      loops.put(l.loop, new ArrayList<Line>());
    }
    List<Line> list = loops.get(l.loop);
    list.add(l);
  }
}


public boolean pointsAreEqual(PVector v0, PVector v1)
{
  float thresh = 1;

  // Endpoints within 1 pixel count as joined, which tolerates float differences between
  // neighbouring cells.
  if (PVector.dist(v0,v1) < thresh)
    return true;

  return false;
}

public void addCircle(PVector center,float radius, int segs)
{
  float ox = center.x;
  float oy = center.y;

  for (int i=0; i < segs; i++)
  {
    float th0 = PApplet.parseFloat(i + 0) *  2 * PI / PApplet.parseFloat(segs);
    float th1 = PApplet.parseFloat(i + 1) *  2 * PI / PApplet.parseFloat(segs);

    // The x radius is stretched by 16/9, which offsets the horizontal scale of height/width
    // applied in draw on a 16:9 screen.
    PVector v0 = new PVector(ox + cos(th0) * radius * 16 / 9, oy + sin (th0) * radius);
    PVector v1 = new PVector(ox + cos(th1) * radius * 16 / 9, oy + sin (th1) * radius);

    addLine(v0, v1);
  }
}



/**
 * v0 and v1 are opposite corners; the four edges form the cycle v0, v3, v1, v2.
 */
public void addSquare(PVector v0, PVector v1, float rotate)
{
  PVector v2 = new PVector(v0.x, v1.y);
  PVector v3 = new PVector(v1.x, v0.y);

  if (rotate != 0)
  {
    // rotate them all about the center point

    PVector center = new PVector((v0.x + v1.x)/2, (v0.y + v1.y)/2);

    // Fresh vectors are made before rotate, which mutates in place, so the caller's corner vectors
    // are left untouched.
    v0 = new PVector(v0.x - center.x, v0.y - center.y);
    v1 = new PVector(v1.x - center.x, v1.y - center.y);
    v2 = new PVector(v2.x - center.x, v2.y - center.y);
    v3 = new PVector(v3.x - center.x, v3.y - center.y);

    v0.rotate(rotate);
    v1.rotate(rotate);
    v2.rotate(rotate);
    v3.rotate(rotate);

    v0 = new PVector(center.x + v0.x,center.y + v0.y);
    v1 = new PVector(center.x + v1.x,center.y + v1.y);
    v2 = new PVector(center.x + v2.x,center.y + v2.y);
    v3 = new PVector(center.x + v3.x,center.y + v3.y);
  }

  addLine(v2, v0);
  addLine(v1, v2);
  addLine(v3, v1);
  addLine(v0, v3);
}



public void fillShapes()
{
  // fill the stuff in

  PVector stroke_dir = new PVector (-30, 2);
  // The hatch runs almost horizontally; stroke_norm is perpendicular to it and spaces the parallel
  // rays.
  stroke_dir.normalize();
  PVector stroke_norm = new PVector(stroke_dir.y, -stroke_dir.x);

  float step_size = 20;

  float mind = +1000000;
  float maxd = -1000000;


  mind =  50;  // remove the top
  // Sweeps the hatching in from 50 to 1680 pixels along the normal between 4.9 s and 9.4 s.
  maxd = lerp(50,1680,constrain(((time - 4.9f)/4.5f),0,1));


  for (float x = mind; x < maxd; x+=step_size)
  {
    PVector ro = PVector.mult(stroke_norm, x);
    PVector rd = stroke_dir;

    // for each segment, calc ray vs segment clip

    List<Pair<Float, Line>> intersections = new ArrayList<Pair<Float, Line>>();

    for (Line l : lines)
    {
      // clipRay does not reject negative t, so each ray acts as a full line across the screen.
      PVector its = clipRay(ro, rd, l.v0, l.v1);
      if (its == null)
        continue;

      // get position along dir

      float t = PVector.dot(PVector.sub(its, ro), rd);

      Pair<Float,Line> pair = new Pair<Float,Line>(t,l);
      intersections.add(pair);
    }

    Collections.sort(intersections, new Comparator<Pair<Float, Line>>()
    {
      public int compare( Pair<Float,Line> first, Pair<Float,Line> second )
      {
        return first.getKey() < second.getKey() ? -1 : (first.getKey() > second.getKey() ? +1 : 0);
      }
    }
    );
    
  boolean inside = false;
  int count = 0;
  int paletteindex = 0;
  float pf = -4000;
  for (Pair<Float,Line> p : intersections)
  {
    float f = p.getKey().floatValue();
    Line l = p.getValue();
    inside = !inside;

    // The sign of the segment's direction against the normal tells whether the crossing enters or
    // leaves a region, giving a signed depth.
    float d = PVector.dot(stroke_norm, PVector.sub(l.v1,l.v0));
        
    if (paletteindex >= 0 && paletteindex < colourpalette.length)
    {
      stroke(colourpalette[paletteindex]);
          
      // Each span is inset by 20 pixels at both ends; the first crossing (count 0) only sets pf,
      // and a negative depth fails the guard.
      float t0 = pf + 20;
      float t1 = f - 20;
      if (t1 > t0 && count > 0)
      {  
        sketchLine(PVector.add(ro, PVector.mult(rd,t0)),
                   PVector.add(ro, PVector.mult(rd,t1)),
                   sketch_segment_length);
      }
    }
    
    paletteindex += d > 0 ? +1 : -1;
    
    count++;
    pf = f;
  }
    
  }

}

public PVector clipRay (PVector ro, PVector rd, PVector pa, PVector pb)
{
  PVector pd = PVector.sub(pb, pa);
  PVector pn = new PVector(pd.y, -pd.x);
  pn.normalize();

  // d is 0 for a segment parallel to the ray, or for a zero-length one whose normal stays zero
  // after normalize.
  float d = PVector.dot(rd, pn);
  if (d == 0)
    return null;

  float t = -PVector.dot(PVector.sub(ro, pa), pn) / d;

  PVector its = PVector.add(ro, PVector.mult(rd, t));

  // Example: pa (0,0), pb (10,0), ro (5,-5), rd (0,1) gives t 5, hit (5,0) and p 5, which lies
  // inside 0..10.
  float p = PVector.sub (its, pa).dot(pd) / pd.mag();

  if (p < 0 || p > pd.mag())
    return null;

  return its;
}



public void drawGridCell(int x, int y, float d00, float d10, float d01, float d11)
{
  // Bits follow the corners clockwise (x,y), (x+1,y), (x+1,y+1), (x,y+1), matching the order of ds
  // and ps.
  int code = 0;
  if (d00 <= 0) code |= 1;
  if (d10 <= 0) code |= 2;
  if (d11 <= 0) code |= 4;
  if (d01 <= 0) code |= 8;

  // Integer arithmetic: with width 1920 and x 1, 1840/64 truncates to 28, giving x0 = 68.
  int x0 = 40 + (x+0) * (width-80)/grid_width;
  int y0 = 40 + (y+0) * (height-80)/grid_height;
  int x1 = 40 + (x+1) * (width-80)/grid_width;
  int y1 = 40 + (y+1) * (height-80)/grid_height;

  float[] ds = { d00, d10, d11, d01 };
  int[][] ps = { { x0, y0 }, { x1, y0 }, { x1, y1 }, { x0, y1 } };

  switch(code)
  {
  case 1: drawInsideCornerCell( ds, ps, 0 ); break;
  case 2: drawInsideCornerCell( ds, ps, 1 ); break;
  case 3: drawHalfCell( ds, ps, 0 ); break;
  case 4: drawInsideCornerCell( ds, ps, 2 ); break;
  // Cases 5 and 10 have two opposite inside corners; each one gets its own cut.
  case 5: drawDiagonalCell( ds, ps, 2 ); break;
  case 6: drawHalfCell( ds, ps, 1 ); break;
  case 7: drawOutsideCornerCell( ds, ps, 1 ); break;
  case 8: drawInsideCornerCell( ds, ps, 3 ); break;
  case 9: drawHalfCell( ds, ps, 3 ); break;
  case 10:drawDiagonalCell( ds, ps, 1 ); break;
  case 11:drawOutsideCornerCell( ds, ps, 0 ); break;
  case 12:drawHalfCell( ds, ps, 2 ); break;
  case 13:drawOutsideCornerCell( ds, ps, 3 ); break;
  case 14:drawOutsideCornerCell( ds, ps, 2 ); break;

  case 15: break;
  case 0: break;
  }
}


public void drawInsideCornerCell(float[] ds, int[][] ps, int rot)
{
  int i0 = (rot+0)&3;
  int i1 = (rot+1)&3;
  // rot is the single inside corner; the cut joins its two adjacent edges.
  int i3 = (rot+3)&3;

  float t0 = isopoint(ds[i0],ds[i1]);
  float t1 = isopoint(ds[i0],ds[i3]);

  PVector v0 = new PVector(ps[i0][0] + t0 * (ps[i1][0] - ps[i0][0]),
    ps[i0][1] + t0 * (ps[i1][1] - ps[i0][1]));

  PVector v1 = new PVector(ps[i0][0] + t1 * (ps[i3][0] - ps[i0][0]),
    ps[i0][1] + t1 * (ps[i3][1] - ps[i0][1]));

  addLine(v0, v1);
}

public void drawHalfCell(float[] ds, int[][] ps, int rot)
{
  int i0 = (rot+0)&3;
  int i1 = (rot+1)&3;
  int i2 = (rot+2)&3;
  int i3 = (rot+3)&3;


  float t0 = isopoint(ds[i1], ds[i2]);
  float t1 = isopoint(ds[i0], ds[i3]);
  PVector v0 = new PVector(ps[i1][0] + t0 * (ps[i2][0] - ps[i1][0]),
    ps[i1][1] + t0 * (ps[i2][1] - ps[i1][1]));

  PVector v1 = new PVector(ps[i0][0] + t1 * (ps[i3][0] - ps[i0][0]),
    ps[i0][1] + t1 * (ps[i3][1] - ps[i0][1]));

  addLine(v0, v1);
}

public void drawDiagonalCell(float[] ds, int[][] ps, int rot)
{
  int i0 = (rot+0)&3;
  int i1 = (rot+1)&3;
  int i2 = (rot+2)&3;
  int i3 = (rot+3)&3;


  float t0 = isopoint(ds[i0],ds[i1]);
  float t1 = isopoint(ds[i1],ds[i2]);
  float t2 = isopoint(ds[i2],ds[i3]);
  float t3 = isopoint(ds[i3],ds[i0]);

  PVector v0 = new PVector(ps[i0][0] + t0 * (ps[i1][0] - ps[i0][0]),
    ps[i0][1] + t0 * (ps[i1][1] - ps[i0][1]));

  PVector v1 = new PVector(ps[i3][0] + t3 * (ps[i0][0] - ps[i3][0]),
    ps[i3][1] + t3 * (ps[i0][1] - ps[i3][1]));

  PVector v2 = new PVector(ps[i1][0] + t1 * (ps[i2][0] - ps[i1][0]),
    ps[i1][1] + t1 * (ps[i2][1] - ps[i1][1]));

  PVector v3 = new PVector(ps[i2][0] + t2 * (ps[i3][0] - ps[i2][0]),
    ps[i2][1] + t2 * (ps[i3][1] - ps[i2][1]));

  addLine(v0, v1);
  addLine(v3, v2);
}


public void drawOutsideCornerCell(float[] ds, int[][] ps, int rot)
{
  // rot+2 is the single outside corner, whose two adjacent edges are cut.
  int i1 = (rot+1)&3;
  int i2 = (rot+2)&3;
  int i3 = (rot+3)&3;

  float t0 = isopoint(ds[i1],ds[i2]);
  float t1 = isopoint(ds[i2],ds[i3]);

  PVector v0 = new PVector(ps[i1][0] + t0 * (ps[i2][0] - ps[i1][0]),
    ps[i1][1] + t0 * (ps[i2][1] - ps[i1][1]));

  PVector v1 = new PVector(ps[i2][0] + t1 * (ps[i3][0] - ps[i2][0]),
    ps[i2][1] + t1 * (ps[i3][1] - ps[i2][1]));

  addLine(v0, v1);
}

public float isopoint(float d0, float d1)
{
  // Fraction along the edge where the linear interpolation crosses zero; for -0.2 and 0.6 it gives
  // 0.25. Cut edges have a positive end, so the sum is never 0.
  return abs(d0) / (abs(d0) + abs(d1));
}

public void sketchLine(PVector va, PVector vb, float segment_length)
{
  PVector vd = PVector.sub(vb,va);

  PVector vt = new PVector(vd.y, -vd.x);
  vt.normalize();


  float len = vd.mag();
  // A zero-length line gives 0 segments and a single pass with no previous point, so nothing is
  // drawn.
  int num_segments = ceil(len / segment_length);

  PVector pvc = null;

  for (int i=0; i <= num_segments; i++)
  {
    float t=sketchCurve((float) i/num_segments,len);

    PVector vc = sketchPoint(t,va,vb,vt);

    if (pvc != null)
    {
      line(pvc.x,pvc.y,vc.x,vc.y);
      accum_length += PVector.dist(pvc,vc);
    }

    pvc = vc;
  }
}

// map to a curve function to vary where the segments are
public float sketchCurve(float t,float len)
{
  // Shifts the parameter by up to 20 pixels along the line; with len 100 and accum_length 0, t 0
  // maps to 0.2.
  return (t * len + cos(t * len * 0.5f + accum_length)*20) / len;
}

public PVector sketchPoint(float t, PVector va, PVector vb, PVector vt)
{
  PVector vc = lerpVectors(va, vb, t);

  float f = 0.05f;

  // noise is in 0..1, so the sideways offset stays within ±4.5 + ±9 = ±13.5 pixels.
  vc = PVector.add(vc, PVector.mult(vt,(noise(accum_length * f) - 0.5f) * 9 + (noise(accum_length * f * 0.05f) - 0.5f) * 18));

  return vc;
}


public PVector lerpVectors(PVector a, PVector b, float x)
{
  return PVector.add(PVector.mult(a,1.0f-x),PVector.mult(b,x));
}


// Processing glue
public void settings()
{
  fullScreen();

  noSmooth();
}

static public void main(String[] passedArgs)
{
  // The sketch class name is placed first so PApplet.main can find the class; any passed arguments
  // follow it.
  String[] appletArgs = new String[] { "sketchyiso" };
  if (passedArgs != null)
  {
    PApplet.main(concat(appletArgs, passedArgs));
  } else
  {
    PApplet.main(appletArgs);
  }
}
}
