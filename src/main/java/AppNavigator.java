/*
 * Static access point that stores the MIDlet and a GameScene, then shows, pauses or resumes that
 * scene through the GameScreen2 singleton. The constructor must run before any static method,
 * since they read the fields it sets; ready stays false until showScreen finishes without
 * throwing.
 */
import javax.microedition.lcdui.Display;

public final class AppNavigator {
   private static boolean ready;
   private static GameScene currentScreen;
   private static MMMMMMMIDlet midlet;
   private static GameScene pendingScreen;

   public AppNavigator(MMMMMMMIDlet midlet) {
      AppNavigator.midlet = midlet;
      pendingScreen = new GameScene();
   }

   public static void showScreen() {
      try {
         currentScreen = pendingScreen;
         // Carries the sound choice made on the splash canvas into the scene before it is shown.
         GameScene.soundEnabled = GameScreen.soundOn;
         GameScreen2.getInstance().show(currentScreen);
         ready = true;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static void resumeScreen() {
      try {
         if(ready && currentScreen != null) {
            GameScreen2.getInstance().show(currentScreen);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static void pauseScreen() {
      if(ready && currentScreen != null) {
         GameScreen2.getInstance().pause();
      }

   }

   public static void exitApp() {
      midlet.restartGame();
   }

   public static boolean openUrl(String url) {
      try {
    	  // notifyDestroyed runs on both paths; the result only reports whether platformRequest
    	  // threw.
    	  midlet.platformRequest(url);
    	  midlet.notifyDestroyed();
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         midlet.notifyDestroyed();
         return false;
      }
   }

   public static Display getDisplay() {
      return Display.getDisplay(midlet);
   }

   public static String readAppProperty(String key) {
      try {
         return midlet.getAppProperty(key);
      } catch (Exception e) {
         e.printStackTrace();
         // Any failure reading the property yields null, the same as a missing key.
         return null;
      }
   }
}
