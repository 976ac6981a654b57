import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas. Its own thread ticks every 83 ms: the keys pressed since the last tick
 * go to PirateGame on this thread, then the screen updates and repaints.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // bits of the direction and fire keys held down: 1 up, 2 down, 4 left, 8 right, 16 fire
    public static int keyState;
    private static boolean paused;
    private boolean running;
    /**
     * Holds the key codes pressed since the last tick. Presses beyond 32 in one tick are dropped,
     * but they still set their bit in keyState.
     */
    private final int[] pressedKeys = new int[32];
    private int pressedCount;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public final void start() {
        running = true;
        new Thread(this).start();
    }

    public final synchronized void resume() {
        paused = false;
        notifyAll();
    }

    public static final void pause() {
        paused = true;
    }

    public final synchronized void stop() {
        running = false;
        notifyAll();
    }

    /**
     * Returns one bit of keyState. Any other key gives 0, so the OR and AND-NOT in the handlers
     * leave keyState as it was.
     */
    public static final int keyAction(int keyCode) {
        switch(PirateGame.canvas.getGameAction(keyCode)) {
        case UP:
            return 1;
        case DOWN:
            return 2;
        case LEFT:
            return 4;
        case RIGHT:
            return 8;
        case FIRE:
            return 16;
        }
        return 0;
    }

    protected final synchronized void keyPressed(int keyCode) {
        if(pressedCount < pressedKeys.length) {
            pressedKeys[pressedCount++] = keyCode;
        }
        // The soft keys -6 and -7 never set a held bit. They reach the game only through the
        // queue, as releaseKey(0) and releaseKey(1).
        if(keyCode != -6 && keyCode != -7) {
            keyState |= keyAction(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        if(keyCode != -6 && keyCode != -7) {
            keyState &= ~keyAction(keyCode);
        }
    }

    private synchronized int[] takeKeys() throws InterruptedException {
        // pause() only sets the flag, so this thread keeps waiting until resume() or stop()
        // notifies it. stop() also ends the wait, so the thread can finish.
        while(paused && running) {
            wait();
        }
        // The queue is copied and emptied under the lock. Keys pressed during the update below go
        // to the next tick.
        int[] keys = new int[pressedCount];
        System.arraycopy(pressedKeys, 0, keys, 0, pressedCount);
        pressedCount = 0;
        return keys;
    }

    public final void run() {
        try {
            while(running) {
                long start = System.currentTimeMillis();
                int[] keys = takeKeys();
                // the host paints on its own thread: the keys and the update hold the canvas as
                // paint does, so no frame is drawn from data that a scene change is releasing
                synchronized(this) {
                    // A key handler may stop the canvas, and then the rest of the queue is not
                    // handled.
                    for(int idx = 0; idx < keys.length && running; idx++) {
                        if(keys[idx] == -6) {
                            PirateGame.releaseKey(0);
                        } else if(keys[idx] == -7) {
                            PirateGame.releaseKey(1);
                        } else {
                            PirateGame.pressKey(keys[idx]);
                        }
                    }
                    if(running) {
                        PirateGame.updateScreen();
                    }
                }
                if(running) {
                    repaint();
                    serviceRepaints();
                }
                // Keeps ticks 83 ms apart: a tick that took 30 ms sleeps 53 ms. One that took
                // longer than 83 ms still sleeps 1 ms.
                Thread.sleep(Math.max(1, 83 - (System.currentTimeMillis() - start)));
            }
        } catch(InterruptedException ignored) {
        }
    }

    protected final synchronized void paint(Graphics g) {
        PirateGame.paintScreenState(g);
    }
}
