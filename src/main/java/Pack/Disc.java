/*
 * Models a round moving sprite. launch aims its velocity at a target point. Each draw call
 * advances it one step and paints a basket frame chosen by its x position. bounceOff resolves an
 * overlap with another disc as an elastic collision. reset clears the counters and motion so an
 * instance can be reused before the next launch. Angles come from a local arctangent
 * approximation.
 */
package Pack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Disc {

    /**
     * Position is always the center of the circle.
     */
    float radius;
    /**
     * Set to radius times 0.1 in reset and launch, and used as the weight in bounceOff's elastic
     * formulas.
     */
    private float mass;
    Vec2 velocity;
    Vec2 position;
    private boolean active = false;
    boolean visible;
    boolean landed = false;
    /**
     * Play area size in pixels; the no-argument constructor starts the disc at (360, 640).
     */
    private float fieldWidth = 360.0F;
    private float fieldHeight = 640.0F;
    /**
     * Target point given to launch; the velocity is aimed from the position toward it.
     */
    float aimX;
    float aimY;
    int bounces = 0;
    int ageTicks = 0;
    /**
     * Counts draw calls, plus one extra per frame while moving on both axes and still below 20.
     */
    private int glowTicks = 0;
    /**
     * Steps once per draw: 1 to 5 at first, then cycles 2, 3, 4, 5.
     */
    int spinFrame = 0;
    private int bounceFrame = 0;
    int giftType;
    private int imageIndex;
    Image image;

    Disc() {
        this.position = new Vec2(fieldWidth, fieldHeight);
        this.velocity = new Vec2();
    }

    Disc(float widthPixels, float heightPixels) {
        this.fieldWidth = widthPixels;
        this.fieldHeight = heightPixels;
        // Starts at twice the field size, beyond the field until reset places it.
        this.position = new Vec2(fieldWidth * 2.0f, fieldHeight * 2.0f);
        this.velocity = new Vec2();
    }

    final void reset(float x, float y, float radius, float mass, float velocity,
            Image image, boolean visible, int giftType) {
        this.position.set(x, y);
        this.velocity.set(0.0f, 0.0f);
        this.landed = false;
        this.radius = radius;
        this.mass = this.radius * 0.1f;
        this.image = image;
        this.bounces = 0;
        this.ageTicks = 0;
        this.spinFrame = 0;
        this.bounceFrame = 0;
        this.glowTicks = 0;
        this.giftType = giftType;
    }

    /**
     * Velocity is a speed, and theta is the angle of position minus aim measured from the y axis,
     * so sin and cos split the speed and draw's subtraction moves the disc toward the aim.
     * Example: position (100,200) and aim (100,100) give theta 0 and velocity (0, v), so y drops
     * by v each frame.
     */
    public final void launch(int velocity, boolean visible, float targetX, float targetY) {
        this.aimX = targetX;
        this.aimY = targetY;
        this.visible = visible;

        double horizontal = this.position.x - this.aimX;
        double vertical = this.position.y - this.aimY;

        float theta;
        // With zero vertical distance the aim lies straight left or right, so theta is set to plus
        // or minus pi/2 instead of dividing by zero.
        if (vertical == 0.0) {
            theta = (float) ((horizontal >= 0.0) ? 1.570796326794897 : -1.570796326794897);
        } else if (vertical > 0.0) {
            theta = (float) atanSigned(horizontal / vertical);
        } else {
            theta = (float) (atanSigned(horizontal / vertical) + Math.PI);
        }

        this.velocity.x = (float) (velocity * Math.sin(theta));
        this.velocity.y = (float) (velocity * Math.cos(theta));
        this.mass = this.radius * 0.1f;
        this.imageIndex = 0;
        this.active = true;
    }

    final void draw(Graphics g) {
        if (!this.active) {
            return;
        }
        // Each draw call is also the physics step: the position moves by minus the velocity before
        // painting.
        this.position.x -= this.velocity.x;
        this.position.y -= this.velocity.y;
        this.glowTicks++;
        this.ageTicks++;
        if (this.spinFrame <= 4) {
            this.spinFrame++;
        } else {
            this.spinFrame = 2;
        }
        if (this.bounceFrame <= 4) {
            this.bounceFrame++;
        } else {
            this.bounceFrame = 2;
        }
        float centerX = (float) this.position.x;
        float centerY = (float) this.position.y;
        if (this.image != null && this.visible) {
            if (this.velocity.x != 0.0 && this.velocity.y != 0.0 && this.glowTicks < 20) {
                this.glowTicks++;
            }
            // Picks a basket frame by 48-pixel horizontal band; x outside these bands keeps the
            // previous index.
            if (centerX > 0.0f && centerX < 48.0f) {
                this.imageIndex = 4;
            }
            if (centerX >= 48.0f && centerX < 96.0f) {
                this.imageIndex = 3;
            }
            if (centerX >= 96.0f && centerX < 144.0f) {
                this.imageIndex = 2;
            }
            if (centerX >= 192.0f && centerX < 240.0f) {
                this.imageIndex = 1;
            }
            if (centerX >= 240.0f && centerX < 288.0f) {
                this.imageIndex = 0;
            }
            // Centers the frame using this.image's size; in MIDP, anchor 0 means top-left.
            g.drawImage(SantaGameCanvas.basketFrames[this.imageIndex], (int) centerX - this.image.getWidth() / 2, (int) centerY - this.image.getHeight() / 2, 0);
        }
    }

    /**
     * 2-D collision detection. Used to allow discs to bounce off each other.
     */
    final boolean bounceOff(Disc other) {
        if (!this.active || !other.active) {
            return false;
        }
        Vec2 delta = new Vec2();
        delta.x = other.position.x - this.position.x;
        delta.y = other.position.y - this.position.y;
        float distance = (float) Math.sqrt(delta.x * delta.x + delta.y * delta.y);
        // Discs overlap only when the distance between centers is below the sum of the radii.
        if (distance >= this.radius + other.radius) {
            return false;
        }
        // Tangent is the angle of the line of centers; rotating by it puts that line on the x
        // axis.
        float tangent = (float) atanSigned(delta.y / delta.x);
        float sinVal = (float) Math.sin(tangent);
        float cosVal = (float) Math.cos(tangent);
        Disc[] split = new Disc[]{
            new Disc(),
            new Disc()
        };
        // This disc is the origin of the contact frame; the other stands at the rotated delta.
        split[0].position.set(0.0f, 0.0f);
        split[1].position.x = cosVal * delta.x + sinVal * delta.y;
        split[1].position.y = cosVal * delta.y - sinVal * delta.x;
        Vec2[] normalVels = new Vec2[]{
            new Vec2(),
            new Vec2()
        };
        normalVels[0].x = cosVal * this.velocity.x + sinVal * this.velocity.y;
        normalVels[0].y = cosVal * this.velocity.y - sinVal * this.velocity.x;
        normalVels[1].x = cosVal * other.velocity.x + sinVal * other.velocity.y;
        normalVels[1].y = cosVal * other.velocity.y - sinVal * other.velocity.x;
        Vec2[] resultVels = new Vec2[]{
            new Vec2(),
            new Vec2()
        };
        // One-dimensional elastic collision along the line of centers, with the perpendicular
        // component unchanged. With equal masses the normal components swap, so 3 and -1 become -1
        // and 3.
        resultVels[0].x = ((this.mass - other.mass) * normalVels[0].x + 2.0f * other.mass * normalVels[1].x) / (this.mass + other.mass);
        resultVels[0].y = normalVels[0].y;
        resultVels[1].x = (2.0f * this.mass * normalVels[0].x + (other.mass - this.mass) * normalVels[1].x) / (this.mass + other.mass);
        resultVels[1].y = normalVels[1].y;
        // Each disc moves one step along its new normal velocity in the contact frame, which
        // separates them.
        split[0].position.x += resultVels[0].x;
        split[1].position.x += resultVels[1].x;
        Disc[] rotated = new Disc[]{
            new Disc(),
            new Disc()
        };
        rotated[0].position.x = cosVal * split[0].position.x - sinVal * split[0].position.y;
        rotated[0].position.y = cosVal * split[0].position.y + sinVal * split[0].position.x;
        rotated[1].position.x = cosVal * split[1].position.x - sinVal * split[1].position.y;
        rotated[1].position.y = cosVal * split[1].position.y + sinVal * split[1].position.x;
        // Rotating back by the same angle restores field coordinates, offset from this disc's
        // position before the move.
        other.position.x = this.position.x + rotated[1].position.x;
        other.position.y = this.position.y + rotated[1].position.y;
        this.position.x += rotated[0].position.x;
        this.position.y += rotated[0].position.y;
        this.velocity.x = cosVal * resultVels[0].x - sinVal * resultVels[0].y;
        this.velocity.y = cosVal * resultVels[0].y + sinVal * resultVels[0].x;
        other.velocity.x = cosVal * resultVels[1].x - sinVal * resultVels[1].y;
        other.velocity.y = cosVal * resultVels[1].y + sinVal * resultVels[1].x;
        return true;
    }

    /**
     * Rational approximation of arctangent for small arguments; atanRange only calls it after
     * reducing the argument to at most about tan(pi/8).
     */
    private static double atanSmall(double t) {
        double t2 = t * t;
        double num = ((((t2 * 16.15364129822302 + 268.42548195503974) * t2 + 1153.029351540485) * t2 + 1780.406316433197) * t2 + 896.7859740366387);
        double den = ((((t2 + 58.95697050844462) * t2 + 536.2653740312153) * t2 + 1666.7838148816338) * t2 + 2079.33497444541) * t2 + 896.7859740366387;
        return t * (num / den);
    }

    /**
     * Expects t >= 0. Below sqrt2-1 it calls atanSmall directly. Above sqrt2+1 it uses atan t =
     * pi/2 - atan(1/t). Otherwise it uses atan t = pi/4 + atan((t-1)/(t+1)).
     */
    private static double atanRange(double t) {
        if (t < 0.414213562373095) {
            return atanSmall(t);
        }
        if (t > 2.414213562373095) {
            return 1.570796326794897 - atanSmall(1.0 / t);
        }
        return 0.7853981633974483 + atanSmall((t - 1.0) / (t + 1.0));
    }

    /**
     * Odd symmetry extends atanRange to negative t; zero goes through the negative branch and
     * yields zero.
     */
    private static double atanSigned(double t) {
        return t > 0.0 ? atanRange(t) : -atanRange(-t);
    }
}
