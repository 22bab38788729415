/*
 * Plays a looping MIDI resource through one static Player shared by every instance. Starting a
 * track first stops and closes the old one. A failed start leaves no player and clears playing.
 * Turning off enabled blocks all later starts.
 */
package com.rentero;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {
   static Player player;
   public static boolean playing;
   public static boolean enabled = true;

   public MusicPlayer() {
      playing = false;
   }

   public final void playMidi(String name, int unused) {
      if (!enabled) {
         return;
      }

      if (playing) {
         if (player != null) {
            try {
               player.stop();
               player.close();
            } catch (Exception e) {
            }
         }

         player = null;
      }

      // A name without a leading slash resolves against this class's package, so "title" opens
      // "title.mid" beside this class.
      InputStream stream = this.getClass().getResourceAsStream(new StringBuffer().append(name).append(".mid").toString());

      try {
         player = Manager.createPlayer(stream, "audio/midi");
         player.prefetch();
         // A loop count of -1 repeats the track until it is stopped.
         player.setLoopCount(-1);
         player.start();
         playing = true;
      } catch (Exception e) {
         stopMusic();
         playing = false;
      }

   }

   public final void stopMusic() {
      if (player != null) {
         try {
            player.stop();
            player.close();
         } catch (Exception e) {
         }
      }

      player = null;
   }
}
