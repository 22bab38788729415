/*
 * Connects the MIDlet lifecycle to a single WesternCanvas built in the constructor. Pausing and
 * destroying both call pause, while starting calls start.
 */
package com.rentero.western;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
   static WesternCanvas game;

   public GameMIDlet() {
      game = new WesternCanvas(this, Display.getDisplay(this));
   }

   public final void pauseApp() {
      game.pause();
   }

   public final void startApp() {
      game.start();
   }

   public final void destroyApp(boolean unconditional) {
      game.pause();
   }

   public final void quit() {
      // The music stops before the app destroys itself and tells the platform it has ended.
      WesternCanvas.music.stopMusic();
      this.destroyApp(false);
      this.notifyDestroyed();
   }
}
