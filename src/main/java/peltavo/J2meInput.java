package peltavo;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector2;

import peltavo.menu.GameInput;

import javax.microedition.lcdui.Canvas;

/**
 * Passes libgdx's keys, scrolling, hovering, taps and pans on to the
 * engine's {@link Canvas}.
 */
public class J2meInput extends InputAdapter
  implements GestureDetector.GestureListener {

  @Override
  public boolean keyDown(int keycode) {
    // The game's own keys answer like the pad, everything else goes on to
    // the engine.
    if (!GameInput.keyDown(keycode)) {
      Canvas.dispatchKeyPressed(phoneKey(keycode));
    }
    return true;
  }

  @Override
  public boolean keyUp(int keycode) {
    if (!GameInput.keyUp(keycode)) {
      Canvas.dispatchKeyReleased(phoneKey(keycode));
    }
    return true;
  }

  @Override
  public boolean scrolled(float amountX, float amountY) {
    // Fractional scroll amounts are rounded: 0.4 gives 0 and sends nothing to the engine as a
    // step.
    Canvas.dispatchScroll(Math.round(amountY));
    return true;
  }

  @Override
  public boolean mouseMoved(int x, int y) {
    Canvas.dispatchHover(x, y);
    // Returns false so hovering is not consumed.
    return false;
  }

  @Override
  public boolean tap(float x, float y, int count, int button) {
    // A tap counts as handled only if the engine takes it.
    return Canvas.dispatchTap((int) x, (int) y);
  }

  /**
   * Returning false lets the multiplexer pass the touch on to J2meInput too.
   */
  @Override public boolean touchDown(float x, float y, int pointer, int button) { return false; }
  @Override public boolean longPress(float x, float y) { return false; }
  @Override public boolean fling(float velX, float velY, int button) { return false; }
  /**
   * Only the vertical pan distance goes to the engine.
   */
  @Override public boolean pan(float x, float y, float deltaX, float deltaY) { return Canvas.dispatchPan(deltaY); }
  @Override public boolean panStop(float x, float y, int pointer, int button) { return false; }
  @Override public boolean zoom(float init, float dist) { return false; }
  @Override public boolean pinch(Vector2 i1, Vector2 i2, Vector2 p1, Vector2 p2) { return false; }
  @Override public void pinchStop() { }

  /** The engine addresses phone keys by their MIDP code, so libgdx's number
   *  keys become the character codes '0'..'9'. */
  private static int phoneKey(int key) {
    // NUM_0..NUM_9 are consecutive, so NUM_5 becomes 48 + 5 = 53, the code of '5'.
    return key >= Input.Keys.NUM_0 && key <= Input.Keys.NUM_9
      ? 48 + (key - Input.Keys.NUM_0)
      : key;
  }
}
