import javax.microedition.midlet.MIDlet;

/**
 * Entry point for the game as a standard JavaME MIDP MIDlet.
 */
public class CardPack extends MIDlet {

    /**
     * Shared across lifecycle calls so pauseApp can reach the canvas created in the first
     * startApp.
     */
    private static MainCanvas game = null;
    private boolean firstStart = true;

    public void startApp() {
        // Set up only on the first startApp; a resume after pauseApp reuses the existing canvas
        // and scene.
        if (firstStart) {
            if (!GameConfig.loadConfig()) {
                System.out.println("couldnt read boxal.inf in root directory");
            } else {
                System.out.println("read boxal.inf OK");
            }
            firstStart = false;

            MainCanvas canvas = new MainCanvas();
            // A null from attach destroys the MIDlet; only an attached canvas is started.
            if ((game = MainCanvas.attach(canvas, this)) == null) {
                notifyDestroyed();
            } else {
                MainCanvas.setScene(new GameView());
                game.start();
            }
        }
    }

    public void pauseApp() {
        if (GameConfig.pauseEnabled) {
            game.stopSound();
        }
    }

    public void destroyApp(boolean unconditional) {
        MainCanvas.release();
        System.out.println("midlet destroyApp() called");
    }
}
