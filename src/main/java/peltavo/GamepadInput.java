package peltavo;

import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerAdapter;
import com.badlogic.gdx.controllers.ControllerMapping;
import com.badlogic.gdx.controllers.Controllers;

import peltavo.menu.GameInput;

/**
 * Feeds controllers into GameInput: face buttons answer as select and back,
 * the d-pad and the left stick as up/down/left/right.
 * Actions: 0 up, 1 down, 2 left, 3 right, 4 select, 5 back.
 */
public class GamepadInput extends ControllerAdapter {

  /** Below this a stick with no held direction is neutral. */
  private static final float STICK_ON = 0.5f;
  /** Below this a held direction turns off (hysteresis against chatter). */
  private static final float STICK_OFF = 0.35f;
  /** How much the other axis has to dominate to leave a held direction. */
  private static final float STICKY = 1.1f;
  /** The action currently held by the stick, -1 for none. */
  private int stick = -1;

  public GamepadInput() {
    // A controller attached before this listener exists gets no connected call, so the flag is
    // read from the current list.
    GameInput.gamepad = Controllers.getControllers().size > 0;
  }

  @Override
  public void connected(Controller controller) {
    GameInput.gamepad = true;
  }

  @Override
  public void disconnected(Controller controller) {
    GameInput.gamepad = Controllers.getControllers().size > 0;
    // Releases the held stick direction so a disconnect leaves nothing pressed.
    if (stick >= 0) {
      GameInput.release(stick);
      stick = -1;
    }
  }

  @Override
  public boolean buttonDown(Controller controller, int button) {
    int action = action(controller.getMapping(), button);
    if (action >= 0) {
      GameInput.press(action);
      return true;
    }
    return false;
  }

  @Override
  public boolean buttonUp(Controller controller, int button) {
    int action = action(controller.getMapping(), button);
    if (action >= 0) {
      GameInput.release(action);
      return true;
    }
    return false;
  }

  @Override
  public boolean axisMoved(Controller controller, int axis, float value) {
    ControllerMapping m = controller.getMapping();
    // An event carries one axis only, so both left axes are read again.
    if (axis != m.axisLeftX && axis != m.axisLeftY) {
      return false;
    }
    float x = controller.getAxis(m.axisLeftX);
    float y = controller.getAxis(m.axisLeftY);
    float ax = Math.abs(x);
    float ay = Math.abs(y);

    int now = -1;
    // Hysteresis: from neutral a direction needs 0.5; once held it stays until both axes fall
    // below 0.35. Holding right, x=0.4 keeps right; from neutral x=0.4 presses nothing.
    if (Math.max(ax, ay) >= (stick >= 0 ? STICK_OFF : STICK_ON)) {
      // Leaving a held axis needs the other to be 10% larger: holding right with x=0.6, y=0.65
      // stays right, as 0.66 > 0.65.
      boolean horizontal = stick < 0
        ? ax > ay
        : (stick == GameInput.LEFT || stick == GameInput.RIGHT
             ? ax * STICKY > ay : ax > ay * STICKY);
      if (horizontal) {
        now = x < 0 ? GameInput.LEFT : GameInput.RIGHT;
      } else {
        // Up has a negative y.
        now = y < 0 ? GameInput.UP : GameInput.DOWN;
      }
    }
    // Only changes press or release, so repeated axis events for the same direction press nothing
    // again.
    if (now != stick) {
      if (stick >= 0) {
        GameInput.release(stick);
      }
      if (now >= 0) {
        GameInput.press(now);
      }
      stick = now;
    }
    return true;
  }

  /** The game action a pad button stands for, -1 for none. */
  private static int action(ControllerMapping m, int button) {
    if (button == m.buttonA) {
      return GameInput.PRIMARY;
    }
    // Start answers as back, like B.
    if (button == m.buttonB || button == m.buttonStart) {
      return GameInput.CANCEL;
    }
    if (button == m.buttonDpadUp) {
      return GameInput.UP;
    }
    if (button == m.buttonDpadDown) {
      return GameInput.DOWN;
    }
    if (button == m.buttonDpadLeft) {
      return GameInput.LEFT;
    }
    if (button == m.buttonDpadRight) {
      return GameInput.RIGHT;
    }
    return -1;
  }
}
