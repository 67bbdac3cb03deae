/*
 * Plays a frame animation from a sprite sheet laid out as a grid. setAnimation fixes a frame range
 * and delay, advance steps the frame as time passes, setFrame turns a frame number into sheet
 * offsets, and paint draws that one cell.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimSprite {
	private Image image;
	public int frameWidth;
	public int frameHeight;
	private int frameBits;
	private int frameMask;
	private int startFrame;
	private int endFrame;
	public int speed;
	public int frame;
	public int offsetX;
	public int offsetY;
	public int posX;
	public int posY;
	public int timer;
	public int repeatCount;
	public boolean visible;
	public boolean finished;

	public AnimSprite(Image img, int width, int height, int bits) {
		image = img;
		frameWidth = width;
		frameHeight = height;
		frameBits = bits;
		// Sets the low bits bits, so bits 2 gives mask 3 (four columns) and bits 0 gives mask 0
		// (one column).
		for(int i = bits; --i >= 0; ) {
			frameMask |= 1 << i;
		}
	}

	public final void setAnimation(int start, int end, int delay) {
		startFrame = start;
		endFrame = end;
		speed = delay;
		play(0);
	}

	public final void play(int repeat) {
		setFrame(startFrame);
		// With 0 the range loops forever, with 1 it plays once and sets finished at endFrame, and
		// a negative value freezes advance.
		repeatCount = repeat;
		timer = 0;
		visible = true;
		finished = false;
	}

	public final void setFrame(int f) {
		frame = f;
		offsetX = (frame & frameMask) * frameWidth;
		// Low bits pick the column and the rest the row: with bits 2, frame 6 is column 2, row 1.
		offsetY = (frame >> frameBits) * frameHeight;
	}

	// Steps at most one frame per call; returns true if the frame changed.
	public final boolean advance(int elapsed) {
		boolean changed = false;
		timer -= elapsed;
		if(timer <= 0 && repeatCount >= 0 && speed > 0 && !finished) {
			if(frame == endFrame) {
				if(repeatCount > 0) {
					repeatCount--;
					if(repeatCount == 0) {
						finished = true;
					}else {
						frame = startFrame;
						changed = true;
					}
				}else {
					frame = startFrame;
					changed = true;
				}
			}else {
				frame++;
				changed = true;
			}
			// Adding instead of resetting keeps leftover time, so a late call shortens the next
			// wait.
			timer += speed;
		}
		if(changed) {
			setFrame(frame);
		}
		return changed;
	}

	public final void paint(Graphics g, int x, int y) {
		if(!visible) {
			return;
		}
		g.setClip(x, y, frameWidth, frameHeight);
		// The clip shows one frame cell.
		g.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
	}
}
