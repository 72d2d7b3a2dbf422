/*
 * A Processing sketch that emits one new particle per frame and fades nothing, only ages and moves
 * particles until they expire. Each particle is copied from the `control` particle. In secondary
 * mode, each of its attributes is instead drawn at random between `control` and `control2`. Its
 * direction is rotated by `baseAngle` plus up to ±30 degrees using a 3x3 matrix product. `update`
 * renders, ages and moves every particle, while `keyPressed` edits whichever controller
 * `activeController` points to, and `draw` reads those edits on the next frame.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PVector;

public class A1 extends PApplet {

  ArrayList<Particle> particles = new ArrayList<Particle>();
  Particle control;
  Particle control2;
  /**
   * Always aliases either control or control2, so key edits change that controller in place.
   */
  Particle activeController;
  Boolean secondaryEnabled = false;
  Boolean guidesEnabled = false;
  float baseAngle = 0;

  public void setup() {
    frameRate(60);
    control = new Particle();
    particles.add(new Particle(control));
    activeController = control;
  }

  public void draw() {
    background(0);
    // Starting as a copy of control gives it direction (1,0) and age 0, which secondary mode never
    // overwrites.
    Particle newParticle = new Particle(control);
    String t;
    // The label shows which controller the keys edit; the square is green in secondary mode and
    // red otherwise.
    if (activeController == control) {
      t = "1";
    } else {
      t = "2";
    }
    if (secondaryEnabled) {
      noStroke();
      fill(0, 255, 0, 120);
      rect(10, 10, 40, 40);
      fill(255, 255, 255, 120);
      textSize(40);
      text(t, 20, 40);
    } else {
      noStroke();
      fill(255, 0, 0, 120);
      rect(10, 10, 40, 40);
      fill(255, 255, 255, 120);
      textSize(40);
      text(t, 20, 40);
    }
    // Each attribute is picked independently, e.g. sizes 100 and 40 give a rounded size between 40
    // and 100.
    if (secondaryEnabled) {
      newParticle.position = new PVector(round(urandom(control.position.x, control2.position.x)),
        round(urandom(control.position.y, control2.position.y)));
      newParticle.size = round(urandom(control.size, control2.size));
      newParticle.shape = urandom(control.shape, control2.shape);
      newParticle.r = round(urandom(control.r, control2.r));
      newParticle.g = round(urandom(control.g, control2.g));
      newParticle.b = round(urandom(control.b, control2.b));
      newParticle.speed = round(urandom(control.speed, control2.speed));
      newParticle.alpha = round(urandom(control.alpha, control2.alpha));
    } else {
      // Rebuilding control2 from control every frame makes it non-null before secondary mode reads
      // it, and makes it start identical to control when '3' enables it.
      control2 = new Particle(control);
    }
    // random(-PI/6, PI/6) spreads emission up to 30 degrees either side of baseAngle.
    float angle = baseAngle + random(-PI/6, PI/6);
    
    // Rotation about z; applied to (1,0,0) it yields (cos angle, sin angle, 0), so angle PI/2
    // points down the screen, since y grows downward.
    float a[][] = {
      {cos(angle), -sin(angle), 0},
      {sin(angle), cos(angle), 0},
      {0, 0, 1}
    };
    newParticle.direction = matrixToVec(matmul(a, newParticle.direction));
    particles.add(new Particle(newParticle));
    update(particles);
    if (guidesEnabled) {
      control.renderOutline();
      if (secondaryEnabled) {
        control2.renderOutline();
      }
    }
  }

  class Particle {

    PVector position;
    PVector direction;
    int size;
    /**
     * Scales the four edge-midpoint vertices: 1 leaves them on the square's edges (a plain
     * square), below 1 pulls them inward into a star, above 1 pushes them outward.
     */
    float shape;
    int r;
    int g;
    int b;
    int speed;
    int age;
    int alpha;

    Particle() {
      this.position = new PVector(width/2, height/2);
      this.direction = new PVector(1, 0);
      this.size = 100;
      this.shape = 1;
      this.r = 64;
      this.g = 64;
      this.b = 64;
      this.speed = 5;
      this.age = 0;
      this.alpha = 255;
    }

    /**
     * Copying the PVectors keeps later position.add calls on one particle from moving its source.
     */
    Particle(Particle p) {
      this.position = p.position.copy();
      this.direction = p.direction.copy();
      this.size = p.size;
      this.shape = p.shape;
      this.r = p.r;
      this.g = p.g;
      this.b = p.b;
      this.speed = p.speed;
      this.age = p.age;
      this.alpha = p.alpha;
    }

    public void render() {
      noStroke();
      fill(r, g, b, alpha);
      beginShape();
      // size/2 is integer division, so size 5 gives a half-width of 2.
      vertex(position.x - size/2, position.y - size/2);
      vertex(position.x - shape * size / 2, position.y);
      vertex(position.x - size/2, position.y + size/2);
      vertex(position.x, position.y + shape * size / 2);
      vertex(position.x + size/2, position.y + size/2);
      vertex(position.x + shape * size / 2, position.y);
      vertex(position.x + size/2, position.y - size/2);
      vertex(position.x, position.y - shape * size / 2);
      endShape(CLOSE);
    }

    public void renderOutline() {
      strokeCap(SQUARE);
      // Integer division makes the outline weight 0 for sizes under 10.
      strokeWeight(size / 10);
      stroke(r, g, b, alpha);
      noFill();
      beginShape();
      vertex(position.x - size/2, position.y - size/2);
      vertex(position.x - shape * size / 2, position.y);
      vertex(position.x - size/2, position.y + size/2);
      vertex(position.x, position.y + shape * size / 2);
      vertex(position.x + size/2, position.y + size/2);
      vertex(position.x + shape * size / 2, position.y);
      vertex(position.x + size/2, position.y - size/2);
      vertex(position.x, position.y - shape * size / 2);
      endShape(CLOSE);
    }
  }

  public void update(ArrayList<Particle> ps) {
    // Walking backward lets removal happen without skipping the next element.
    for (int i=ps.size() - 1; i >= 0; i = i - 1) {
      Particle p = ps.get(i);
      p.render();
      p.age++;
      // With one particle added per frame at 60 fps, each lives one second and about 60 are alive
      // at once.
      if (p.age >= 60) {
        ps.remove(p);
      } else {
        // The direction stays unit length after rotation, so a particle moves speed pixels per
        // frame.
        p.position.add(PVector.mult(p.direction, p.speed));
      }
    }
  }

  public void keyPressed() {
    // Bounds are checked before each one-step change, so colour and alpha stay within 0..255.
    if (key == 'r' && activeController.r > 0) {
      activeController.r--;
    } else if (key == 'R' && activeController.r < 255) {
      activeController.r++;
    }
    if (key == 'g' && activeController.g > 0) {
      activeController.g--;
    } else if (key == 'G' && activeController.g < 255) {
      activeController.g++;
    }
    if (key == 'b' && activeController.b > 0) {
      activeController.b--;
    } else if (key == 'B' && activeController.b < 255) {
      activeController.b++;
    }
    if (key == 't' && activeController.alpha > 0) {
      activeController.alpha--;
    } else if (key == 'T' && activeController.alpha < 255) {
      activeController.alpha++;
    }
    if (key == '-' && activeController.size > 0) {
      activeController.size--;
    } else if (key == '+' && activeController.size < 200) {
      activeController.size++;
    }
    // The check precedes a 3-pixel move, so position can overshoot by up to 3 pixels, e.g. x at
    // width-1 becomes width+2.
    if (key == 'a' && activeController.position.x > 0) {
      activeController.position.x -= 3;
    } else if (key == 'd' && activeController.position.x < width) {
      activeController.position.x += 3;
    }
    if (key == 'w' && activeController.position.y > 0) {
      activeController.position.y -= 3;
    } else if (key == 's' && activeController.position.y < height) {
      activeController.position.y += 3;
    }
    if (keyCode == DOWN && activeController.speed > 0) {
      activeController.speed--;
    } else if (keyCode == UP && activeController.speed < 10) {
      activeController.speed++;
    }
    // Arrow keys turn the emission direction 0.01 radians per press with no bound.
    if (keyCode == LEFT) {
      baseAngle -= 0.01f;
    } else if (keyCode == RIGHT) {
      baseAngle += 0.01f;
    }
    // The check against 0.25 keeps shape at 0.25 or more; it steps by 0.25 up to 4.
    if (key == 'h' && activeController.shape > 0.25) {
      activeController.shape -= 0.25f;
    } else if (key == 'H' && activeController.shape < 4) {
      activeController.shape += 0.25f;
    }
    // Resets the controllers, modes and angle, but keeps the particles already emitted.
    if (key == '0') {
      control = new Particle();
      control2 = new Particle(control);
      secondaryEnabled = false;
      activeController = control;
      guidesEnabled = false;
      baseAngle = 0;
    }
    if (key == '1') {
      activeController = control;
    }
    if (key == '2' && secondaryEnabled) {
      activeController = control2;
    }
    // Toggling the mode always hands editing back to controller 1.
    if (key == '3') {
      secondaryEnabled = !secondaryEnabled;
      activeController = control;
    }
    if (key == '4') {
      guidesEnabled = !guidesEnabled;
    }
  }

  /**
   * Orders the bounds so that random gets the lower value first.
   */
  public float urandom(float a, float b) {
    if (a > b) {
      return random(b, a);
    } else {
      return random(a, b);
    }
  }

  public float[][] vecToMatrix(PVector v) {
    float[][] m = new float[3][1];
    m[0][0] = v.x;
    m[1][0] = v.y;
    m[2][0] = v.z;
    return m;
  }

  /**
   * Reads the first column; z is filled only when there is a third row.
   */
  public PVector matrixToVec(float[][] m) {
    PVector v = new PVector();
    v.x = m[0][0];
    v.y = m[1][0];
    if (m.length > 2) {
      v.z = m[2][0];
    }
    return v;
  }

  public float[][] matmul(float[][] a, PVector b) {
    float[][] m = vecToMatrix(b);
    return matmul(a, m);
  }

  /**
   * Row-by-column product: a 3x3 times a 3x1 gives a 3x1. On a size mismatch it prints a message
   * and returns null.
   */
  public float[][] matmul(float[][] a, float[][] b) {
    // Check if column of A == rows of B
    int colsA = a[0].length;
    int rowsA = a.length;
    int colsB = b[0].length;
    int rowsB = b.length;

    if (colsA != rowsB) {
      println("Columns of A must match rows of B");
      return null;  // Matrix multiplication not possible
    }
    float[][] result = new float[rowsA][colsB];
    for (int i = 0; i < rowsA; i++) {
      for (int j = 0; j < colsB; j++) {
        float sum = 0;
        for(int k = 0; k < colsA; k++) {
            sum += a[i][k] * b[k][j];
        }
        result[i][j] = sum;
      }
    }
    return result;
  }

/**
 * The 1440x810 canvas sets width and height, so a new Particle is centred at (720, 405).
 */
public void settings() { size(1440, 810); }

  static public void main(String[] passedArgs) {
    // Launches the sketch class by name, appending any command-line arguments.
    String[] appletArgs = new String[] { "A1" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
